package com.torlelin.android.peggyai.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, Robolectric: starts the API stand-in, launches the manifest's
 * launcher activity as a device's launcher would and prints what its screen shows. Run it with the README's start
 * command; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ApiServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        StringBuilder screen = new StringBuilder("Screen " + launcher.getSimpleName() + ", title \"" + activity.getTitle() + "\"\n");
        describe(activity.findViewById(android.R.id.content), screen);
        System.out.print(screen);
    }

    /** One line per text, field and button on the screen, in layout order. */
    static void describe(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            screen.append("  [").append(((EditText) view).getHint()).append(": ").append(((EditText) view).getText()).append("]\n");
        } else if (view instanceof TextView) {
            String kind = view.isClickable() ? "button" : "text";
            screen.append("  ").append(kind).append(" \"").append(((TextView) view).getText()).append("\"\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
