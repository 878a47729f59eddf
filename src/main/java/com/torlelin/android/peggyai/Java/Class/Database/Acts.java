/*
 * Reads and writes the acts table, where each row holds one act as JSON text, keyed by pivot id,
 * visit, step and workflow id. Each method opens the shared static database, runs one query or
 * change, then closes the cursor and the helper before returning, so no cursor or connection
 * outlives a call. Reads parse the stored text back into a JSONObject or JSONArray, and return
 * null rather than an empty result when nothing matches. A visit groups the acts of one pass on a
 * pivot; getCount and getVisits list those passes per pivot and workflow.
 */
package com.torlelin.android.peggyai.Java.Class.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Gestion de la table Acts
 */

public class Acts extends PeggyAIDatabase {

    private Cursor cursor;

    public Acts(Context context) {

        super(context);

    }

    /*
     * Suppression des actions
     */

    public void deleteActs() {

        open();
        Acts.database.delete(Acts.ACTS_TABLE, null, null);
        close();

    }

    /*
     * Mise à jour d'une action
     */

    public void updateAct(String pivotId, String visit, int step, JSONObject act, String workflowId) {

        open();
        ContentValues contentValues = new ContentValues();
        contentValues.put(Acts.ACT, act.toString());
        // Only the act column changes. Rows must match on all four keys, with the step bound as
        // its decimal string, and no row is added when none matches.
        Acts.database.update(Acts.ACTS_TABLE, contentValues, Acts.PIVOT_ID + " = ? AND " + Acts.VISIT + " = ? AND " + Acts.STEP + " = ? AND " + Acts.WORKFLOW_ID + " = ?", new String[] {pivotId, visit, String.valueOf(step), workflowId});
        close();

    }

    /*
     * Récupération d'une action
     */

    public JSONObject getAct(String pivotId, String visit, int step, String workflowId) {

        JSONObject act = null;

        open();
        // The step is written into the SQL as a number while the other keys are bound. Only the
        // first matching row is read, and null is returned when nothing matches or the stored text
        // is not valid JSON.
        this.cursor = Acts.database.rawQuery("SELECT " + Acts.ACT + " FROM " + Acts.ACTS_TABLE + " WHERE " + Acts.PIVOT_ID + " = ? AND " + Acts.VISIT + " = ? AND " + Acts.STEP + " = " + step + " AND " + Acts.WORKFLOW_ID + " = ?", new String[] {String.valueOf(pivotId), String.valueOf(visit), String.valueOf(workflowId)});
        if (this.cursor != null && this.cursor.getCount() > 0) {

            try {
                this.cursor.moveToFirst();
                act = new JSONObject(this.cursor.getString(this.cursor.getColumnIndex(Acts.ACT)));

            } catch (Exception e) {
                e.printStackTrace();
                act = null;
            }

        }
        this.cursor.close();
        close();
        return act;

    }

    /*
     * Renvoi le nombre de passages pour un point
     */

    public int getCount(String pivotId, String workflowId) {

        int count = 0;
        open();
        // Grouping by visit leaves one row per distinct visit, so the row count is the number of
        // passes; for example, rows with visits a, a and b give 2.
        this.cursor = Acts.database.rawQuery("SELECT " + Acts.PIVOT_ID + " FROM " + Acts.ACTS_TABLE + " WHERE " + Acts.PIVOT_ID + " = ? AND " + Acts.WORKFLOW_ID + " = ? GROUP BY " + Acts.VISIT, new String[] {String.valueOf(pivotId), String.valueOf(workflowId)});
        if (this.cursor != null) {
            count = this.cursor.getCount();
        }
        this.cursor.close();
        close();
        return count;

    }

    /*
     * Récupération de toutes les actions renseignées pour un point
     */

    public JSONArray getForRecord(String pivotId) {

        JSONArray records = null;
        open();
        // Not filtered by workflow, so acts from every workflow on the pivot are returned.
        this.cursor = Acts.database.rawQuery("SELECT " + Acts.ACT + "," + Acts.VISIT + " FROM " + Acts.ACTS_TABLE + " WHERE " + Acts.PIVOT_ID + " = ?", new String[] {String.valueOf(pivotId)});
        if (this.cursor != null && this.cursor.getCount() > 0) {
            records = new JSONArray();
            while (this.cursor.moveToNext()) {

                try {

                    /*
                     * Ajout de l'identifiant de passage dans l'action
                     */

                    JSONObject act = new JSONObject(this.cursor.getString(this.cursor.getColumnIndex(Acts.ACT)));
                    // Each act is tagged with its visit under the key visit; a row whose text
                    // fails to parse is skipped and the loop goes on.
                    act.put(Acts.VISIT, this.cursor.getString(this.cursor.getColumnIndex(Acts.VISIT)));
                    records.put(act);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        this.cursor.close();
        close();
        return records;

    }

    /*
     * Renvoi les passages pour un point
     */

    public String[] getVisits(String pivotId, String workflowId) {

        String[] visits = null;
        open();
        this.cursor = Acts.database.rawQuery("SELECT " + Acts.VISIT + " FROM " + Acts.ACTS_TABLE + " WHERE " + Acts.PIVOT_ID + " = ? AND " + Acts.WORKFLOW_ID + " = ? GROUP BY " + Acts.VISIT, new String[] {String.valueOf(pivotId), String.valueOf(workflowId)});
        if (this.cursor != null && this.cursor.getCount() > 0) {
            // Sized from the grouped row count, so each distinct visit fills one slot in query
            // order; null is returned when the pivot has no visits.
            visits = new String[this.cursor.getCount()];
            int i = 0;
            while (this.cursor.moveToNext()) {
                visits[i] = this.cursor.getString(this.cursor.getColumnIndex(Acts.VISIT));
                i++;
            }
        }
        this.cursor.close();
        close();
        return visits;

    }

    /*
     * Renvoi tout les actions correspondants à un passage
     */

    public JSONArray getActsForVisit(String pivotId, String visit, String workflowId) {

        JSONArray acts = null;
        open();
        this.cursor = Acts.database.rawQuery("SELECT " + Acts.ACT + " FROM " + Acts.ACTS_TABLE + " WHERE " + Acts.PIVOT_ID + " = ? AND " + Acts.WORKFLOW_ID + " = ? AND " + Acts.VISIT + " = ?", new String[] {String.valueOf(pivotId), String.valueOf(workflowId), String.valueOf(visit)});
        if (this.cursor != null && this.cursor.getCount() > 0) {
            acts = new JSONArray();
            // The try wraps the whole loop, so a row with invalid JSON ends the reading and the
            // acts parsed so far are returned.
            try {
                while (this.cursor.moveToNext()) {
                    acts.put(new JSONObject(this.cursor.getString(this.cursor.getColumnIndex(Acts.ACT))));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.cursor.close();
        close();
        return acts;

    }

    /*
     * Suppression des actions pour un passage
     */

    public void deleteVisit(String pivotId, String visit, String workflowId) {

        open();
        // Removes every act of one visit on one pivot in one workflow, whatever its step.
        Acts.database.delete(Acts.ACTS_TABLE, Acts.PIVOT_ID + " = ? AND " + Acts.VISIT + " = ? AND " + Acts.WORKFLOW_ID + " = ?", new String[] {pivotId, visit, workflowId});
        close();

    }

}
