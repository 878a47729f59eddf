/*
 * Static helpers that build and show AlertDialogs on a supplied Activity or Context, keeping no
 * state between calls. The message dialogs only close themselves or finish the activity, while the
 * location and cancel-workflow dialogs can send the user to LoginActivity or
 * SelectWorkflowActivity and finish the current screen. The confirm dialog takes its title,
 * message and up to two buttons from a GeoWeaConfirmParser, and each button looks up and calls a
 * static method by its command name on a class the caller supplies.
 */
package com.torlelin.android.peggyai.Java.Class.View;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.torlelin.android.peggyai.Java.Android.Activity.LoginActivity;
import com.torlelin.android.peggyai.Java.Android.Activity.SelectWorkflowActivity;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Parser.GeoWeaConfirmParser;
import com.torlelin.android.peggyai.Java.Class.Parser.GeoWeaExecutableButtonParser;
import com.torlelin.android.peggyai.Java.Class.Structure.Utility.Helper.ActionActivityHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class Dialogs {

    /**
     * Shows msg with one Ok button that only dismisses the dialog, and the activity keeps running.
     */
    public static void showMessage(final Activity activity, String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Only the Close button finishes the activity; the dialog is cancelable by default, so
     * dismissing it with the back button leaves the activity open.
     */
    public static void showMessageFinishActivity(final Activity activity, String title, String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                activity.finish();
            }
        });
        builder.show();
    }

    public static void showLocationUnavailableDialog(final Activity activity, final boolean locationServiceEnabled){
        String msg;
        // A true flag means the location service is on but no fix was obtained, so the user is
        // asked to retry rather than sent away.
        if(locationServiceEnabled){
            msg = "Unable to get a fix on your current location. Please try again.";
        }else{
            msg = "Oops, Looks like your location settings are disabled. Please enable Location in settings and restart GeoWea.";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Location Not Found");
        builder.setMessage(msg);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Ok returns to the login screen and finishes this activity only when location is
                // disabled; the exact class comparison keeps LoginActivity from restarting itself.
                if(!locationServiceEnabled && activity.getClass() != LoginActivity.class){
                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }
        });
        builder.show();

    }

    /**
     * cancel must hold the string keys title and msg; if either is missing, the JSONException is
     * logged and no dialog is shown.
     */
    public static void showCancelWorkflowDialog(final Activity activity, JSONObject cancel){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The default notification sound starts playing as soon as the dialog is being built,
            // and only the Ok handler stops it.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            final Ringtone ring = RingtoneManager.getRingtone(builder.getContext(), notification);
            ring.play();
            builder.setTitle(cancel.getString("title"));
            builder.setMessage(cancel.getString("msg"));
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stops the sound before leaving, then opens the workflow selection screen and
                    // finishes this activity.
                    ring.stop();
                    Intent intent = new Intent(activity, SelectWorkflowActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (JSONException e) {
            PeggyAILog.debug("showCancelWorkflowDialog(JsonObject cancel)", e);
        }
    }

    /**
     * Shows a non-cancelable confirm dialog, and onDismissListener runs once either button closes
     * it.
     */
    public static void showConfirmDialog(Context context, final Class callingClass, final GeoWeaConfirmParser parser, JSONObject sharedData, DialogInterface.OnDismissListener onDismissListener){
        String title = parser.getTitle();
        String confirmType = parser.getType();
        String msg = parser.getUnparsedMessage();
        // The message parsed with sharedData is used only for the selection type with non-null
        // sharedData. Every other case, a null type included, shows the unparsed message.
        if(confirmType != null && confirmType.equals(GeoWeaConfirmParser.TYPE_SELECTION) && sharedData != null){
            msg = parser.getParsedMessage(sharedData);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setOnDismissListener(onDismissListener);
        setConfirmButtons(builder, callingClass, parser);
        // Back presses and outside taps are ignored, so the dialog can close only through the
        // buttons set below.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Maps the parser's first button to the positive slot and the second to the negative slot; a
     * null button is left off the dialog. The method lookup runs on each click, not once when the
     * dialog is built.
     */
    private static void setConfirmButtons(AlertDialog.Builder builder, final Class callingClass, final GeoWeaConfirmParser parser){
        final GeoWeaExecutableButtonParser firstButton = parser.getFirstButton();
        final GeoWeaExecutableButtonParser secondButton = parser.getSecondButton();
        if(firstButton != null){
            builder.setPositiveButton(firstButton.getButtonText(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The command names a static method of callingClass that takes one
                    // DialogInterface argument, because it is invoked with a null receiver; a
                    // command with no such method only closes the dialog. An exception thrown
                    // inside that method is logged and not rethrown.
                    Method method = ActionActivityHelper.createMethod(callingClass, firstButton.getButtonCommand(), new Class[]{DialogInterface.class});
                    try {
                        if(method != null) {
                            method.invoke(null, dialog);
                        }
                    }catch(IllegalAccessException e) {
                        PeggyAILog.debug("invoke()", e);
                    }catch(InvocationTargetException e) {
                        PeggyAILog.debug("invoke()", e);
                    }
                }
            });
        }
        if(secondButton != null){
            builder.setNegativeButton(secondButton.getButtonText(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Same lookup and invocation as the first button, using the second button's
                    // command.
                    Method method = ActionActivityHelper.createMethod(callingClass, secondButton.getButtonCommand(), new Class[]{DialogInterface.class});
                    try {
                        if(method != null) {
                            method.invoke(null, dialog);
                        }
                    }catch(IllegalAccessException e) {
                        PeggyAILog.debug("invoke()", e);
                    }catch(InvocationTargetException e) {
                        PeggyAILog.debug("invoke()", e);
                    }
                }
            });
        }
    }

}
