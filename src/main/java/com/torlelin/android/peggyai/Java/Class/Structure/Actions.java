/*
 * Dispatches a workflow element type code to the code that runs that step, and tests whether the
 * session's current action is the workflow's primary element. start switches on the codes declared
 * in Element. For every type except FILTER it first stamps the engine's act time when save_time is
 * set, then starts the step. Only the GPS, UPLOAD, WORKFLOW, TAGS and SHIFT steps receive the
 * WorkflowEngine. VIDEO is the one case that adds a fragment itself instead of calling a start
 * method, and isMain reads both sides of its comparison from the engine's current WorkflowSession.
 */
package com.torlelin.android.peggyai.Java.Class.Structure;

import android.support.v4.app.FragmentTransaction;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Element.Activity.SelectAssetActionActivity;
import com.torlelin.android.peggyai.Java.Class.Element.Activity.SelectGeoWorkActionActivity;
import com.torlelin.android.peggyai.Java.Class.Element.Activity.SelectLocationActionActivity;
import com.torlelin.android.peggyai.Java.Class.Element.Activity.SelectServiceActionActivity;
import com.torlelin.android.peggyai.Java.Class.Element.Camera;
import com.torlelin.android.peggyai.Java.Class.Element.ChoiceAction;
import com.torlelin.android.peggyai.Java.Class.Element.FilterAction;
import com.torlelin.android.peggyai.Java.Class.Element.GPSAction;
import com.torlelin.android.peggyai.Java.Class.Element.InputAction;
import com.torlelin.android.peggyai.Java.Class.Element.ScanBarcodeAction;
import com.torlelin.android.peggyai.Java.Class.Element.ServerCommand;
import com.torlelin.android.peggyai.Java.Class.Element.ShiftAction;
import com.torlelin.android.peggyai.Java.Class.Element.SignatureAction;
import com.torlelin.android.peggyai.Java.Class.Element.TagAction;
import com.torlelin.android.peggyai.Java.Class.Element.UploadAction;
import com.torlelin.android.peggyai.Java.Class.Element.Utility.WorkflowAction;
import com.torlelin.android.peggyai.Java.Class.Element.VideoAction;
import com.torlelin.android.peggyai.Java.Class.Structure.Utility.Helper.DateHelper;
import com.torlelin.android.peggyai.R;

public class Actions {

    /**
     * save_time decides whether the start time is recorded before the step begins. An elementID
     * that matches no case falls through the switch, so nothing runs and no time is recorded.
     */
    public static void start(int elementID, boolean save_time, WorkflowEngine workflowEngine) {


        switch (elementID) {
            case Element.SERVER_COMMAND:
                if (save_time) {
                    // The time is stamped before the step starts, so it marks when the step was
                    // launched, not when it finished; every stamping case below follows this same
                    // order.
                    workflowEngine.setActTime(DateHelper.getDateTime());
                }
                ServerCommand.run();
                break;

            case Element.SELECT_LOCATION:
                if (save_time) {
                    workflowEngine.setActTime(DateHelper.getDateTime());
                }
                SelectLocationActionActivity.start();
                break;

            case Element.CHOICE:
                if (save_time) {
                    workflowEngine.setActTime(DateHelper.getDateTime());
                }
                ChoiceAction.start();
                break;

            case Element.INPUT:
                if (save_time) {
                    workflowEngine.setActTime(DateHelper.getDateTime());
                }
                InputAction.start();
                break;

            case Element.GPS:
                if (save_time) {
                    workflowEngine.setActTime(DateHelper.getDateTime());
                }
                GPSAction.start(workflowEngine);
                break;

            case Element.PHOTO:
                if (save_time) {
                    workflowEngine.setActTime(DateHelper.getDateTime());
                }
                Camera.start();
                break;

            case Element.UPLOAD:
                if (save_time) {
                    workflowEngine.setActTime(DateHelper.getDateTime());
                }
                UploadAction.start(workflowEngine);
                break;

            case Element.WORKFLOW:
                if (save_time) {
                    workflowEngine.setActTime(DateHelper.getDateTime());
                }
                WorkflowAction.start(workflowEngine);
                break;

            case Element.SCAN_BARCODE:
                if (save_time) {
                    workflowEngine.setActTime(DateHelper.getDateTime());
                }
                ScanBarcodeAction.start();
                break;

            case Element.VIDEO:
                if (save_time) {
                    workflowEngine.setActTime(DateHelper.getDateTime());
                }
                // Reads the static ActionActivity.activity, so that activity must already be set
                // when a video step runs. The fragment is added into R.id.MAIN_CONTENT rather than
                // replacing what is already there.
                FragmentTransaction transaction = ActionActivity.activity.getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.MAIN_CONTENT, new VideoAction());
                transaction.commit();
                break;

            case Element.SIGNATURE:
                if (save_time) {
                    workflowEngine.setActTime(DateHelper.getDateTime());
                }
                SignatureAction.start();
                break;

            case Element.TAGS:
                if (save_time) {
                    workflowEngine.setActTime(DateHelper.getDateTime());
                }
                TagAction.start(workflowEngine);
                break;

            case Element.SHIFT:
                if (save_time) {
                    workflowEngine.setActTime(DateHelper.getDateTime());
                }

                ShiftAction.start(workflowEngine);
                break;

            case Element.SELECT_GEO_WORK:
                if (save_time) {
                    workflowEngine.setActTime(DateHelper.getDateTime());
                }
                SelectGeoWorkActionActivity.start();
                break;

            case Element.SELECT_ASSET:
                if (save_time) {
                    workflowEngine.setActTime(DateHelper.getDateTime());
                }
                SelectAssetActionActivity.start();
                break;

            case Element.SELECT_SERVICE:
                if (save_time) {
                    workflowEngine.setActTime(DateHelper.getDateTime());
                }

                SelectServiceActionActivity.start();
                break;

            // FILTER is the only case that never sets the act time, whatever save_time says.
            case Element.FILTER:
                FilterAction.start();
                break;

        }

    }

    /**
     * True when the current action's element equals the workflow's primary element.
     * getPrimaryElement falls back to -1 when primary_element is missing, and that -1 still takes
     * part in the comparison.
     */
    public static boolean isMain(WorkflowEngine workflowEngine) {
        if(workflowEngine.getWorkflowSession().action.getElement() == workflowEngine.getWorkflowSession().workflow.getPrimaryElement()) {
            return true;
        }
        return false;
    }

}
