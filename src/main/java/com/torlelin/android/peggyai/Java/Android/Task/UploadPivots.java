package com.torlelin.android.peggyai.Java.Android.Task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.torlelin.android.peggyai.Java.Class.Database.Photos;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseEventSource;
import com.torlelin.android.peggyai.Java.Class.Server.TorlelinApi;
import com.torlelin.android.peggyai.Java.Class.User.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads pivot data and then every stored photo, firing the "up_pivots" event when finished.
 */
public class UploadPivots extends AsyncTask<String, Void, Void> {
    private final Context context;
    private final ProgressDialog dialog;

    public UploadPivots(Context context) {
        this.context = context;
        this.dialog = new ProgressDialog(this.context);
    }

    private boolean background = false;
    /**
     * The background flag is always set to true and the argument is ignored; with no dialog,
     * onPreExecute and onPostExecute skip it.
     */
    public UploadPivots(Context context, boolean background) {
        this.context = context;
        this.background = true;
        this.dialog = null;
    }

    //Called to initialize the dialog.
    @Override
    protected void onPreExecute() {

        if (!background) {
            dialog.setTitle("Connecting to server");
            dialog.setMessage("Please Wait..");
            dialog.show();
        }

    }

    private int status = -1;
    private String errorMessage;

    @Override
    protected Void doInBackground(String... param) {
        String jsonData = param[0];

        try {

            JSONObject apiReturn = null;

            apiReturn = TorlelinApi.up_pivot(jsonData);

            if (apiReturn != null) {
                if (apiReturn.isNull("error")) {
                    // Photos are uploaded only after the pivot upload succeeds. The pivots are on
                    // the server then, and a photo that fails stays stored for the next upload.
                    uploadPhotos();
                    status = 1;
                } else {
                    status = 0;
                    errorMessage = apiReturn.getString("error");
                }
            }
        } catch (Exception ee) {
            status = -1;
            ee.printStackTrace();
        }

        return null;
    }

    public void uploadPhotos() throws JSONException {

        Session userSession = new Session(context);
        Photos photosStorage = new Photos(context);
        String photo = photosStorage.getNextPhoto();
        // Deletion happens only on success, and the first photo that fails ends the loop, so it
        // stays stored for the next upload.
        while (photo != null) {
            JSONObject savedPhoto = photosStorage.getPhoto(photo);

            JSONObject photoRequest = new JSONObject();
            photoRequest.put("user_id", userSession.getUser().getId());
            photoRequest.put("api_key", userSession.getApiKey());
            photoRequest.put("photo", savedPhoto);

            JSONObject apiReturn = TorlelinApi.up_photos(photoRequest.toString());

            if (apiReturn != null) {
                if (apiReturn.isNull("error")) {
                    photosStorage.deletePhoto(photo);
                    status = 1;
                } else {
                    status = 0;
                    errorMessage = apiReturn.getString("error");
                }
            }
            photo = apiReturn != null && apiReturn.isNull("error") ? photosStorage.getNextPhoto() : null;
        }

    }

    //Called after the work has done.
    @Override
    protected void onPostExecute(Void result) {

        //Close the dialog screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }

        //Send message back to the subscriber
        ServerResponseEventSource responseEvent = new ServerResponseEventSource();
        responseEvent.fireEvent("up_pivots", status, null, errorMessage);
    }

}
