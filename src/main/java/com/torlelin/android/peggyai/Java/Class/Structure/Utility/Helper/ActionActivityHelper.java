package com.torlelin.android.peggyai.Java.Class.Structure.Utility.Helper;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.View.Dialogs;

import java.lang.reflect.Method;

public class ActionActivityHelper {

    /**
     * The method of that name declared on the class, made accessible so private static branch and
     * command methods can be invoked; null when there is none.
     */
    public static Method createMethod(Class callingClass, String name, Class... parameterTypes) {
        try {
            // getDeclaredMethod finds only methods declared on that exact class, not inherited
            // ones, and the parameter types must match exactly.
            Method method = callingClass.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            // Callers get null here and must check for it before invoking the method.
            PeggyAILog.debug("createMethod(" + name + ")", e);
            return null;
        }
    }

    /**
     * Shows the current action's "message", when it has one.
     */
    public static void showMessage() {
        // This reads the static ActionActivity.activity, so that field must be set when
        // showMessage() is called.
        if (ActionActivity.activity.getWorkflowSession().action.isSet("message")) {
            Dialogs.showMessage(ActionActivity.activity, ActionActivity.activity.getWorkflowSession().action.getMessage());
        }
    }
}
