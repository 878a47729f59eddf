/*
 * Keeps a local cache of workflow records in the "workflows" table. Each row holds the full JSON
 * text along with id, task, account, name, primary element, first action and interface columns.
 * Each method opens the connection, runs one statement and closes its cursor and the connection.
 * scanWorkflow rebuilds a Workflow from the id, task, account, name and JSON columns, while
 * interface is used to filter background workflows. getForPivot resolves a Pivot's workflow
 * references with one getForID call each, so every reference opens and closes the connection on
 * its own.
 */
package com.torlelin.android.peggyai.Java.Class.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.Pivot;
import com.torlelin.android.peggyai.Java.Class.Structure.Workflow;
import com.torlelin.android.peggyai.Java.Class.Utility.JsonHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Workflows extends PeggyAIDatabase {

	/**
	 * Each query method reassigns this cursor and closes it before returning, so no state passes
	 * between calls.
	 */
	private Cursor cursor;

	public Workflows(Context context) {
		super(context);
	}

	public void deleteWorkflows() {
		open();
		database.delete("workflows", null, null);
		close();
	}

	/**
	 * Matches on the workflow_id column, as update and getForID do.
	 */
	public void delete(String id) {
		open();
		database.delete("workflows", "workflow_id = ?", new String[]{String.valueOf(id)});
		close();
	}

	public void insert(JSONArray workflows) {
		open();
		DatabaseUtils.InsertHelper insert = new DatabaseUtils.InsertHelper(database, "workflows");

		int indexWorkflowID = insert.getColumnIndex("workflow_id");
		int indexWorkflowTask = insert.getColumnIndex("task");
		int indexWorkflowAccount = insert.getColumnIndex("account");
		int indexWorkflowName = insert.getColumnIndex("name");
		int indexWorkflowPrimaryElement = insert.getColumnIndex("primary_element");
		int indexFirstAction = insert.getColumnIndex("first_action");
		int indexInterface = insert.getColumnIndex("interface");
		int indexWorkflow = insert.getColumnIndex("workflow");

		try {

			for (int i = 0; i < workflows.length(); i++) {

				JSONObject workflow = workflows.getJSONObject(i);

				insert.prepareForInsert();

				insert.bind(indexWorkflowID, JsonHelper.getMongoID(workflow, "_id"));

				// A missing or null task is left unbound, so that row has no task value.
				if (!workflow.isNull("task")) {
					insert.bind(indexWorkflowTask, workflow.getString("task"));
				}

				insert.bind(indexWorkflowAccount, JsonHelper.getMongoID(workflow, "account"));
				insert.bind(indexWorkflowName, workflow.getString("name"));
				// getInt and getString throw if a required field is missing, which ends the loop;
				// earlier rows stay inserted.
				insert.bind(indexWorkflowPrimaryElement, workflow.getInt("primary_element"));
				insert.bind(indexFirstAction, workflow.getString("first_action"));
				insert.bind(indexInterface, workflow.getString("interface"));
				// The full object is kept so that scanWorkflow can restore the workflow JSON.
				insert.bind(indexWorkflow, workflow.toString());

				insert.execute();

			}

		}
		catch (JSONException e) {
			close();
			PeggyAILog.debug("insert(JSONArray workflows)", e);
		}

		insert.close();
		close();

	}

	public void update(String workflowID, JSONObject workflow) {
		open();

		ContentValues updatedWorkflow = new ContentValues();
		// Only the JSON column is replaced, so the filter columns such as interface keep their
		// inserted values.
		updatedWorkflow.put("workflow", workflow.toString());

		String[] whereArgs = {workflowID};

		database.update("workflows", updatedWorkflow, "workflow_id = ?", whereArgs);

		close();
	}

	public int getCount() {
		open();

		int count = 0;

		cursor = database.rawQuery("SELECT COUNT(workflow_id) FROM workflows", null);

		if (cursor != null && (cursor.getCount() > 0)) {

			cursor.moveToFirst();
			count = cursor.getInt(0);

		}

		cursor.close();
		close();

		return count;
	}

	public Workflow[] getAll() {
		open();

		Workflow[] workflows = null;

		cursor = database.rawQuery("SELECT * FROM workflows", null);

		if (cursor != null && (cursor.getCount() > 0)) {
			// Cursor positions index the array directly; an empty table gives null.
			workflows = new Workflow[cursor.getCount()];

			while (cursor.moveToNext()) {
				workflows[cursor.getPosition()] = scanWorkflow(cursor);
			}

		}

		cursor.close();
		close();

		return workflows;
	}

	public Workflow[] getBackgroundWorkflows() {
		open();

		Workflow[] workflows = null;

		String query = "SELECT * FROM workflows WHERE interface =?";
		// Only rows whose interface column equals exactly "background" are returned.
		String[] selectionArgs = {"background"};

		cursor = database.rawQuery(query, selectionArgs);

		if (cursor != null && (cursor.getCount() > 0)) {
			workflows = new Workflow[cursor.getCount()];

			while (cursor.moveToNext()) {
				workflows[cursor.getPosition()] = scanWorkflow(cursor);
			}

		}

		cursor.close();
		close();

		return workflows;
	}

	public Workflow getForID(String workflowID) {
		open();

		Workflow workflow = null;

		String whereClause = "workflow_id = ?";
		String[] whereArgs = {workflowID};

		// This is a DISTINCT query on workflow_id, and only the first matching row is used.
		cursor = database.query(true, "workflows", null, whereClause, whereArgs, null, null, null, null);

		if (cursor != null && (cursor.getCount() > 0)) {

			cursor.moveToFirst();
			workflow = scanWorkflow(cursor);

		}

		cursor.close();
		close();

		return workflow;
	}

	public Workflow[] getForPivot(Pivot pivot) {

		JSONArray pivotWorkflows = pivot.getWorkflows();

		ArrayList<Workflow> pivotWorkflowArray = new ArrayList<Workflow>();

		for (int i = 0; i < pivotWorkflows.length(); i++) {

			try {

				// Each entry of the pivot's workflow list holds its reference under "id";
				// references with no stored row are skipped.
				Workflow workflow = getForID(JsonHelper.getMongoID(pivotWorkflows.getJSONObject(i), "id"));

				if (workflow != null) {
					pivotWorkflowArray.add(workflow);
				}

			}
			catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// The result keeps the pivot's list order without the unmatched ones, so three references
		// with one absent give two workflows; with no matches it is an empty array, not null.
		Workflow[] workflows = new Workflow[pivotWorkflowArray.size()];

		for (int i = 0; i < workflows.length; i++) {
			workflows[i] = pivotWorkflowArray.get(i);
		}

		return workflows;
	}

	private Workflow scanWorkflow(Cursor cursor) {

		Workflow workflow = new Workflow();

		try {

			workflow.setID(cursor.getString(cursor.getColumnIndex("workflow_id")));
			workflow.setTask(cursor.getString(cursor.getColumnIndex("task")));
			workflow.setAccount(cursor.getString(cursor.getColumnIndex("account")));
			workflow.setName(cursor.getString(cursor.getColumnIndex("name")));
			// If the JSON fails to parse, the id, task, account and name set above are kept and
			// the workflow JSON stays unset.
			workflow.setWorkflow(new JSONObject(cursor.getString(cursor.getColumnIndex("workflow"))));

		}
		catch (JSONException e) {
			PeggyAILog.debug("scanWorkflow(Cursor cursor)", e);
		}

		return workflow;

	}

}
