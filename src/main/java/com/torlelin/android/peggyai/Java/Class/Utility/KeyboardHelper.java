/*
 * Holds no state; each method works through the given view or activity and the system input method
 * service.
 */
package com.torlelin.android.peggyai.Java.Class.Utility;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Shows and hides the soft keyboard, and turns its return key into a Send action.
 */
public class KeyboardHelper {

    public void setOnReturnListener(EditText editText, TextView.OnEditorActionListener listener) {
        // The Send action is set first, so the listener receives IME_ACTION_SEND as its action id
        // when return is pressed.
        editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        editText.setOnEditorActionListener(listener);
    }

    public void showKeyboard(EditText editText, Activity activity) {
        // Focus comes first because the input method shows only for the focused view.
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        // With no focused view there is no window token to hide from, so nothing happens.
        if (focused != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
