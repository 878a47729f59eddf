/*
 * Collects sign-up details, checks them locally, and sends them with the current coordinates
 * through BackGroundTask.SignUp. The server's answer returns through ResponseReceived under the
 * process "signup". On success, the "msg" text is shown in a dialog whose OK opens the login
 * screen and closes this one. Each field getter trims one text box. allFieldsValid and
 * getFieldError apply the same checks, one giving a yes or no and the other the message to show.
 */
package com.torlelin.android.peggyai.Java.Android.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.torlelin.android.peggyai.Java.Android.Task.BackGroundTask;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseListener;
import com.torlelin.android.peggyai.Java.Class.Event.ServerResponseReceivedEvent;
import com.torlelin.android.peggyai.Java.Class.Utility.GoogleLocationManager;
import com.torlelin.android.peggyai.Java.Class.View.Dialogs;
import com.torlelin.android.peggyai.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends Activity implements ServerResponseListener{
	
	/**
	 * The text boxes stay null until initInputViews runs after the layout is set.
	 */
	private EditText TEXT_BOX_FIRST_NAME;
	
	private EditText TEXT_BOX_LAST_NAME;
	
	private EditText TEXT_BOX_EMAIL;
	
	private EditText TEXT_BOX_PASSWORD;
	
	private EditText TEXT_BOX_RE_ENTER_PASSWORD;
	
	private EditText TEXT_BOX_ACCOUNT;

	private GoogleLocationManager googleLocationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Not connected here; signUpButtonClicked calls connect only after a tap finds no fix and
		// location services are enabled.
		googleLocationManager = new GoogleLocationManager(this);

		this.initUI();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sign_up, menu);
		return true;
	}
	
	public void ResponseReceived(ServerResponseReceivedEvent event){
		
		// -1 means the connection failed, 0 shows the server's error in a dialog, and 1 is
		// success.
		if(event.getProcess().equals("signup")){

			switch(event.getStatus()) {
				case -1:
					Toast.makeText(this, "Server connection failed.", Toast.LENGTH_LONG).show();
					break;
				case 0:

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Error Creating User");
					builder.setMessage(event.getMessage());

					builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.cancel();
						}
					});

					AlertDialog errorDialog = builder.create();
					errorDialog.show();

					break;
				case 1:
					Intent intent = new Intent(this, LoginActivity.class);

					// If the response has no "msg" string, the exception is printed, no dialog
					// appears and the user stays on this screen.
					JSONObject responseObject = event.getData();
					try {
						String message = responseObject.getString("msg");
						showSignUpSuccessDialog(message, intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}
		}
	}
	
	/**
	 * setContentView must run before initInputViews, because findViewById only finds views in the
	 * inflated layout.
	 */
	public void initUI(){
		setContentView(R.layout.activity_sign_up);
		
		initInputViews();
	}
	
	public void showSignUpSuccessDialog(String message, final Intent nextActivity){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		
		DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// Finishing after starting the login screen keeps Back from returning to the
				// filled-in form.
				startActivity(nextActivity);
				SignUpActivity.this.finish();
			}
		};
		
		builder.setPositiveButton("OK", dialogOnClickListener);
		
		AlertDialog signUpSuccessDialog = builder.create();
		signUpSuccessDialog.show();
	}
	
	public void initInputViews(){
		
		TEXT_BOX_FIRST_NAME = (EditText)findViewById(R.id.EDIT_TEXT_FIRST_NAME);
		TEXT_BOX_LAST_NAME = (EditText)findViewById(R.id.EDIT_TEXT_LAST_NAME);
		TEXT_BOX_EMAIL = (EditText)findViewById(R.id.EDIT_TEXT_EMAIL);
		TEXT_BOX_PASSWORD = (EditText)findViewById(R.id.EDIT_TEXT_PASSWORD);
		TEXT_BOX_RE_ENTER_PASSWORD = (EditText)findViewById(R.id.EDIT_TEXT_VERIFY_PASSWORD);
		TEXT_BOX_ACCOUNT = (EditText)findViewById(R.id.EDIT_TEXT_ACCOUNT);
	}
	
	/**
	 * With no location fix, the request is not sent. If services are enabled, connect is started
	 * so that a later tap may find a fix, and the dialog is shown in both cases.
	 */
	public void signUpButtonClicked(View view){
		
		if(allFieldsValid()){

			if(googleLocationManager.getGoogleLocation() != null) {

				BackGroundTask.SignUp(this, createJataString(), this);
			}
			else
			{
				boolean locationEnabled = GoogleLocationManager.locationServicesEnabled(this);
				if(locationEnabled) {
					googleLocationManager.connect();
				}
				Dialogs.showLocationUnavailableDialog(this, locationEnabled);
			}
		}
		else{

			String errorMessage = getFieldError();
			Toast toast = Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Values are trimmed, so a field holding only spaces counts as empty. The passwords must also
	 * match.
	 */
	public boolean allFieldsValid(){
		
		String firstName = getFirstName();
		String lastName = getLastName();
		String email = getEmail();
		String password = getPassword();
		String verifyPassword = getReEnterPassword();
		String account = getAccount();
		
		if(firstName.equals(""))
			return false;
		
		if(lastName.equals(""))
			return false;
		
		if(email.equals(""))
			return false;
		
		if(password.equals(""))
			return false;
		
		if(verifyPassword.equals(""))
			return false;
		
		if(account.equals(""))
			return false;
		
		if(passwordsMatch() == false){
			return false;
		}
		
		return true;
	}
	
	/**
	 * The checks come in a different order from allFieldsValid: account is checked before the
	 * re-entered password, so if both are blank the message asks for the account code. It returns
	 * "" only when every check passes.
	 */
	public String getFieldError(){
		if(getFirstName().equals(""))
			return "Please enter first name.";
		
		if(getLastName().equals(""))
			return "Please enter last name.";
		
		if(getEmail().equals(""))
			return "Please enter email address.";
		
		if(getPassword().equals(""))
			return "Please enter password.";
		
		if(getAccount().equals(""))
			return "Please enter account code.";
		
		if(getReEnterPassword().equals(""))
			return "Please re-enter password.";
		
		if(passwordsMatch() == false){
			
			return "Passwords do not match. Please check that passwords match and try again.";
		}
		
		return "";
	}
	
	/**
	 * trim removes leading and trailing whitespace, so " ann " becomes "ann".
	 */
	public String getTrimmedString(Editable textBoxString){
		return textBoxString.toString().trim();
	}
	
	/**
	 * A null Editable is treated as an empty field; the other getters follow the same rule.
	 */
	public String getFirstName(){
		
		Editable textBoxString = TEXT_BOX_FIRST_NAME.getText();
		
		if(textBoxString != null){
			return getTrimmedString(textBoxString);
		}
		else{
			return "";
		}
	}
	
	public String getLastName(){
		
		Editable textBoxString = TEXT_BOX_LAST_NAME.getText();
		
		if(textBoxString != null){
			return getTrimmedString(textBoxString);
		}
		else{
			return "";
		}
	}
	
	public String getEmail(){
		
		Editable textBoxString = TEXT_BOX_EMAIL.getText();
		
		if(textBoxString != null){
			return getTrimmedString(textBoxString);
		}
		else{
			return "";
		}
	}
	
	public String getPassword(){
		
		Editable textBoxString = TEXT_BOX_PASSWORD.getText();
		
		if(textBoxString != null){
			return getTrimmedString(textBoxString);
		}
		else{
			return "";
		}
	}
	
	public String getReEnterPassword(){
		
		Editable textBoxString = TEXT_BOX_RE_ENTER_PASSWORD.getText();
		
		if(textBoxString != null){
			return getTrimmedString(textBoxString);
		}
		else{
			return "";
		}
	}
	
	/**
	 * Both values are trimmed, so "abc " and "abc" match, and the trimmed password is the one
	 * sent.
	 */
	public boolean passwordsMatch(){
		
		String password = getPassword();
		String reEnterPassword = getReEnterPassword();
		
		if(password.equals(reEnterPassword))
			return true;
		else
			return false;
	}
	
	public String getAccount(){
		
		Editable textBoxString = TEXT_BOX_ACCOUNT.getText();
		
		if(textBoxString != null){
			return getTrimmedString(textBoxString);
		}
		else{
			return "";
		}
	}
	
	/**
	 * The name joins first and last with one space, so "Ada" and "Lee" give "Ada Lee". The method
	 * returns null if any put throws.
	 */
	public String createJataString(){
		
		JSONObject signupJson = new JSONObject();
		
		String userName = getFirstName() + " " + getLastName();
		
		try {
			signupJson.put("email", getEmail());
			signupJson.put("password", getPassword());
			signupJson.put("account_code", getAccount());
			signupJson.put("name", userName);
			signupJson.put("gps_x", googleLocationManager.getLatitude() );
			signupJson.put("gps_y", googleLocationManager.getLongitude());
		} catch (JSONException e) {
			Log.e("JsonError", "Error Creating Jata in SignupActivity");
			return null;
		}
		
		return signupJson.toString();
	}

	@Override public void onStop(){

		// Disconnects before super.onStop, because the manager is only needed while the screen is
		// visible.
		googleLocationManager.disconnect();

		super.onStop();
	}
}
