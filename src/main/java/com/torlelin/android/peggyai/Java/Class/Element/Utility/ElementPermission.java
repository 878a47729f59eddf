/*
 * Decides permission flags for an action. The action's settings tags map a permission key to a tag
 * name, and a permission holds only when the pivot carries that tag. The constructor reads the
 * settings object once and keeps it for every later check.
 */
package com.torlelin.android.peggyai.Java.Class.Element.Utility;

import com.torlelin.android.peggyai.Java.Class.Structure.Action;
import com.torlelin.android.peggyai.Java.Class.Structure.Pivot;

import org.json.JSONException;
import org.json.JSONObject;

public class ElementPermission
{
    protected Pivot pivot;
    protected JSONObject settingsTags = null;

    protected ElementPermission(Pivot pivot, Action action)
    {
        this.pivot = pivot;

        settingsTags = action.getSettingsTags();
    }

    /**
     * Returns false when there are no settings, when the key is absent, or when reading its value
     * throws JSONException. For example, settings {"see_all":"admin"} make
     * hasPermissionTag("see_all") return whatever pivot.hasTag("admin") returns.
     */
    protected boolean hasPermissionTag(String tagKey)
    {
        if (settingsTags != null)
        {
            if (settingsTags.has(tagKey))
            {
                try
                {
                    String tagValue = settingsTags.getString(tagKey);
                    return pivot.hasTag(tagValue);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        return false;
    }
}
