/*
 * Builds a narrowed copy of a named filter set held by the workflow, stores it under a new name,
 * then advances by the action's default branch. start maps the action's command to an
 * ActionCommand, and only MODIFY does work. The action's "filter" object names the source set
 * ("filterset"), the test ("function"), a "reference" and the target name ("save"). "id" keeps
 * items whose object at a dotted path equals the same path in a referenced act. "tag_group" keeps
 * items carrying the referenced act's matching tag, and "number" compares a numeric item field
 * with a reference number.
 */
package com.torlelin.android.peggyai.Java.Class.Element;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Structure.Act;
import com.torlelin.android.peggyai.Java.Class.Structure.ActionCommand;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;
import com.torlelin.android.peggyai.Java.Class.Utility.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterAction {
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Variables
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static JSONObject filter;
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Start
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  public static void start(){
    // The action's command string is mapped to an ActionCommand value before dispatch.
    ActionCommand command = ActionCommand.get(ActionActivity.activity.getWorkflowSession().action.getCommand()) ;
    runCommand(command);
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Run Command
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static void runCommand(ActionCommand command) {
    try {
      filter = ActionActivity.activity.getWorkflowSession().action.getJsonObject("filter");
      String function = filter.getString("function");
      // Only MODIFY has work; any other command returns without saving or advancing, and a missing
      // "filter" or "function" only prints the stack trace.
      switch (command) {
        case MODIFY:runModifyCommand(filter, function);break;
        default:break;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Run Command - Modify
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static void runModifyCommand(JSONObject filter, String function) {
    // A JSON failure inside executeFunction yields null, which is still saved under the "save"
    // name before the workflow advances.
    JSONArray filterSetArray = executeFunction(function, filter);
    saveNewFilterSet(filter, filterSetArray);
    finishAction(ActionActivity.activity.getWorkflowSession().action.getDefaultBranch());
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Execute Function
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static JSONArray executeFunction(String function, JSONObject filter) {
    JSONArray filterSetArray = null;
    try {
      filterSetArray = getOriginalFilterSet(filter);
      JSONObject referenceAction = filter.getJSONObject("reference");
      // Starts empty, so an unrecognized function name saves an empty set.
      JSONArray filterSet = new JSONArray();
      switch (function) {
        case "id":
          String compareField = referenceAction.getString("field");
          JSONObject compareObject = getCompareObjectFromReferenceAct(referenceAction, compareField);
          filterSet = filterOnObject(compareObject, filterSetArray, compareField);
          break;
        case "tag_group":
          String compareTag = getCompareTagFromReferenceAct(referenceAction);
          filterSet = filterOnTag(compareTag, filterSetArray);
          break;
        case "number":
          // For "number" the threshold comes from the reference object, while the item field and
          // the comparison name come from the filter itself.
          double number = referenceAction.getDouble("number");
          String numberCompareField = filter.getString("field");
          String compareType = filter.getString("compare");
          filterSet = filterOnNumber(number, numberCompareField, compareType, filterSetArray);
          break;
      }
      return filterSet;
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Get Reference Action
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static Act getReferenceAct(JSONObject referenceAction) throws JSONException {
    // Finds the act in the current session by the id read from the reference's "action" entry.
    String referenceID = JsonHelper.getMongoID(referenceAction, "action");
    Act referenceAct = ActionActivity.activity.getWorkflowSession().getReferenceAct(referenceID);
    return referenceAct;
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Get Original Filter Set
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static JSONArray getOriginalFilterSet(JSONObject filter) throws JSONException {
    String lookupFilterSet = filter.getString("filterset");
    // The source set is looked up in the workflow by the name stored under "filterset".
    return ActionActivity.activity.getWorkflowSession().workflow.getFilterSet(lookupFilterSet);
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Object at Lookup Path (dot-separated field names)
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static JSONObject objectAtLookupPath(String compareField, JSONObject object) throws JSONException {
    // The regex [.] splits on a literal dot, so "service.location" walks service, then location,
    // and a single name walks one level. Each segment must hold a JSON object, or a JSONException
    // ends the whole filter.
    String[] path = compareField.split("[.]");
    if (path.length > 1) {
      for (String fieldName : path) {
        object = object.getJSONObject(fieldName);
      }
    } else {
      object = object.getJSONObject(compareField);
    }
    return object;
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Get Compare Object from Reference Action
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static JSONObject getCompareObjectFromReferenceAct(JSONObject referenceAction, String compareField) throws JSONException {
    Act referenceAct = getReferenceAct(referenceAction);
    // The same dotted path is read from the referenced act's JSON, so both sides of the comparison
    // come from one field name.
    JSONObject object = objectAtLookupPath(compareField, referenceAct.toJSON());
    return object;
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Get Compare Tag from Reference Act
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static String getCompareTagFromReferenceAct(JSONObject referenceAction) throws JSONException {
    String tagGroup = referenceAction.getString("tag_group");
    Act referenceAct = getReferenceAct(referenceAction);
    String[] tags = JsonHelper.getStringArray(referenceAct.getJsonObject("service"), "tags");
    for (String tag : tags) {
      // The first tag containing tag_group as a substring wins. With no match null is returned,
      // and filterOnTag then keeps nothing, since no tag equals null.
      if (tag.contains(tagGroup)) {
        return tag;
      }
    }
    return null;
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Filter On Object
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static JSONArray filterOnObject(JSONObject compareObject, JSONArray filterSet, String compareField) throws JSONException {
    JSONArray filtered = new JSONArray();
    for (int i = 0; i < filterSet.length(); i++) {
      JSONObject object = filterSet.getJSONObject(i);
      object = objectAtLookupPath(compareField, object);
      // Objects match only when their serialized text is identical, and the whole item, not the
      // nested object, goes into the result.
      if (object.toString().equals(compareObject.toString())) {
        filtered.put(filterSet.getJSONObject(i));
      }
    }
    return filtered;
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Filter on Tag
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static JSONArray filterOnTag(String compareTag, JSONArray filterSet) throws JSONException {
    JSONArray filtered = new JSONArray();
    String[] tags;
    for (int i = 0; i < filterSet.length(); i++) {
      JSONObject object = filterSet.getJSONObject(i);
      tags = JsonHelper.getStringArray(object, "tags");
      // There is no break after a match, so a tag repeated within one item adds that item once per
      // repeat.
      for (String tag : tags) {
        if (tag.equals(compareTag)) {
          filtered.put(object);
        }
      }
    }
    return filtered;
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Filter On Number
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static JSONArray filterOnNumber(double compareNumber, String numberCompareField, String compareType, JSONArray filterSet) throws JSONException {
    JSONArray filtered = new JSONArray();
    for (int i = 0; i < filterSet.length(); i++) {
      JSONObject filterObject = filterSet.getJSONObject(i);
      Double score = filterObject.getDouble(numberCompareField);
      // The reference number is on the left: with number 5, "lt" keeps a score of 7 (5 < 7) and
      // drops 3. An unknown compare name keeps nothing, and an item lacking the field throws and
      // aborts the whole filter.
      switch (compareType) {
        case "lt":
          if (compareNumber < score) filtered.put(filterObject);
          break;
        case "gt":
          if (compareNumber > score) filtered.put(filterObject);
          break;
        case "eq":
          if (compareNumber == score) filtered.put(filterObject);
          break;
        case "lte":
          if (compareNumber <= score) filtered.put(filterObject);
          break;
        case "gte":
          if (compareNumber >= score) filtered.put(filterObject);
          break;
        case "ne":
          if (compareNumber != score) filtered.put(filterObject);
          break;
      }
    }
    return filtered;
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Save New Filter Set
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static void saveNewFilterSet(JSONObject filter, JSONArray filterSetArray) {
    String filterSetName;
    try {
      // Without a "save" name the new set is not stored, yet runModifyCommand still advances the
      // workflow.
      filterSetName = filter.getString("save");
      ActionActivity.activity.getWorkflowSession().workflow.addFilterSet(filterSetName, filterSetArray);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
//  Finish Action
//  *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***
  private static void finishAction( Branch branch ) {
    // runModifyCommand always passes the action's default branch here, whatever the filter
    // produced.
    ActionActivity.activity.proceedToNextStep( branch );
  }
}
