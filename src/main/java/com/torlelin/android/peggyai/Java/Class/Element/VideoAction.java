/*
 * A fragment that plays a YouTube video for a workflow step, then records the video as an act and
 * moves the workflow on. onCreateView adds a player fragment and initializes it. On a fresh start
 * the player is kept in a static field, given a state listener, and startVideoAction either shows
 * the action's confirm dialog or loads and plays the "youtube" video id. When the video ends, the
 * default branch's own "confirm" is shown if it exists; otherwise proceed() adds an act with the
 * video id, moves on with selectedBranch and removes the fragment. All state is static, and
 * instance holds the fragment most recently created.
 */
package com.torlelin.android.peggyai.Java.Class.Element;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Log.PeggyAILog;
import com.torlelin.android.peggyai.Java.Class.Parser.GeoWeaConfirmParser;
import com.torlelin.android.peggyai.Java.Class.Structure.Act;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;
import com.torlelin.android.peggyai.Java.Class.View.Dialogs;
import com.torlelin.android.peggyai.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoAction extends Fragment {
	private static String DeveloperKey = "YOUR_YOUTUBE_API_KEY";
	private static String VIDEO_ID = "";
	private static Fragment instance;
	private static Branch selectedBranch;
	private static YouTubePlayer youTubePlayer;
	private static final int RECOVERY_DIALOG_REQUEST = 1;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stored so the static finish() can remove this fragment.
		instance = this;

		View view = inflater.inflate(R.layout.playerview_demo, container, false);

		// commit() runs later, so the player fragment is added into R.id.youtube_fragment after
		// this view has been returned.
		YouTubePlayerSupportFragment fragment = initYoutubeFragment();

		fragment.initialize(DeveloperKey, new YouTubePlayer.OnInitializedListener() {

			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored) {

				// A restored player skips all setup, so it gets no state listener and playback is
				// not started.
				if (!wasRestored) {

					YouTubePlayer.PlayerStateChangeListener playerStateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {

						@Override
						public void onLoading() {
						}

						@Override
						public void onLoaded(String videoId) {
						}

						@Override
						public void onAdStarted() {
						}

						@Override
						public void onVideoStarted() {
						}

						@Override
						public void onVideoEnded() {
							// Leaves fullscreen before a dialog is shown or the fragment is
							// removed.
							youTubePlayer.setFullscreen(false);
							selectedBranch = ActionActivity.activity.getWorkflowSession().action.getDefaultBranch();
							// This confirm is read from the default branch, while startVideoAction
							// reads the action's own confirm before playback.
							JSONObject confirmObject = selectedBranch.getJsonObject("confirm");

							if (confirmObject != null) {
								GeoWeaConfirmParser parser = new GeoWeaConfirmParser(confirmObject);
								// No data and no dismiss listener are passed, so the chosen
								// command must itself proceed or cancel.
								Dialogs.showConfirmDialog(ActionActivity.activity, VideoAction.class, parser, null, null);
							} else {
								VideoAction.proceed();
							}
						}

						@Override
						public void onError(YouTubePlayer.ErrorReason errorReason) {
							Log.e("youtube", errorReason.toString());
						}
					};

					// youTubePlayer must be set before startVideoAction(), because loadYoutubeVideo()
					// and the dialog commands use the static field, not the callback argument.
					youTubePlayer = player;
					youTubePlayer.setFullscreen(false);
					youTubePlayer.setPlayerStateChangeListener(playerStateChangeListener);
					startVideoAction();
				}
			}

			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
				// Without a player the step can't go on, so the User is told and the screen closes.
				Dialogs.showMessageFinishActivity(ActionActivity.activity, "Video unavailable", youTubeInitializationResult.toString());
			}
		});
		return view;
	}

	public YouTubePlayerSupportFragment initYoutubeFragment() {
		YouTubePlayerSupportFragment youTubePlayerSupportFragment = YouTubePlayerSupportFragment.newInstance();
		getChildFragmentManager().beginTransaction().add(R.id.youtube_fragment, youTubePlayerSupportFragment).commit();
		return youTubePlayerSupportFragment;
	}

	private static void loadYoutubeVideo() {
		youTubePlayer.setFullscreen(true);
		youTubePlayer.setFullscreenControlFlags(2);
		// Read again here so that constructAct records the id that was actually loaded.
		VIDEO_ID = ActionActivity.activity.getWorkflowSession().action.getString("youtube");
		youTubePlayer.loadVideo(VIDEO_ID);
	}

	private static void startVideoAction() {
		// The branch and video of this action, for a confirm's continue before playback too.
		selectedBranch = ActionActivity.activity.getWorkflowSession().action.getDefaultBranch();
		VIDEO_ID = ActionActivity.activity.getWorkflowSession().action.getString("youtube");
		JSONObject confirmObject = ActionActivity.activity.getWorkflowSession().action.getConfirm();

		if (confirmObject != null) {
			GeoWeaConfirmParser parser = new GeoWeaConfirmParser(confirmObject);
			Dialogs.showConfirmDialog(ActionActivity.activity, VideoAction.class, parser, null, null);
		} else {
			loadYoutubeVideo();
			youTubePlayer.play();
		}
	}

	/**
	 * The act is added to the session inside the try, so if the put fails nothing is recorded and
	 * only a debug entry is logged.
	 */
	private static void constructAct() {
		Act act = new Act(ActionActivity.activity);
		JSONObject video = new JSONObject();

		try {
			video.put("id", VIDEO_ID);
			act.addJsonObject("video", video);
			ActionActivity.activity.getWorkflowSession().addAct(act);
		} catch (JSONException e) {
			PeggyAILog.debug("constructAct", null);
		}

	}

	/**
	 * The act is recorded first, then the workflow moves on, then this fragment is removed.
	 */
	public static void proceed() {
		constructAct();
		ActionActivity.activity.proceedToNextStep(selectedBranch);
		finish();
	}

	public static void finish() {
		// Uses the activity's fragment manager, not the child manager that holds the player.
		FragmentManager fragmentManager = ActionActivity.activity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.remove(instance);
		fragmentTransaction.commit();
	}

	/**
	 * Starts playback the same way startVideoAction does when there is no confirm.
	 */
	private static void cmd_ok(DialogInterface dialogInterface) {
		loadYoutubeVideo();
		youTubePlayer.play();
	}

	private static void cmd_continue(DialogInterface dialogInterface) {
		// proceed() removes the fragment before the dialog is dismissed.
		VideoAction.proceed();
		dialogInterface.dismiss();
	}

	private static void cmd_stay(DialogInterface dialogInterface) {
		loadYoutubeVideo();
		youTubePlayer.play();
		dialogInterface.dismiss();
	}

	private static void cmd_cancel(DialogInterface dialogInterface) {
		// The fragment is removed before the workflow is cancelled.
		VideoAction.finish();
		ActionActivity.activity.cancelWorkflow();
	}
}
