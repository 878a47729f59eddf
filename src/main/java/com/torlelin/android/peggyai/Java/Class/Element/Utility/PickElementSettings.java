/*
 * Holds three selection options for a pick element: see all, optional and required. Each is
 * computed once in the constructor from the action's settings and the pivot's tags, then exposed
 * through getters that only read the stored result.
 */
package com.torlelin.android.peggyai.Java.Class.Element.Utility;

import com.torlelin.android.peggyai.Java.Class.Structure.Action;
import com.torlelin.android.peggyai.Java.Class.Structure.Pivot;

public class PickElementSettings extends ElementPermission
{
    // Handle boolean defaults for settings permissions here

    private boolean seeAll = false;
    private boolean optional = false;
    private boolean required = false;

    private static final String PERMISSION_SEE_ALL = "see_all";
    private static final String PERMISSION_OPTIONAL = "optional";
    private static final String PERMISSION_REQUIRED = "required";

    public PickElementSettings(Pivot pivot, Action action)
    {
        super(pivot, action);

        // Each flag is true only if the settings name a tag under that key and the pivot has it;
        // otherwise it stays false. The flags are checked independently, so optional and required
        // can both be true.
        seeAll = hasPermissionTag(PERMISSION_SEE_ALL);

        optional = hasPermissionTag(PERMISSION_OPTIONAL);

        required = hasPermissionTag(PERMISSION_REQUIRED);
    }

    public boolean canSeeAll()
    {
        return seeAll;
    }

    public boolean selectionOptional()
    {
        return optional;
    }

    public boolean selectionRequired()
    {
        return required;
    }
}
