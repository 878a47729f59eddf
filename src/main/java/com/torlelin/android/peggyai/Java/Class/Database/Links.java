/*
 * Stores links as one JSON text per row in the links table and turns them back into Link objects.
 * insert appends every object of a JSONArray without removing earlier rows, so replacing the whole
 * set needs deleteLinks first. getAll reads every row and places each parsed Link at the index of
 * its cursor position.
 */
package com.torlelin.android.peggyai.Java.Class.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.Link;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Gestion de la table Links
 */

public class Links extends PeggyAIDatabase {

    private Cursor cursor;

    public Links(Context context) {

        super(context);

    }

    /*
     * Suppression de tous les liens
     */

    public void deleteLinks() {

        open();
        Links.database.delete(Links.LINKS_TABLE, null, null);
        close();

    }

    /*
     * Insertion des liens dans la table
     */

    public void insert(JSONArray links) {

        open();
        try {
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.getJSONObject(i);
                ContentValues contentValues = new ContentValues();
                contentValues.put(Links.LINK, link.toString());
                // Each array element becomes its own row; if an element is not an object, the loop
                // stops and the rows already inserted stay in the table.
                Links.database.insert(Links.LINKS_TABLE, Links.LINK, contentValues);
            }
        } catch (JSONException e) {
            close();
            e.printStackTrace();
        }
        close();

    }

    /*
     * Récupération de tout les liens
     */

    public Link[] getAll() {

        open();
        Link[] links = null;
        this.cursor = Links.database.query(Links.LINKS_TABLE, null, null, null, null, null, null);
        if (this.cursor != null) {
            // The array is as long as the row count. A row whose JSON fails to parse leaves null
            // in its slot, and an empty table gives an empty array.
            links = new Link[this.cursor.getCount()];
            while (this.cursor.moveToNext()) {
                links[this.cursor.getPosition()] = scanLink(this.cursor);
            }
        }
        this.cursor.close();
        close();
        return links;

    }

    /*
     * Conversion d'un curseur
     */

    private Link scanLink(Cursor cursor) {

        Link link = null;

        String scan = cursor.getString(cursor.getColumnIndex(Links.LINK));
        try {
            JSONObject linkData = new JSONObject(scan);
            link = new Link(linkData);
        } catch (JSONException e) {
            PeggyAILog.debug("scanLink(Cursor cursor)",e);
        }

        return link;

    }

}
