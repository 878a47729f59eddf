/*
 * Shows a signature pad screen; when the user saves, it stores the drawn signature as
 * Base64-encoded SVG in a new act and moves the workflow along the action's default branch. start
 * loads the layout and then wires up the pad, the clear and save buttons and the prompt text.
 * Everything after that runs from the save button's click. The pad is held in a static field so
 * both button listeners reach the same view.
 */
package com.torlelin.android.peggyai.Java.Class.Element;

import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.Act;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;
import com.torlelin.android.peggyai.Java.Class.Structure.Utility.Helper.DateHelper;
import com.torlelin.android.peggyai.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SignatureAction {

    private static SignaturePad signPad;

    public static void start() {
        // set interface
        ActionActivity.setContent(R.layout.activity_signature);

        // augment interface with functionality
        startTrackingSignature();
        initButtons();
        initPrompt();
    }

    private static void startTrackingSignature() {
        signPad = ActionActivity.activity.findViewById(R.id.signature_pad);
        // All three callbacks are empty, so starting, finishing or clearing a signature triggers
        // nothing beyond the pad itself.
        signPad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                //Event triggered when the pad is touched
            }

            @Override
            public void onSigned() {
                //Event triggered when the pad is signed
            }

            @Override
            public void onClear() {
                //Event triggered when the pad is cleared
            }
        });
    }

    private static void initPrompt() {
        String prompt = ActionActivity.activity.getWorkflowSession().action.getPrompt();
        TextView promptText =  ActionActivity.activity.findViewById(R.id.prompt_text);
        promptText.setText(prompt);
    }

    private static void initButtons() {
        Button clear = ActionActivity.activity.findViewById(R.id.button_clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signPad.clear();
            }
        });

        Button save = ActionActivity.activity.findViewById(R.id.button_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The SVG text is turned into bytes with the platform default charset and encoded
                // without line breaks. Nothing here checks that anything was drawn, and each tap
                // builds another act and advances again.
                String stringEncode = Base64.encodeToString(signPad.getSignatureSvg().getBytes(), Base64.NO_WRAP);

                branch_default(ActionActivity.activity.getWorkflowSession().action.getDefaultBranch(), stringEncode);
            }
        });
    }

    private static void branch_default(Branch branch, String signature) {
        buildAct(signature);
        finishAction(branch);
    }

    private static void buildAct(String signature) {
        Act act = new Act(ActionActivity.activity);
        JSONObject entry = new JSONObject();
        // The file is named from the pivot ID and a compact timestamp; for example, pivot 17 gives
        // "17.<timestamp>.svg".
        String signatureFileName = ActionActivity.activity.getWorkflowSession().pivot.getID() + "." + DateHelper.getDateNoSpacing() + ".svg";
        try {
            entry.put("file", signatureFileName);
            entry.put("data", signature);
            act.addJsonObject("signature", entry);
            ActionActivity.activity.getWorkflowSession().addAct(act);
        } catch (JSONException e) {
            // If the entry cannot be built, the act is not added, yet branch_default still calls
            // finishAction afterwards.
            PeggyAILog.debug("branch_default",null);
        }
    }

    private static void finishAction(Branch branch) {
        ActionActivity.activity.proceedToNextStep(branch);
    }
}
