/*
 * Runs the login screen: on creation it requests location and camera permissions and builds the
 * form, prefilling the email from the saved session. A login attempt starts from the button or
 * from Enter in the password field, and it needs both fields filled and a current location. With a
 * network connection it sends the credentials and coordinates through BackGroundTask.Login and
 * handles the answer in ResponseReceived; otherwise it compares them with the last credentials
 * saved in Session. Either success opens SelectWorkflowActivity and closes this screen, and the
 * location manager used by attempts lives from onStart to onStop.
 */
package com.torlelin.android.peggyai.Java.Android.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.torlelin.android.peggyai.Java.Android.Helpers.PermissionsHelper;
import com.torlelin.android.peggyai.Java.Android.Task.BackGroundTask;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseListener;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseReceivedEvent;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.User.Session;
import com.torlelin.android.peggyai.Java.Class.Utility.GoogleLocationManager;
import com.torlelin.android.peggyai.Java.Class.Utility.NetworkHelper;
import com.torlelin.android.peggyai.Java.Class.View.Dialogs;
import com.torlelin.android.peggyai.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements ServerResponseListener {

    /**
     * Both field references are public, stay null until initEditTexts runs, and are read again by
     * saveUserCredentials after a successful server login.
     */
    public TextInputEditText EMAIL_EDIT_TEXT = null;
    public TextInputEditText PASSWORD_EDIT_TEXT = null;
    /**
     * A new instance is created in every onStart and disconnected in onStop; attemptLogin and the
     * location permission result both depend on it being set.
     */
    private GoogleLocationManager googleLocationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permissions are requested before the layout is set; their results arrive later through
        // onRequestPermissionsResult, not here.
        checkPermissions();
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Creating the manager here rather than in onCreate gives a fresh instance after each
        // onStop disconnect.
        googleLocationManager = new GoogleLocationManager(this);
    }

    @Override
    public void ResponseReceived(ServerResponseReceivedEvent sres) {

        // Only events for the "login" process are handled; any other process name is ignored.
        String process = sres.getProcess();

        if (process.equals("login")) {

            int status = sres.getStatus();

            // Status -1 means the server could not be reached, 0 means it answered with a
            // rejection message, 1 means success; any other value does nothing.
            if (status == -1) {
                Toast.makeText(this, "Server connection failed.", Toast.LENGTH_LONG).show();
            } else if (status == 0) {
                Toast.makeText(this, sres.getMessage(), Toast.LENGTH_LONG).show();
            } else if (status == 1) {
                // Saves whatever is in the fields at this moment, which is what tryOfflineLogin
                // later compares against when there is no connection.
                saveUserCredentials();
                Intent intent = new Intent(this, SelectWorkflowActivity.class);
                this.startActivity(intent);
                // Finishing removes the login screen from the back stack, so Back from the
                // workflow screen does not return here.
                this.finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from onCreate and again after each granted request, so a permission that is still
     * missing gets requested again; a denied one ends at a dialog that closes the activity.
     */
    public void checkPermissions() {

        /**
         * Check for and request GPS location permission.
         */
        if (!PermissionsHelper.checkFineLocation(this)) {
            PermissionsHelper.requestFineLocation(this);
        }

        /**
         * Check for and request camera permission.
         */
        if (!PermissionsHelper.checkCamera(this)) {
            PermissionsHelper.requestCamera(this);
        }
    }

    public void initViews() {

        // The layout must be set before initEditTexts and initBuildVersionTextView, because their
        // findViewById calls search this content view.
        this.setContentView(R.layout.login_activity);
        initEditTexts();
        initBuildVersionTextView();
    }

    public void initEditTexts() {

        EMAIL_EDIT_TEXT = (TextInputEditText) findViewById(R.id.INPUT_EMAIL);
        PASSWORD_EDIT_TEXT = (TextInputEditText) findViewById(R.id.INPUT_PIN);

        setPasswordKeyListener();

        Session session = new Session(this);
        String lastUser = session.getLastUser();

        // When a previous login was saved, the email is prefilled and focus plus an always-visible
        // keyboard go to the password field, so only the password needs typing.
        if (lastUser != null) {
            EMAIL_EDIT_TEXT.setText(lastUser);
            PASSWORD_EDIT_TEXT.requestFocus();
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    public void initBuildVersionTextView() {
        TextView buildVersionTextView = (TextView) findViewById(R.id.TEXT_VIEW_BUILD_VERSION);
        // The build label is a literal in code, not read from the installed package.
        buildVersionTextView.setText("1.2.15");
    }

    /**
     * Has the public void (View) form that an onClick attribute needs, and runs the same
     * attemptLogin path as Enter in the password field.
     */
    public void loginButtonClicked(View v) {
        attemptLogin();
    }

    public void forgotPasswordButtonClicked(View v) {
        // The page opens in whichever app handles ACTION_VIEW for that address, usually a browser.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/recover"));
        startActivity(browserIntent);
    }

    /*****************************************************************************************
     * PRIVATE METHODS
     *****************************************************************************************/

    private void setPasswordKeyListener() {

        PASSWORD_EDIT_TEXT.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Enter triggers, so one press (down then up) logs in once;
                // returning true consumes it, while other keys return false and keep normal
                // editing.
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
    }

    private String getEmailText() {
        // Empty text becomes null so inputFieldsPresent only needs a null check; whitespace such
        // as " " counts as entered.
        return (EMAIL_EDIT_TEXT.getText() != null) && !EMAIL_EDIT_TEXT.getText().toString().equals("") ? EMAIL_EDIT_TEXT.getText().toString() : null;
    }

    private String getPasswordText() {
        return (PASSWORD_EDIT_TEXT.getText() != null) && !PASSWORD_EDIT_TEXT.getText().toString().equals("") ? PASSWORD_EDIT_TEXT.getText().toString() : null;
    }

    /**
     * Returns false whenever a field is missing; with both empty only the email toast shows,
     * because email is checked first.
     */
    private boolean inputFieldsPresent(String email, String password) {

        if ((email != null) && (password != null)) {
            return true;
        } else {
            if (email == null) {
                Toast.makeText(getApplicationContext(), "Please enter email address.", Toast.LENGTH_LONG).show();
            } else if (password == null) {
                Toast.makeText(getApplicationContext(), "Please enter password.", Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    /**
     * Stores the last user and password that initEditTexts and tryOfflineLogin read back from
     * Session.
     */
    private void saveUserCredentials() {
        Session session = new Session(this);
        session.setLastUser(EMAIL_EDIT_TEXT.getText().toString());
        session.setLastUserPassword(PASSWORD_EDIT_TEXT.getText().toString());
    }

    /**
     * The offline check succeeds only when both stored values exist and equal the typed ones
     * exactly, case included: stored "a@b" against typed "A@b" fails. Missing stored values and a
     * mismatch show the same message.
     */
    private void tryOfflineLogin(String email, String password) {

        Session session = new Session(this);

        String lastUser = session.getLastUser();
        String lastUserPassword = session.getLastUserPassword();

        if ((lastUser == null) || (lastUserPassword == null)) {
            Dialogs.showMessage(this, "Error check credentials");
        } else if (lastUser.equals(email) && lastUserPassword.equals(password)) {
            Intent intent = new Intent(this, SelectWorkflowActivity.class);
            this.startActivity(intent);
            this.finish();
        } else {
            Dialogs.showMessage(this, "Error check credentials");
        }
    }

    /**
     * Checks run in order: both fields present, then a known location, then a connection choosing
     * the server login or the offline comparison.
     */
    private void attemptLogin() {
        String email = getEmailText();
        String password = getPasswordText();

        if (this.inputFieldsPresent(email, password)) {

            // Without a location neither the server login nor the offline login is attempted.
            if (googleLocationManager.getGoogleLocation() != null) {

                if (NetworkHelper.hasConnection(this)) {

                    JSONObject sreq = new JSONObject();
                    try {
                        sreq.put("email", email);
                        sreq.put("password", password);
                        sreq.put("gps_x", googleLocationManager.getLatitude());
                        sreq.put("gps_y", googleLocationManager.getLongitude());
                    } catch (JSONException je) {
                        // A failed put is only logged; the request is still sent with the fields
                        // added before the failure.
                        PeggyAILog.debug("login()", je);
                    }

                    // Passing this as the listener makes the server answer arrive asynchronously
                    // in ResponseReceived.
                    BackGroundTask.Login(this, sreq.toString(), this);
                } else {
                    tryOfflineLogin(email, password);
                }

            } else {
                // The manager is only asked to connect when location services are on; the dialog
                // is told which case applies.
                boolean locationServicesEnabled = GoogleLocationManager.locationServicesEnabled(this);
                if (locationServicesEnabled) {
                    googleLocationManager.connect();
                }
                Dialogs.showLocationUnavailableDialog(this, locationServicesEnabled);
            }
        }
    }

    /*****************************************************************************************
     * PERMISSIONS
     *****************************************************************************************/

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each case inspects only grantResults[0]; an empty array, as for an interrupted request,
        // matches neither branch and nothing happens.
        switch (requestCode) {
            // Camera permission request
            case PermissionsHelper.REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Rerunning the check requests any permission that is still missing.
                    checkPermissions();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Camera Permissions Required");
                    builder.setMessage("Please grant required camera permissions to continue.");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Pressing Ok closes the login screen, so denying either permission
                            // ends the activity.
                            LoginActivity.this.finish();
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                break;
            }
            // Fine location permission request
            case PermissionsHelper.REQUEST_FINE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Connecting at once lets a location become available before the user attempts
                    // to log in.
                    googleLocationManager.connect();
                    checkPermissions();
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Location Permissions Required");
                    builder.setMessage("GeoWea is a location based application. Please grant required location permissions to continue.");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            LoginActivity.this.finish();
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
                break;
            }
        }
    }

    /*****************************************************************************************
     * STATE
     *****************************************************************************************/

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Disconnects before the superclass call, pairing with the instance created in onStart.
        googleLocationManager.disconnect();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
