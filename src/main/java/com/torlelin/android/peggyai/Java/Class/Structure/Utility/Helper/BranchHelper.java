/*
 * Looks up a branch by name in a JSON array of branch objects.
 */
package com.torlelin.android.peggyai.Java.Class.Structure.Utility.Helper;

import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;

import org.json.JSONArray;
import org.json.JSONException;

public class BranchHelper {

    /**
     * The first branch with that name, or null.
     */
    public static Branch getBranch(JSONArray branches, String name) {
        for (int i = 0; i < branches.length(); i++) {
            try {
                // An entry that is not an object or fails to build is logged and skipped, and the
                // search goes on to the next one.
                Branch branch = new Branch(branches.getJSONObject(i));
                if (name.equals(branch.getName())) {
                    return branch;
                }
            } catch (JSONException e) {
                PeggyAILog.debug("getBranch(JSONArray branches, String name)", e);
            }
        }
        return null;
    }
}
