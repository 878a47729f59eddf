/*
 * String helpers: extracting the text between two markers, and counting non-overlapping
 * occurrences of a substring.
 */
package com.torlelin.android.peggyai.Java.Class.Parser;

public class GeoWeaParser
{
    public static String getSubstr(String mainString, String firstStartTag, String lastEndTag)
    {
        // For example, getSubstr("a[b]c","[","]") gives "b". The end tag is searched from the
        // start of the string, so if it occurs before the start tag ends, substring throws.
        int firstIndexStart = mainString.indexOf(firstStartTag);
        int firstIndexEnd = firstIndexStart + firstStartTag.length();
        int lastIndexEnd = mainString.indexOf(lastEndTag);

        String modifiedString;

        // Returns null if either tag is missing.
        if (firstIndexStart == -1 || lastIndexEnd == -1)
        {
            modifiedString = null;
        }
        else
        {
            modifiedString = mainString.substring(firstIndexEnd, lastIndexEnd);
        }
        return modifiedString;
    }

    public static int countSubstring(String findWhichSubstring, String inThisString)
    {
        int lastIndex = 0;
        int count = 0;

        while (lastIndex != -1)
        {
            lastIndex = inThisString.indexOf(findWhichSubstring, lastIndex);

            if (lastIndex != -1)
            {
                count++;
                // Skipping past each match keeps the counts non-overlapping: "aa" in "aaaa" counts
                // 2, not 3.
                lastIndex += findWhichSubstring.length();
            }
        }
        return count;
    }
}
