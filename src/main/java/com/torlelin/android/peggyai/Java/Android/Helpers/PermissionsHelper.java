/*
 * Checks and requests two runtime permissions, fine location and camera, for a given Activity. The
 * check methods only report the current grant state. The request methods do nothing when the
 * permission is already held. Otherwise they either ask the system directly or first show an
 * explanation dialog whose Ok button makes the same system request. The system reports the user's
 * choice back to the Activity under the matching request code, so the caller handles the result
 * there.
 */
package com.torlelin.android.peggyai.Java.Android.Helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionsHelper {

    /**
     * Request codes passed to requestPermissions. The Activity's result callback receives the same
     * number, so each must stay distinct from any other request code that Activity uses.
     */
    public static final int REQUEST_FINE_LOCATION = 1001;
    public static final int REQUEST_CAMERA = 1002;

    /**
     * Returns true only for PERMISSION_GRANTED; a denial or any other result gives false.
     */
    public static boolean checkFineLocation(Activity activity) {

        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkCamera(Activity activity) {

        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static void requestFineLocation(final Activity activity) {

        // When the permission is already granted nothing happens, so repeated calls are harmless.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // This is true when the user has denied the permission before without blocking further
            // prompts. The dialog then explains the need before the system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);

                alertBuilder.setTitle("Location Permissions Required");
                alertBuilder.setMessage("GeoWea is a location based application. Please grant required location permissions to continue.");
                alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User clicked OK button
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
                        // requestPermissions returns at once and the system prompt appears later,
                        // so closing the dialog after it does not cancel the request.
                        dialog.cancel();
                    }
                });
                // The dialog has only a positive button. If it is dismissed another way, such as
                // with back, no request is made and nothing is reported to the Activity.
                alertBuilder.show();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
            }

        }

    }

    /**
     * Same flow as requestFineLocation, using the camera permission and REQUEST_CAMERA.
     */
    public static void requestCamera(final Activity activity) {

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);

                alertBuilder.setTitle("Camera Permissions Required");
                alertBuilder.setMessage("Please grant required permissions to continue.");
                alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User clicked OK button
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                        dialog.cancel();
                    }
                });
                alertBuilder.show();
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }

        }

    }

}
