package com.torlelin.android.peggyai.Java.Class.Element;

import android.location.LocationListener;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.Act;
import com.torlelin.android.peggyai.Java.Class.Structure.ActionCommand;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;
import com.torlelin.android.peggyai.Java.Class.Structure.Reference;
import com.torlelin.android.peggyai.Java.Class.Structure.Utility.Helper.ActionActivityHelper;
import com.torlelin.android.peggyai.Java.Class.Structure.Utility.Helper.BranchHelper;
import com.torlelin.android.peggyai.Java.Class.Structure.WorkflowEngine;
import com.torlelin.android.peggyai.Java.Class.Utility.GPSHelper;
import com.torlelin.android.peggyai.Java.Class.Utility.GoogleLocationManager;
import com.torlelin.android.peggyai.Java.Class.Utility.JsonHelper;
import com.torlelin.android.peggyai.Java.Class.View.Dialogs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is static, so only one GPS action can be in progress at a time and each run
 * overwrites the state left by the previous one.
 */
public class GPSAction {
	// JSONObjects
	protected static JSONObject location;
	protected static JSONObject gps;
	// GPS Location
	private static LocationListener locationListener;
	/**
	 * Stays -1 until a location fix has been read, and keeps its last value between actions after
	 * that.
	 */
	public static float currentAccuracy = -1;
	protected static double distanceFromLocation = -1;
	// Workflow Engine
	static WorkflowEngine workflowEngine;

	/**
	 * Stores the engine before run() because every helper reads it from this static field.
	 */
	public static void start(WorkflowEngine workflowEngine){
		GPSAction.workflowEngine = workflowEngine;
		Branch selectedBranch = GPSAction.run();
		GPSAction.finishAction(selectedBranch);
	}

	private static Branch run() {
		// Determine the action command type
		ActionCommand command = ActionCommand.get(workflowEngine.getWorkflowSession().action.getCommand());
		// Select branch based on type of action command
		switch (command) {
			case COLLECT:
				// Determine default branch
				Branch defaultBranch = BranchHelper.getBranch(workflowEngine.getWorkflowSession().action.getJsonBranches(), "default");
				// Invoke default branch handler
				GPSAction.branch_default(defaultBranch);
				return defaultBranch;
			// QUALIFY compares the stored position of a reference (or the pivot) with the current
			// fix, then lets the branch checks choose.
			case QUALIFY:
				// Qualify database value
				qualifyReferenceOrPivot();
				// Run branches, once both positions are known
				return location == null || workflowEngine.getWorkflowSession().googleLocation == null ? null : GPSAction.runBranches();
		}
		// Any other command type selects no branch, so null is passed on to proceedToNextStep.
		return null;
	}
	
	/**
	 * If the stored position can't be read, location is null, a message says so and no distance
	 * is measured.
	 */
	private static void qualifyReferenceOrPivot(){
		// Get Location Object
		try {
			// Determine if a reference variable is set
			if(workflowEngine.getWorkflowSession().action.hasReference()){
				// Get gps object of reference
				Reference reference = workflowEngine.getWorkflowSession().action.getReference();
				gps = workflowEngine.getWorkflowSession().getReferenceValue(reference).getJSONObject("gps");
			}
			else{
				// Get pivot geoposition
				gps = workflowEngine.getWorkflowSession().pivot.getJsonObject("gps");
			}
			// Extract position
			location = gps.getJSONObject("loc");
		} catch (JSONException | NullPointerException e) {
			// No gps or loc object, or no reference act: there is nothing to measure from.
			PeggyAILog.debug("start()", e);
			location = null;
			Dialogs.showMessage(ActionActivity.activity, "No stored position to compare with your location.");
		}
		// Get distance from database value location
		if (location != null && workflowEngine.getWorkflowSession().googleLocation != null) {
			// Distance from pivot/reference
			distanceFromLocation = GPSHelper.
					getDistanceFromLocation(	GPSAction.getLongitude(),
												GPSAction.getLatitude(),
												workflowEngine.getWorkflowSession().googleLocation.getLongitude(),
												workflowEngine.getWorkflowSession().googleLocation.getLatitude());
			// Distance and accuracy are only refreshed when a fix exists, otherwise run() checks
			// no branch.
			currentAccuracy = workflowEngine.getWorkflowSession().googleLocation.getAccuracy();
		}
		else if (location != null) {
			// Show location unavailable dialog
			Dialogs.showLocationUnavailableDialog(ActionActivity.activity, GoogleLocationManager.locationServicesEnabled(ActionActivity.activity));
		}
	}
	
	/**
	 * Branches are tried in array order and the first check that returns true wins. If none
	 * matches, or a check fails, null is returned.
	 */
	protected static Branch runBranches(){
		// Get array of branches
		JSONArray jsonBranches = workflowEngine.getWorkflowSession().action.getJsonBranches();
		// Get current branch
		Branch branch = null;
		// Boolean for branch check
		Boolean result;
		// Iterate over branches
		for(int itr = 0; itr < jsonBranches.length(); itr ++){
			// Create new branch
			try {
				branch = new Branch(jsonBranches.getJSONObject(itr));
			} catch (JSONException e) {
				PeggyAILog.debug("runBranches()", e);
				break;
			}
			// Load the method to check on
			String branchName = branch.getName();
			// A branch named "in_range" resolves to branch_in_range; a branch name without a
			// matching branch_ method in this class is skipped.
			Method method = ActionActivityHelper.createMethod(GPSAction.class, "branch_" + branchName, Branch.class);
			// Invoke branch check and return the branch if true
			try {
				// The checks are static, so the target is null. A check that returns true has
				// already added its act.
				result = method != null && (boolean) method.invoke(null, (branch));
				if(result){
					return branch;
				}
			} catch (IllegalAccessException e) {
				PeggyAILog.debug("invoke(result, ActionActivity.activity, branch)", e);
				break;
			} catch (InvocationTargetException e) {
				PeggyAILog.debug("invoke(result, ActionActivity.activity, branch)", e);
				break;
			}
		}
		return null;
	}
	
	private static void branch_default(Branch defaultBranch){
		// Create a new Act
		Act act = GPSAction.createGPSActCollect(defaultBranch);
		// Add act to acts list
		workflowEngine.getWorkflowSession().acts.add(act);
	}

	
	/**
	 * in_range and out_of_range are exact complements, so for the same state exactly one of them
	 * matches.
	 */
	private static boolean branch_in_range(Branch branch){
		if(GPSHelper.inRange(distanceFromLocation, GPSAction.getRadius(), currentAccuracy)){
			Act act = GPSAction.createGPSActQualify(branch);
			// Add action to acts list
			workflowEngine.getWorkflowSession().acts.add(act);
			return true;
		}
		else{
			return false;
		}
	}
	
	private static boolean branch_out_of_range(Branch branch){
		if(!GPSHelper.inRange(distanceFromLocation, GPSAction.getRadius(), currentAccuracy)){
			Act act = GPSAction.createGPSActQualify(branch);
			// Add action to acts list
			workflowEngine.getWorkflowSession().acts.add(act);
			return true;
		}
		else{
			return false;
		}
	}
	
	private static void finishAction(Branch selectedBranch){
		// Execute the next action
		workflowEngine.proceedToNextStep(selectedBranch);
	}

	/**
	 * Returns null when JSON building fails, and branch_default then adds that null to the acts
	 * list.
	 */
	private static Act createGPSActCollect(Branch branch){
		// New Act
		Act act = new Act(workflowEngine);
		// New gps object
		JSONObject gps = new JSONObject();
		// New loc object
		JSONObject loc = new JSONObject();
		JSONArray coordinates = new JSONArray ();
		// Fill coordinates for collected geo point
		try {
			// Coordinates are stored as [longitude, latitude], matching the order getLongitude and
			// getLatitude read back.
			coordinates.put(0, workflowEngine.getWorkflowSession().googleLocation.getLongitude());
			coordinates.put(1, workflowEngine.getWorkflowSession().googleLocation.getLatitude());
			currentAccuracy = workflowEngine.getWorkflowSession().googleLocation.getAccuracy();
			// Fill loc object
			loc.put("type", "Point");
			loc.put("coordinates", coordinates);
			// Fill gps object
			gps.put("loc", loc);
			gps.put("accuracy", currentAccuracy);
		} catch (JSONException e) {
			PeggyAILog.debug("createGPSActCollect(Branch branch)", e);
			return null;
		}
		// Add exception
		if(branch.hasKey("exception")) act.addJsonObject("exception", branch.getException());
		// Add gps object (loc, accuracy) to act
		act.addJsonObject("gps", gps);
		return act;
	}

	/**
	 * Unlike the collect act, this records the radius and the distance that were used for the
	 * range decision.
	 */
	private static Act createGPSActQualify(Branch branch){
		// New Act
		Act act = new Act(workflowEngine);
		// New gps object
		JSONObject gps = new JSONObject();
		// New loc object
		JSONObject loc = new JSONObject();
		JSONArray coordinates = new JSONArray ();
		// Fill coordinates for current location
		try {
			coordinates.put(0, workflowEngine.getWorkflowSession().googleLocation.getLongitude());
			coordinates.put(1, workflowEngine.getWorkflowSession().googleLocation.getLatitude());
			// Fill loc object
			loc.put("type", "Point");
			loc.put("coordinates", coordinates);
			// Fill gps object
			gps.put("loc", loc);
			gps.put("radius", GPSAction.getRadius());
			gps.put("distance", distanceFromLocation);
			gps.put("accuracy", currentAccuracy);
		} catch (JSONException e) {
			PeggyAILog.debug("createGPSActQualify", e);
			return null;
		}
		// Add exception
		if(branch.hasKey("exception")) act.addJsonObject("exception", branch.getException());
		// Add gps object (loc, radius, distance, accuracy) to act
		act.addJsonObject("gps", gps);
		return act;
	}

	/**
	 * Falls back to a radius of 30 when "radius" is absent or null, or when it is not an int.
	 */
	protected static int getRadius(){
		if(!gps.isNull("radius")){
			try {
				return gps.getInt("radius");
			} catch (JSONException e) {
				PeggyAILog.debug("getRadius()", e);
			}
		}
		// Units follow whatever GPSHelper.inRange expects for its distance argument.
		return 30;
	}

	protected static double[] getCoordinates(){
		return JsonHelper.getDoubleArray(location, "coordinates");
	}

	/**
	 * Index 0 is longitude and index 1 is latitude, the same layout that createGPSAct* writes.
	 */
	protected static double getLongitude(){
		return getCoordinates()[0];
	}

	protected static double getLatitude(){
		return getCoordinates()[1];
	}

}
