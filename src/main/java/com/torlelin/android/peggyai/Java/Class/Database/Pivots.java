/*
 * Keeps a local cache of pivot records in the "pivots" table. Each row holds the pivot's full JSON
 * text beside its id, account and name columns. Every public method opens the inherited database
 * connection, runs one statement or query, then closes its cursor and the connection, so each call
 * stands alone. Reads turn rows back into Pivot objects through scanPivot, which parses the stored
 * JSON. getEditedPivots and deleteCompletePivots link pivots to the acts table by pivot_id.
 */
package com.torlelin.android.peggyai.Java.Class.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.Pivot;
import com.torlelin.android.peggyai.Java.Class.Utility.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pivots extends PeggyAIDatabase {

	/**
	 * Each query method reassigns this cursor and closes it before returning, so it carries
	 * nothing from one call to the next.
	 */
	private Cursor cursor;

	public Pivots(Context context) {
		super(context);
	}

	public void deletePivots() {
		open();
		database.delete("pivots", null, null);
		close();
	}

	public void deletePivot(String pivotID) {
		open();
		database.delete("pivots", "pivot_id = ?", new String[]{String.valueOf(pivotID)});
		close();
	}

	public void deleteCompletePivots() {
		open();
		// Removes every pivot that has at least one row in acts, matched by pivot_id.
		database.delete("pivots", "pivot_id IN(SELECT pivot_id FROM acts)", null);
		close();
	}

	public void insert(JSONArray pivots) {
		open();
		// One compiled insert is reused for every row, with the column indexes looked up once
		// below.
		DatabaseUtils.InsertHelper insert = new DatabaseUtils.InsertHelper(database, "pivots");

		int indexPivotID = insert.getColumnIndex("pivot_id");
		int indexAccountID = insert.getColumnIndex("account");
		int indexPivotName = insert.getColumnIndex("name");
		int indexOffline = insert.getColumnIndex("offline");
		int indexPivot = insert.getColumnIndex("pivot");

		try {

			// A JSONException on any element ends the loop, but rows already executed stay
			// inserted.
			for (int i = 0; i < pivots.length(); i++) {

				JSONObject pivot = pivots.getJSONObject(i);

				// Starts a fresh row before its values are bound.
				insert.prepareForInsert();

				insert.bind(indexPivotID, JsonHelper.getMongoID(pivot, "_id"));
				insert.bind(indexAccountID, JsonHelper.getMongoID(pivot, "account"));
				insert.bind(indexPivotName, pivot.getString("name"));
				// The whole object is stored so that scanPivot can rebuild the Pivot from this
				// column alone.
				insert.bind(indexPivot, pivot.toString());

				insert.execute();

			}

		}
		catch (JSONException e) {
			close();
			e.printStackTrace();
		}

		insert.close();
		close();

	}

	public void update(String pivotID, JSONObject pivot) {
		open();

		ContentValues updatedPivot = new ContentValues();
		// Only the JSON column changes, so the id, account and name columns keep their inserted
		// values.
		updatedPivot.put("pivot", pivot.toString());

		String[] whereArgs = {pivotID};

		database.update("pivots", updatedPivot, "pivot_id = ?", whereArgs);

		close();
	}

	public int getCount() {
		open();

		int count = 0;

		cursor = database.rawQuery("SELECT COUNT(pivot_id) FROM pivots", null);

		// COUNT returns a single row, and count stays 0 if nothing comes back.
		if (cursor != null && (cursor.getCount() > 0)) {

			cursor.moveToFirst();
			count = cursor.getInt(0);

		}

		cursor.close();
		close();

		return count;
	}

	public Pivot[] getAll() {
		open();

		Pivot[] pivots = null;

		cursor = database.rawQuery("SELECT * FROM pivots", null);

		if (cursor != null && (cursor.getCount() > 0)) {
			// Cursor positions run from 0 to n-1, so they index this array directly; an empty
			// table returns null, not an empty array.
			pivots = new Pivot[cursor.getCount()];

			while (cursor.moveToNext()) {
				pivots[cursor.getPosition()] = scanPivot(cursor);
			}

		}

		cursor.close();
		close();

		return pivots;
	}

	public Pivot getPivot(String id) {
		open();

		Pivot pivot = null;

		cursor = database.rawQuery("SELECT * FROM pivots WHERE pivot_id = ?", new String[]{String.valueOf(id)});

		if (cursor != null && (cursor.getCount() > 0)) {

			cursor.moveToFirst();
			// If several rows share the id, only the first is returned.
			pivot = scanPivot(cursor);

		}

		cursor.close();
		close();

		return pivot;
	}

	/**
	 * The result order follows the database, not the order of pivotIDs, and it is null when
	 * nothing matches, as with an empty pivotIDs array.
	 */
	public Pivot[] getPivots(String[] pivotIDs) {
		if (pivotIDs.length == 0) {
			return null;
		}
		open();

		Pivot[] pivots = null;
		String query = "";
		String[] whereArgs = new String[pivotIDs.length];

		int i = 0;

		// Build "pivot_id = ? OR pivot_id = ? ..." with one argument per ID
		for (String id: pivotIDs) {

			query += "pivot_id = ?";
			whereArgs[i] = String.valueOf(id);

			// The separator goes between terms only, so IDs {"a","b"} give "pivot_id = ? OR
			// pivot_id = ?" with whereArgs {"a","b"}.
			if (i != (pivotIDs.length - 1)) {
				query += " OR ";
			}

			i++;

		}

		cursor = database.rawQuery("SELECT * FROM pivots WHERE " + query, whereArgs);

		if (cursor != null && (cursor.getCount() > 0)) {
			pivots = new Pivot[cursor.getCount()];

			while (cursor.moveToNext()) {
				pivots[cursor.getPosition()] = scanPivot(cursor);
			}

		}

		cursor.close();
		close();

		return pivots;
	}

	public Pivot[] getOfflinePivots() {
		open();

		Pivot[] pivots = null;

		cursor = database.rawQuery("SELECT * FROM pivots WHERE offline = 1", null);

		if (cursor != null && (cursor.getCount() > 0)) {
			pivots = new Pivot[cursor.getCount()];

			while (cursor.moveToNext()) {
				pivots[cursor.getPosition()] = scanPivot(cursor);
			}

		}

		cursor.close();
		close();

		return pivots;
	}

	public JSONArray getEditedPivots() {
		open();

		JSONArray pivots = null;

		// NOT NULL drops pivots without acts, and GROUP BY returns each remaining pivot_id once,
		// however many acts it has.
		cursor = database.rawQuery("SELECT pivots.pivot_id FROM pivots LEFT OUTER JOIN acts ON pivots.pivot_id = acts.pivot_id WHERE acts.pivot_id NOT NULL GROUP BY pivots.pivot_id", null);

		if (cursor != null && (cursor.getCount() > 0)) {
			pivots = new JSONArray();

			Acts acts = null;

			while (cursor.moveToNext()) {

				JSONObject pivot = new JSONObject();

				try {
					// A new Acts helper is built for each pivot, and it reads that pivot's act
					// rows.
					acts = new Acts(context);

					JSONArray actArray = acts.getForRecord(cursor.getString(cursor.getColumnIndex("pivot_id")));

					// Each entry has the form {"record": pivot_id, "acts": [...]}; a pivot whose
					// lookup throws is skipped and the loop goes on.
					pivot.put("record", cursor.getString(cursor.getColumnIndex("pivot_id")));
					pivot.put("acts", actArray);
					pivots.put(pivot);
				}
				catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

		cursor.close();
		close();

		return pivots;
	}

	private Pivot scanPivot(Cursor cursor) {
		JSONObject pivot = null;

		try {
			// If the stored text fails to parse, pivot stays null and the Pivot is built from
			// null.
			pivot = new JSONObject(cursor.getString(cursor.getColumnIndex("pivot")));
		}
		catch (JSONException e) {
			PeggyAILog.debug("scanPivot(Cursor cursor)", e);
		}

		return new Pivot(pivot);
	}

}
