package com.torlelin.android.peggyai.Java.Class.Element;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Structure.ActionCommand;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;
import com.torlelin.android.peggyai.Java.Class.Structure.Utility.Helper.ActionActivityHelper;
import com.torlelin.android.peggyai.Java.Class.Structure.Utility.Helper.BranchHelper;
import com.torlelin.android.peggyai.R;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * The detector callback sets static state and then hands off to the UI thread to finish.
 */
public class ScanBarcodeAction {

	// Selected branch
	static Branch selectedBranch;
	// Barcode object
	static Barcode barcode;
	// Camera preview
	static SurfaceView cameraPreview;
	
	public static void start() {
		ActionActivity.setContent(R.layout.scan_barcode_action);
		setPrompt();
		// Find camera preview
		cameraPreview = (SurfaceView) ActionActivity.activity.findViewById(R.id.SURFACE_VIEW_SCAN);
		// Create camera source
		createCameraSource();
		ActionActivity.activity.findViewById(R.id.BUTTON_SKIP).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonSkipClicked(v);
			}
		});
	}

	private static void setPrompt(){
		// Unlike InputAction, this tests getPrompt() for null instead of isSet("prompt").
		if(ActionActivity.activity.getWorkflowSession().action.getPrompt() != null){
			// Find view text view
			TextView promptTextView = (TextView) ActionActivity.activity.findViewById(R.id.text_view_prompt);
			// Update TextView
			promptTextView.setText(ActionActivity.activity.getWorkflowSession().action.getPrompt());
		}
	}
	
	private static void createCameraSource(){
		// Barcode detector
        final BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(ActionActivity.activity).build();
        final CameraSource cameraSource = new CameraSource.Builder(ActionActivity.activity, barcodeDetector)
                .setAutoFocusEnabled(true)
                .setRequestedPreviewSize(1600, 1024)
                .build();
        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Without the camera permission the preview stays blank and no detections arrive.
                if (ActivityCompat.checkSelfPermission(ActionActivity.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Camera permission not granted
                    return;
                }
                try {
                    // Preview starts only once the surface exists, and stops when the surface is
                    // destroyed.
                    cameraSource.start(cameraPreview.getHolder());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                cameraSource.stop();
            }
        });

        // Only the first frame with a barcode finishes the action; frames that arrive before the
        // UI thread releases the detector are dropped.
        final AtomicBoolean detected = new AtomicBoolean();
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Only the first detected barcode is used, and the branch is chosen on the
                // detector thread.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() > 0 && detected.compareAndSet(false, true)) {
                    barcode = barcodes.valueAt(0);
                    // Select branch based on conditions (run)
					selectedBranch = ScanBarcodeAction.run();
					// Update UI
                    ActionActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stop barcodeDetector
                            barcodeDetector.release();
                            ScanBarcodeAction.finishAction(selectedBranch);
                        }
                    });
                }
            }
        });
	}

	private static Branch run(){
		// Determine the action command type
		ActionCommand command = ActionCommand.get(ActionActivity.activity.getWorkflowSession().action.getCommand());
		// Select branch based on type of action command
		switch (command) {
			case COLLECT:
				// Determine default branch
				Branch defaultBranch = BranchHelper.getBranch(ActionActivity.activity.getWorkflowSession().action.getJsonBranches(), "default");
				// Invoke default branch handler
				ScanBarcodeAction.branch_default(defaultBranch);
				return defaultBranch;
			case QUALIFY:
				// The default branch is excluded, so with no match null is returned.
				return ScanBarcodeAction.runBranches();
		}
		return null;
	}
	
	protected static Branch runBranches() {
		// Get array of branches
		Branch branches[] = ActionActivity.activity.getWorkflowSession().action.getBranchesNoDefault();
		// Iterate through branches
		for (Branch branch : branches) {
			// selectedBranch is reused as the loop variable, so it ends up holding the last branch
			// that was tried.
			selectedBranch = branch;
			// Get branch name (used to decide run method)
			String branchName = selectedBranch.getName();
			// Construct method to run
			Method method = ActionActivityHelper.createMethod(ScanBarcodeAction.class, "branch_" + branchName, Branch.class);
			// Boolean for branch check
			Boolean result;
			// Invoke branch check
			try {
				// A branch without a method is not a match
				result = method != null && (boolean) method.invoke(null, (selectedBranch));
				if (result) {
					return selectedBranch;
				}
			} catch (IllegalAccessException e) {
				PeggyAILog.debug("invoke(result, ActionActivity.activity, branch)", e);
				break;
			} catch (InvocationTargetException e) {
				PeggyAILog.debug("invoke(result, ActionActivity.activity, branch)", e);
				break;
			}
		}
		return null;
	}
	
	private static void finishAction(Branch branch) {
		// Route to selected branch
		ActionActivity.activity.proceedToNextStep(branch);
	}
	
	private static void branch_default(Branch branch){
		// Nothing to record for the default branch
	}
	
	/**
	 * Compares the scanned displayValue with the pivot's barcode id; a missing id always counts as
	 * bad.
	 */
	private static boolean branch_good(Branch branch){
		String barcodeID = ScanBarcodeAction.getBarcodeID();
		if(barcode.displayValue.equals(barcodeID))return true;
		return false;
	}
	
	private static boolean branch_bad(Branch branch){
		String barcodeID = ScanBarcodeAction.getBarcodeID();
		if(!barcode.displayValue.equals(barcodeID))return true;
		return false;
	}
	
	private static void buttonSkipClicked(View v) {
		// Select skip branch
		Branch skipBranch = ActionActivity.activity.getWorkflowSession().action.getBranch("skip");
		// Execute the next action
		ScanBarcodeAction.finishAction(skipBranch);
	}
	
	/**
	 * Returns null when the pivot has no "barcode" object or that object has no "id".
	 */
	private static String getBarcodeID(){
		JSONObject barcodeJSON = ActionActivity.activity.getWorkflowSession().pivot.getJsonObject("barcode");
		if (barcodeJSON != null) {
			try {
				return barcodeJSON.getString("id");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
