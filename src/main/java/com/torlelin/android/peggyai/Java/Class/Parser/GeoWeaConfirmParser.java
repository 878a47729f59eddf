/*
 * Reads a confirm dialog definition from JSON: its type, title, message template and buttons.
 * getParsedMessage fills {{path}} placeholders in the message from a context object, following
 * dotted paths through nested objects. Buttons are wrapped in GeoWeaExecutableButtonParser
 * objects, rebuilt from the JSON on every access, and only the first two are exposed. Missing
 * fields come back as null instead of throwing.
 */
package com.torlelin.android.peggyai.Java.Class.Parser;

import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoWeaConfirmParser
{
    // Constants
    private static final String lookupStart = "{{";
    private static final String lookupEnd = "}}";

    // Has confirms models
    public static final String TYPE_DEFAULT = "default";
    public static final String TYPE_SELECTION = "selection";


    /**
     * Held by reference and read again on each getter call, so later changes to this object show
     * up in later results.
     */
    private JSONObject confirm;

    public GeoWeaConfirmParser(JSONObject confirm)
    {
        this.confirm = confirm;
    }

    public String getType()
    {
        String type = null;

        try
        {
            type = confirm.getString("type");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return type;
    }

    public String getTitle()
    {
        try
        {
            return confirm.getString("title");
        }
        catch (JSONException e)
        {
            PeggyAILog.debug("getTitle()", e);
            return null;
        }
    }

    public String getUnparsedMessage()
    {
        try
        {
            return confirm.getString("msg");
        }
        catch (JSONException e)
        {
            PeggyAILog.debug("getUnparsedMessage()", e);
            return null;
        }
    }

    /**
     * For example, "Weather in {{city.name}}" with context {"city":{"name":"Oslo"}} becomes
     * "Weather in Oslo". Paths that can't be resolved become empty strings.
     */
    public String getParsedMessage(JSONObject context)
    {
        String message = getUnparsedMessage();

        // The non-greedy (.*?) stops at the first closing braces, so adjacent placeholders stay
        // separate matches.
        Pattern lookup = Pattern.compile("\\{\\{(.*?)\\}\\}");
        Matcher matchLookup = lookup.matcher(message);

        // The matcher scans the original message while the replacements edit the local copy, so
        // match positions don't shift. A placeholder that repeats is replaced at its first
        // remaining occurrence on each match.
        while (matchLookup.find())
        {
            String value = strAtPath(context,matchLookup.group(1));
            // Pattern.quote and quoteReplacement keep braces, dots, $ and backslashes in the
            // placeholder or value from being read as regex syntax.
            message = message.replaceFirst(Pattern.quote(matchLookup.group()), Matcher.quoteReplacement(value));
        }

        return message;
    }

    /**
     * A name with no dot is read directly. Otherwise every segment except the last must be a
     * nested object, and the last is read as a string. A missing or wrongly typed segment throws
     * JSONException, which is printed and turns into an empty string.
     */
    private String strAtPath(JSONObject context, String lookup)
    {
        try
        {
            if (!lookup.contains("."))
            {
                return context.getString(lookup);
            }
            else
            {
                String[] holeNames = lookup.split("\\.");
                JSONObject contextAtHole = null;

                // Tracing "a.b.c": i=0 gets object a, i=1 gets a.b, and i=2 returns the string at
                // c.
                for (int i = 0; i < holeNames.length; i++)
                {
                    if (i == 0)
                    {
                        contextAtHole = context.getJSONObject(holeNames[i]);
                    }
                    else if (i == (holeNames.length - 1))
                    {
                        return contextAtHole.getString(holeNames[i]);
                    }
                    else
                    {
                        contextAtHole = contextAtHole.getJSONObject(holeNames[i]);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Also reached when the split yields fewer than two parts. For example, "a." splits to
        // ["a"], so the loop only fetches a and falls through here.
        return "";
    }


    /**
     * Returns null when "buttons" is missing or is not an array. If a later entry is not an
     * object, the array comes back with null in the slots that were not filled.
     */
    private GeoWeaExecutableButtonParser[] getButtons()
    {
        //  "buttons":
        //              [
        //                  {"txt":"Yes","cmd":"confirm"},
        //                  {"txt":"No","cmd":"cancel"}
        //              ]
        GeoWeaExecutableButtonParser[] buttonsArray = null;

        try
        {
            JSONArray buttonsJson = confirm.getJSONArray("buttons");

            buttonsArray = new GeoWeaExecutableButtonParser[buttonsJson.length()];
            JSONObject oneButton;

            for (int index = 0; index < buttonsJson.length(); index++)
            {
                oneButton = buttonsJson.getJSONObject(index);
                buttonsArray[index] = new GeoWeaExecutableButtonParser(oneButton);
            }
        }
        catch (JSONException e)
        {
            PeggyAILog.debug("getButtons()", e);
        }
        return buttonsArray;
    }

    /**
     * Parses all buttons again on each call. Returns null when there are no buttons or the index
     * is past the end.
     */
    private GeoWeaExecutableButtonParser getButtonAtIndex(int index)
    {
        GeoWeaExecutableButtonParser[] buttons = getButtons();

        if (buttons != null && index < buttons.length)
        {
            return buttons[index];
        }
        return null;
    }

    public GeoWeaExecutableButtonParser getFirstButton()
    {
        return getButtonAtIndex(0);
    }

    public GeoWeaExecutableButtonParser getSecondButton()
    {
        return getButtonAtIndex(1);
    }
}
