/*
 * Shows a text entry screen for the current workflow action and turns what the user types into an
 * Act. start fills the layout, sets the keyboard type from the action command, shows the prompt
 * and wires the continue button; both that button and the keyboard's send key lead to submitInput.
 * submitInput picks a branch by calling the static branch_<name> method declared in this class for
 * each branch in array order. Only when one returns true does it hide the keyboard and hand the
 * branch to the activity to move on.
 */
package com.torlelin.android.peggyai.Java.Class.Element;

import android.support.design.widget.TextInputEditText;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.Act;
import com.torlelin.android.peggyai.Java.Class.Structure.ActionCommand;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;
import com.torlelin.android.peggyai.Java.Class.Utility.KeyboardHelper;
import com.torlelin.android.peggyai.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputAction {
	
	/**
	 * setContent must run first, since every later step looks up views in the newly set input
	 * layout.
	 */
	public static void start() {
		ActionActivity.setContent(R.layout.input);
		InputAction.initEditText();
		InputAction.setPromptTextView();
		InputAction.initContinueButton();
	}

	private static void initEditText() {
		// Edit text
		TextInputEditText editText = ((TextInputEditText) ActionActivity.activity.findViewById(R.id.EDIT_TEXT_INPUT));
		// Determine input edit text type
		ActionCommand actionCommand = ActionCommand.get(ActionActivity.activity.getWorkflowSession().action.getCommand());
		// Set editText type
		switch (actionCommand) {
			// Text entry allows up to 20 lines with word capitalisation; the two numeric commands
			// get a one-line field through resizeEditText, and any other command keeps the
			// layout's own input settings.
			case COLLECT_TEXT:
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		        editText.setSingleLine(false);
		        editText.setMaxLines(20);
				break;
			case COLLECT_INT:
				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		        InputAction.resizeEditText(editText);
				break;
			case COLLECT_DECIMAL:
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
		        InputAction.resizeEditText(editText);
				break;
		}
		// Init software keyboard
		InputAction.initSoftKeyboard(editText);
	}

	/**
	 * The listener consumes only the send action by returning true; other editor actions return
	 * false so their default handling still runs.
	 */
	private static void initSoftKeyboard(final TextInputEditText editText){
		// Create a new keyboard helper
		KeyboardHelper keyboardHelper = new KeyboardHelper();
		// Register on return listener
		keyboardHelper.setOnReturnListener(editText, new EditText.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if(actionId == EditorInfo.IME_ACTION_SEND)
		        {
		            // User has finished input
		        	InputAction.submitInput();
		            return true;
		        }
		        return false;
		    }
		});
		// Show keyboard
		keyboardHelper.showKeyboard(editText, ActionActivity.activity);
	}

	public static void setPromptTextView() {
		// Without a prompt on the action, the prompt view keeps whatever text the layout gives it.
		if (ActionActivity.activity.getWorkflowSession().action.isSet("prompt")) {
			TextView textView = ((TextView) ActionActivity.activity.findViewById(R.id.TEXT_VIEW_PROMPT));
			textView.setText(ActionActivity.activity.getWorkflowSession().action.getPrompt());
		}
	}

	public static void resizeEditText(TextInputEditText editText) {
		editText.setSingleLine(true);
		editText.setMaxLines(1);
		ViewGroup.LayoutParams params = editText.getLayoutParams();
		// Layout height is in pixels, so the field's physical size varies with screen density.
		params.height = 150;
		editText.setLayoutParams(params);
	}

	public static void initContinueButton(){
		((Button)ActionActivity.activity.findViewById(R.id.BUTTON_CONTINUE)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				InputAction.submitInput();
			}
		});
	}

	private static void submitInput(){
		Branch selectedBranch = InputAction.runBranches(ActionActivity.activity.getWorkflowSession().action.getJsonBranches());
		// With no matching branch nothing happens: the keyboard stays up and the user remains on
		// this screen.
		if (selectedBranch != null) {
			// Hide keyboard
			KeyboardHelper keyboardHelper = new KeyboardHelper();
			keyboardHelper.hideKeyboard(ActionActivity.activity);
			// Finish action and execute next action
			InputAction.finishAction(selectedBranch);
		}
	}

	/**
	 * This returns null when nothing matches, so the caller can stay on the current screen.
	 */
	public static Branch runBranches(JSONArray jsonBranches){
		// Get current branch
		Branch branch;
		// Boolean for branch check
		Boolean result;
		// Iterate through json branches
		for(int itr = 0; itr < jsonBranches.length(); itr ++){
			// Create new branch
			try {
				branch = new Branch(jsonBranches.getJSONObject(itr));
			} catch (JSONException e) {
				PeggyAILog.debug("run()", e);
				// A branch that can't be parsed ends the search, so later branches are never
				// tried.
				break;
			}
			Method method = null;
			// Load the method to check on
			try {
				String branchName = branch.getName();
				// getDeclaredMethod looks only at this class, so "default" is the only name that
				// resolves; a branch named "skip" throws NoSuchMethodException and is passed over.
				method = InputAction.class.getDeclaredMethod("branch_" + branchName, Branch.class);
				method.setAccessible(true);
			} catch (NoSuchMethodException e) {
				// No such method found, so the branch has no check and is skipped
				PeggyAILog.debug("run()", e);
				continue;
			}
			// Invoke branch check and return the branch if true
			try {
				result = (boolean) method.invoke(null, (branch));
				if(result){
					return branch;
				}
			} catch (IllegalAccessException e) {
				PeggyAILog.debug("invoke(result, branch)", e);
				break;
			} catch (InvocationTargetException e) {
				// An exception thrown inside a check is logged and the loop moves on to the next
				// branch, while an access failure stops the search.
				PeggyAILog.debug("invoke(result, branch)", e);
			}
		}
		// None of the branch checks returned true
		return null;
	}

	/**
	 * Always matches: it records the typed text under "input" in a new Act, appends it to the
	 * session's acts and returns true, so the first branch named "default" is chosen.
	 */
	public static boolean branch_default(Branch branch){
		Act act = new Act(ActionActivity.activity);
		JSONObject inputJSON = new JSONObject();
		try {
			inputJSON.put("input", getInput());
			act.addJsonObject("input", inputJSON);
		} catch (JSONException e) {
			PeggyAILog.debug("branch_default(Branch branch)", e);
		}
		// Add action to array list
		ActionActivity.activity.getWorkflowSession().acts.add(act);
		return true;
	}
	
	/**
	 * A blank field gives null rather than "", so branch_default receives null for empty input.
	 */
	public static String getInput(){
		Editable editable = ((EditText)ActionActivity.activity.findViewById(R.id.EDIT_TEXT_INPUT)).getText();
		if(editable != null){
			String input = editable.toString();
			if(input != null && !input.equals("")){
				return input;
			}
			else return null;
		}
		return null;
	}
	
	private static void finishAction(Branch selectedBranch){
		// Execute the next action
		ActionActivity.activity.proceedToNextStep(selectedBranch);
	}
	
	
}
