/*
 * Keeps photos as JSON text in the photos table, each tied to a pivot id and a visit, until they
 * are sent. Like the other table classes, each method opens the shared database, runs one
 * statement and closes it before returning. Callers can walk the queue with getNextPhoto, which
 * returns the smallest _id. They then read that photo with getPhoto and remove it with
 * deletePhoto. getPhotoCount gives the queue size, and getPhotos returns its whole content.
 */
package com.torlelin.android.peggyai.Java.Class.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Gestion de la table photos (en local en attendant l'envoi)
 */

public class Photos extends PeggyAIDatabase {

    private Cursor cursor;

    public Photos(Context context) {

        super(context);

    }

    /*
     * Suppression de toutes les photos
     */

    public void deletePhotos() {

        open();
        PeggyAIDatabase.database.delete(Photos.PHOTO_TABLE, null, null);
        close();

    }

    /*
     * Suppression d'une photo
     */

    public void deletePhoto(String photoId) {

        open();
        // The id is the text form of the _id key, as returned by getNextPhoto.
        PeggyAIDatabase.database.delete(Photos.PHOTO_TABLE, Photos.PRIMARY_KEY + " = ?", new String[] {String.valueOf(photoId)});
        close();

    }

    /*
     * Insertion d'une photo pour un point
     */

    public void insertPhoto(String pivotId, String visit, JSONObject photo) {

        this.open();
        DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(database, Photos.PHOTO_TABLE);
        // _id is not bound, so SQLite assigns the next autoincrement value.
        int pivotIdColumn = inserter.getColumnIndex(Photos.PIVOT_ID);
        int visitColumn = inserter.getColumnIndex(Photos.VISIT);
        int photoColumn = inserter.getColumnIndex(Photos.PHOTO);
        inserter.prepareForInsert();
        inserter.bind(pivotIdColumn, pivotId);
        inserter.bind(visitColumn, visit);
        // The photo is stored as its JSON text and read back with new JSONObject in getPhoto and
        // getPhotos.
        inserter.bind(photoColumn,photo.toString());
        inserter.execute();
        inserter.close();
        this.close();

    }

    /*
     * Renvoi la prochaine photo à envoyer
     */

    public String getNextPhoto() {

        String photoId = null;
        this.open();
        // Autoincrement ids only grow, so the smallest _id is the oldest photo still stored; null
        // is returned when the table is empty.
        this.cursor = PeggyAIDatabase.database.rawQuery("SELECT " + Photos.PRIMARY_KEY + " FROM " + Photos.PHOTO_TABLE + " ORDER BY " + Photos.PRIMARY_KEY + " ASC LIMIT 1 ", null);
        if (this.cursor != null && this.cursor.getCount() > 0) {
            this.cursor.moveToFirst();
            photoId = String.valueOf(this.cursor.getInt(this.cursor.getColumnIndex(Photos.PRIMARY_KEY)));
        }
        this.cursor.close();
        this.close();
        return photoId;

    }

    /*
     * Renvoi le nombre de photos à envoyer
     */

    public int getPhotoCount() {

        int count = 0;
        this.open();
        // COUNT always yields exactly one row, so moveToFirst succeeds and an empty table gives 0.
        this.cursor = PeggyAIDatabase.database.rawQuery("SELECT COUNT (" + Photos.PRIMARY_KEY + ") FROM " + Photos.PHOTO_TABLE,null);
        if (this.cursor != null) {
            this.cursor.moveToFirst();
            count = this.cursor.getInt(0);
        }
        this.cursor.close();
        this.close();
        return count;

    }

    /*
     * Récupération d'une photo
     */

    public JSONObject getPhoto(String photoId) {

        JSONObject jsonPhoto = null;
        this.open();
        this.cursor = PeggyAIDatabase.database.rawQuery("SELECT " + Photos.PHOTO + " FROM " + Photos.PHOTO_TABLE + " WHERE " + Photos.PRIMARY_KEY + " = ?", new String[] {String.valueOf(photoId)});
        if (this.cursor != null && this.cursor.getCount() > 0) {
            try {
                this.cursor.moveToFirst();
                // Null is returned when no row has this id or its text is not valid JSON.
                jsonPhoto = new JSONObject(this.cursor.getString(this.cursor.getColumnIndex(Photos.PHOTO)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.cursor.close();
        this.close();
        return jsonPhoto;

    }

    /*
     * Récupération de toutes les photos à envoyer
     */

    public JSONArray getPhotos() {

        JSONArray jsonPhotos = null;
        this.open();
        this.cursor = PeggyAIDatabase.database.rawQuery("SELECT " + Photos.PHOTO + " FROM " + Photos.PHOTO_TABLE, null);
        if (this.cursor != null && this.cursor.getCount() > 0) {
            jsonPhotos = new JSONArray();
            // The try wraps the whole loop, so a row with invalid JSON ends the reading and the
            // photos parsed so far are returned; null is returned when the table is empty.
            try {
                while (this.cursor.moveToNext()) {
                    jsonPhotos.put(new JSONObject(this.cursor.getString(this.cursor.getColumnIndex(Photos.PHOTO))));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.cursor.close();
        this.close();
        return jsonPhotos;

    }

}
