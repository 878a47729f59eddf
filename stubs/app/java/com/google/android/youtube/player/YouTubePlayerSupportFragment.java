package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the YouTube Android Player API's fragment, which no registry serves. It plays
 * nothing: its player reports the video loaded, then started and at once ended, each step posted
 * to the main thread as a real player's callbacks are.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView screen;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(inflater.getContext());
        screen.setText("Video");
        return screen;
    }

    /**
     * The developer key is ignored and initialization always succeeds, unlike the real API, which
     * can report a failure such as SERVICE_MISSING through onInitializationFailure.
     */
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        final YouTubePlayer player = new Player();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, player, false);
            }
        });
    }

    private class Player implements YouTubePlayer {

        private PlayerStateChangeListener listener;

        /**
         * Fullscreen requests do nothing in this stub, unlike the real player.
         */
        @Override
        public void setFullscreen(boolean fullscreen) {
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadVideo(final String videoId) {
            if (screen != null) {
                screen.setText("Video " + videoId);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoading();
                    listener.onLoaded(videoId);
                }
            });
        }

        @Override
        public void play() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onVideoStarted();
                    listener.onVideoEnded();
                }
            });
        }
    }
}
