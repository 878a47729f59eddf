/*
 * Wraps one button's JSON and reads its text and command on demand. Either getter logs the failure
 * and returns null when its field is missing.
 */
package com.torlelin.android.peggyai.Java.Class.Parser;

import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoWeaExecutableButtonParser
{
    private JSONObject button;

    public GeoWeaExecutableButtonParser(JSONObject button)
    {
        this.button = button;
    }

    public String getButtonText()
    {
        try
        {
            return button.getString("txt");
        }
        catch (JSONException e)
        {
            PeggyAILog.debug("getButtonText()", e);
            return null;
        }
    }

    public String getButtonCommand()
    {
        try
        {
            // For example, {"cmd":"confirm"} yields "cmd_confirm". A missing cmd yields null, not
            // a prefixed string.
            return "cmd_" + button.getString("cmd");
        }
        catch (JSONException e)
        {
            PeggyAILog.debug("getButtonCommand()", e);
            return null;
        }
    }
}
