/*
 * Gives a view over one action definition held as a JSONObject. Most getters read a single key,
 * and they log and return null, or -1 for the element, when the key is missing or has the wrong
 * type. The branch methods turn the branches array into Branch objects, filtered by name or
 * searched for one name. The lookup methods search lookup_data by a field value or by ID.
 */
package com.torlelin.android.peggyai.Java.Class.Structure;

import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Utility.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Action {

    /**
     * Holds the caller's object itself, not a copy, so later changes the caller makes show up in
     * every getter.
     */
    JSONObject action;

    public Action(JSONObject jsonAction){
        action = jsonAction;
    }

    public String getIDString(){
        try {
            // Reads the "action" key through JsonHelper.getMongoID, while getID returns the raw
            // object under the same key.
            return JsonHelper.getMongoID(action,"action");
        } catch (JSONException e) {
            PeggyAILog.debug("getID()",e);
            return null;
        }
    }

    public JSONObject getID(){
        try {
            return action.getJSONObject("action");
        } catch (JSONException e) {
            PeggyAILog.debug("getID()",e);
            return null;
        }
    }

    public int getElement(){
        try {
            return action.getInt("element");
        } catch (JSONException e) {
            PeggyAILog.debug("getElement()",e);
            // -1 marks an element that is missing or not numeric.
            return -1;
        }
    }

    public String getCommand(){
        try {
            return action.getString("command");
        } catch (JSONException e) {
            PeggyAILog.debug("getCommand()",e);
            return null;
        }
    }

    public String getGroup(){
        try {
            // Checking with has first lets an action with no group return null without a log
            // entry.
            if(action.has("group")) {
                return action.getString("group");
            }
        } catch (JSONException e) {
            PeggyAILog.debug("getGroup()",e);
        }
        return null;
    }

    public JSONObject getSettingsTags(){
        try {
            return action.getJSONObject("settings");
        } catch (JSONException e) {
            // These three getters print the stack trace instead of logging through PeggyAILog.
            e.printStackTrace();
            return null;
        }
    }

    public String getFilterSet(){
        try {
            return action.getString("filterset");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getFilterSetAll(){
        try {
            return action.getString("filterset_all");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONArray getJsonBranches(){
        try {
            return action.getJSONArray("branches");
        } catch (JSONException e) {
            PeggyAILog.debug("getJsonBranches()",e);
            return null;
        }
    }

    /**
     * Returns null if "branches" is missing.
     */
    public Branch[] getBranches(){
        try {
            JSONArray jsonBranches = getJsonBranches();
            if (jsonBranches == null) {
                return null;
            }
            // The array is sized from the JSON length; one entry that fails to parse throws away
            // the whole result and returns null.
            Branch[] branches = new Branch[jsonBranches.length()];
            for (int i = 0; i < jsonBranches.length(); i++){
                branches[i] = new Branch(jsonBranches.getJSONObject(i));
            }
            return branches;
        } catch (JSONException e) {
            PeggyAILog.debug("getJsonBranches()",e);
            return null;
        }
    }

    /**
     * Keeps every branch whose name is not "default"; none when "branches" is missing. If an entry
     * fails to parse, the branches gathered so far are still returned.
     */
    public Branch[] getBranchesNoDefault(){
        JSONArray jsonBranches = getJsonBranches();
        JSONArray jsonBranchesNoDefault = new JSONArray();
        try {
            // The null check in the loop condition turns a missing branches array into an empty
            // result instead of an exception.
            for (int i = 0; jsonBranches != null && i < jsonBranches.length(); i++) {
                Branch branch = new Branch(jsonBranches.getJSONObject(i));
                // The match is exact and case-sensitive, so a branch named "Default" is kept.
                if(!branch.getName().equals("default")) {
                // The raw JSON entry is kept rather than the Branch, and the whole array is
                // converted in one step below.
                jsonBranchesNoDefault.put(jsonBranches.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            PeggyAILog.debug("getBranchesNoDefault()",e);
        }
        return Branch.fromJsonBranches(jsonBranchesNoDefault);
    }

    /**
     * Returns the first match by name, or null, as when getBranches returns null.
     */
    public Branch getBranch(String branchName){
        Branch[] branches = getBranches();
        if (branches == null) {
            return null;
        }
        for(Branch branch : branches){
            // Names are compared exactly; when two branches share a name, the earlier one in the
            // array wins.
            if(branch.getName().equals(branchName)){
                return branch;
            }
        }
        return null;
    }

    public JSONObject getConfirm(){
        try {
            return action.getJSONObject("confirm");
        } catch (JSONException e) {
            PeggyAILog.debug("getConfirm()",e);
            return null;
        }
    }

    public Branch getDefaultBranch(){
        JSONArray jsonBranches = getJsonBranches();
        // Unlike getBranches, an entry that fails to parse is skipped here and the search goes on.
        for(int i = 0; i < jsonBranches.length(); i++){
            try {
                Branch branch = new Branch(jsonBranches.getJSONObject(i));
                if(branch.getName().equals("default")){
                    return branch;
                }
            } catch (JSONException e) {
                PeggyAILog.debug("getDefaultBranch()",e);
            }
        }
        return null;
    }

    public String getMessage(){
        try {
            return action.getString("message");
        } catch (JSONException e) {
            PeggyAILog.debug("getMessage()",e);
            return null;
        }
    }

    public String getText(){
        try {
            return action.getString("text");
        } catch (JSONException e) {
            PeggyAILog.debug("getText()",e);
            return null;
        }
    }

    public String getPrompt(){
        try {
            return action.getString("prompt");
        } catch (JSONException e) {
            PeggyAILog.debug("getPrompt()",e);
            return null;
        }
    }

    public JSONArray getLookups(){
        try {
            return action.getJSONArray("lookup_data");
        } catch (JSONException e) {
            PeggyAILog.debug("getLookups()",e);
            return null;
        }
    }

    public JSONArray getLookupTags(){
        try {
            return action.getJSONArray("lookup_tags");
        } catch (JSONException e) {
            PeggyAILog.debug("getLookupTags()",e);
            return null;
        }
    }

    public JSONArray getFilteredLookups(Reference reference, String filter){
        JSONArray jsonLookups = getLookups();
        // The reference gives the path into each lookup whose text value is compared with filter.
        String path = reference.getField();
        JSONArray filteredLookups = new JSONArray();
        // Keeps every lookup whose value at that path equals filter exactly; entries that throw
        // JSONException are skipped, and no match gives an empty array.
        for(int i = 0; i < jsonLookups.length(); i++){
            JSONObject jsonLookup = null;
            try {
                jsonLookup = jsonLookups.getJSONObject(i);
                String targetString = JsonHelper.textValueAtPath(jsonLookup, path);
                if(targetString.equals(filter)) {
                    filteredLookups.put(jsonLookup);
                }
            } catch (JSONException e) {
                PeggyAILog.debug("getFilteredLookup(String filter)",e);
            }
        }
        return filteredLookups;
    }

    public JSONObject getLookupForID(JSONObject id){
        JSONArray lookups = getLookups();
        // Compares the id's "pivot" string with each lookup's _id as read by getMongoID and
        // returns the first that is equal; since any Exception only skips that entry, an id with
        // no pivot key ends in null.
        for(int i = 0; i < lookups.length(); i++){
            try {
                JSONObject lookup = lookups.getJSONObject(i);
                String pivot = id.getString("pivot");
                String lookupID = JsonHelper.getMongoID(lookup, "_id");
                if(pivot.equals(lookupID)){
                    return lookup;
                }
            } catch (Exception e) {
                PeggyAILog.debug("getLookupForID(JSONObject lookupID)",e);
            }
        }
        return null;
    }

    public JSONObject getLookup(){
        try {
            return  action.getJSONObject("lookup");
        } catch (JSONException e) {
            PeggyAILog.debug("getLookup()",e);
            return null;
        }
    }

    public JSONObject getJsonObject(String objectName){
        try {
            return action.getJSONObject(objectName);
        } catch (JSONException e) {
            PeggyAILog.debug("getJsonObject(String key)",e);
            return null;
        }
    }

    public JSONArray getJsonArray(String arrayName){
        try {
            return action.getJSONArray(arrayName);
        } catch (JSONException e) {
            PeggyAILog.debug("getJsonArray(String key)",e);
            return null;
        }
    }

    public Reference getReference(){
        try {
            return new Reference(action.getJSONObject("reference"));
        } catch (JSONException e) {
            PeggyAILog.debug("getReference()",e);
            return null;
        }
    }

    /**
     * Returns null when "lookup" is missing.
     */
    public Reference getLookupReference(){
        JSONObject lookup = getLookup();
        if (lookup == null) {
            return null;
        }
        try {
            // This reference sits inside the lookup object, while getReference reads it from the
            // action itself.
            return new Reference(lookup.getJSONObject("reference"));
        } catch (JSONException e) {
            PeggyAILog.debug("getLookupReference()",e);
        }
        return null;
    }

    public boolean hasReference(){
        // isNull is true both for a missing key and for an explicit JSON null, so either one
        // counts as having no reference.
        return !action.isNull("reference");
    }

    public boolean isSet(String tag){
        // Uses the same test for any key, so both {"tag": null} and {} give false.
        return !action.isNull(tag);
    }

    public String getString(String tag){
        try {
            return action.getString(tag);
        } catch (JSONException e) {
            PeggyAILog.debug("getString(String key)",e);
            return null;
        }
    }

}
