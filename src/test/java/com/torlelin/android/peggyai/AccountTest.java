/*
 * Drives the sign-up and login screens under Robolectric through the Host helpers, then checks the
 * dialogs, toasts, started activities and what login left in the SESSION_DATA preferences. The
 * expected user id, broker and topics are the values these tests rely on for the EMAIL account.
 */
package com.torlelin.android.peggyai;

import static com.torlelin.android.peggyai.Host.EMAIL;
import static com.torlelin.android.peggyai.Host.PASSWORD;
import static com.torlelin.android.peggyai.Host.click;
import static com.torlelin.android.peggyai.Host.dialogText;
import static com.torlelin.android.peggyai.Host.nextStarted;
import static com.torlelin.android.peggyai.Host.press;
import static com.torlelin.android.peggyai.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.torlelin.android.peggyai.Java.Android.Activity.LoginActivity;
import com.torlelin.android.peggyai.Java.Android.Activity.SelectWorkflowActivity;
import com.torlelin.android.peggyai.Java.Android.Activity.SignUpActivity;
import com.torlelin.android.peggyai.Java.Class.User.Session;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /**
     * Fills every sign-up field, including the password confirmation and the account code, and
     * presses Sign up, leaving the caller to check the outcome.
     */
    private SignUpActivity fillSignUp(String email, String password, String again, String account) {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.EDIT_TEXT_FIRST_NAME, "Bo");
        type(signUp, R.id.EDIT_TEXT_LAST_NAME, "Stone");
        type(signUp, R.id.EDIT_TEXT_EMAIL, email);
        type(signUp, R.id.EDIT_TEXT_PASSWORD, password);
        type(signUp, R.id.EDIT_TEXT_VERIFY_PASSWORD, again);
        type(signUp, R.id.EDIT_TEXT_ACCOUNT, account);
        click(signUp, "Sign up");
        return signUp;
    }

    private LoginActivity logIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.INPUT_EMAIL, email);
        type(login, R.id.INPUT_PIN, password);
        click(login, "Log in");
        return login;
    }

    @Test
    public void signUpCreatesTheAccountAndGoesToLogin() {
        SignUpActivity signUp = fillSignUp("bo@field.test", "valve-7", "valve-7", "NORTH-01");
        assertEquals(": Welcome Bo Stone, your account is ready. Please log in.", dialogText());
        // Confirming the welcome dialog opens login and closes sign-up.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), nextStarted(signUp));
        assertTrue(signUp.isFinishing());

        // Logging in with the new account shows that the server accepted it, and the stored user
        // carries the name given at sign-up.
        logIn("bo@field.test", "valve-7");
        assertEquals("Bo Stone", new Session(signUp).getUser().getName());
    }

    @Test
    public void signUpChecksItsFieldsAndShowsTheServersRefusal() {
        // An empty email and mismatched passwords are reported by toast, while a taken email and
        // an unknown account code are reported in a dialog.
        fillSignUp("", "a", "a", "NORTH-01");
        assertEquals("Please enter email address.", ShadowToast.getTextOfLatestToast());
        fillSignUp("bo@field.test", "valve-7", "valve-8", "NORTH-01");
        assertEquals("Passwords do not match. Please check that passwords match and try again.", ShadowToast.getTextOfLatestToast());

        fillSignUp(EMAIL, "valve-7", "valve-7", "NORTH-01");
        assertEquals("Error Creating User: A user with this email already exists.", dialogText());
        fillSignUp("bo@field.test", "valve-7", "valve-7", "SOUTH-99");
        assertEquals("Error Creating User: Unknown account code.", dialogText());
    }

    @Test
    public void loginStoresTheSessionAndOpensTheWorkflows() throws Exception {
        LoginActivity login = logIn(EMAIL, PASSWORD);

        Session session = new Session(login);
        assertEquals("user-ann", session.getUser().getId());
        assertEquals(EMAIL, session.getLastUser());
        // The broker and topic lists are read from the raw preferences rather than through
        // Session, which checks the keys that the background job reads.
        SharedPreferences stored = login.getSharedPreferences("SESSION_DATA", 0);
        assertEquals("tcp://localhost:1883", stored.getString("broker", null));
        assertEquals("user/user-ann", new JSONArray(stored.getString("user_topics", null)).getJSONObject(0).getString("topic"));
        assertEquals("alert/north", new JSONArray(stored.getString("persistent_topics", null)).getJSONObject(0).getString("topic"));
        assertEquals(SelectWorkflowActivity.class.getName(), nextStarted(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        // A refused login stores no API key and starts no activity.
        LoginActivity login = logIn(EMAIL, "guess");
        assertEquals("Wrong email or password.", ShadowToast.getTextOfLatestToast());
        assertNull(new Session(login).getApiKey());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void offlineLoginTakesTheLastStoredCredentials() {
        // Offline, a login with no stored credentials fails; once the last user and password are
        // stored, only the matching password reaches the workflow list.
        Host.offline();
        logIn(EMAIL, PASSWORD);
        assertEquals(": Error check credentials", dialogText());

        new Session(Host.app()).setLastUser(EMAIL);
        new Session(Host.app()).setLastUserPassword(PASSWORD);
        assertNull(shadowOf(logIn(EMAIL, "guess")).getNextStartedActivity());
        assertEquals(SelectWorkflowActivity.class.getName(), nextStarted(logIn(EMAIL, PASSWORD)));
    }

    @Test
    public void forgotPasswordOpensTheRecoveryPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, "Forgot password?");
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://portal.example/recover", browser.getDataString());
    }

    @Test
    public void refusedPermissionsExplainAndClose() {
        // Both permissions are refused, so login asks for them, and the last request the test
        // checks is the camera one.
        shadowOf(Host.app()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CAMERA);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);

        // Request code 1002 is answered for the camera and 1001 for location; each refusal shows
        // its own dialog, and confirming the location dialog closes the screen.
        login.onRequestPermissionsResult(1002, new String[]{android.Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera Permissions Required: Please grant required camera permissions to continue.", dialogText());
        login.onRequestPermissionsResult(1001, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(dialogText().startsWith("Location Permissions Required: "));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
    }

    @Test
    public void noLocationFixShowsTheLocationDialog() {
        // Location is refused while the screen is built and granted only before the login, so the
        // test expects login to find no fix, show the dialog and store no API key.
        shadowOf(Host.app()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Host.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        type(login, R.id.INPUT_EMAIL, EMAIL);
        type(login, R.id.INPUT_PIN, PASSWORD);
        click(login, "Log in");
        assertEquals("Location Not Found: Unable to get a fix on your current location. Please try again.", dialogText());
        assertNull(new Session(login).getApiKey());
    }
}
