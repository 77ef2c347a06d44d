/*
 * Plays an intro video full screen with playback controls, then starts the menu activity when it
 * finishes. The playback position and a playing flag are saved with the instance state, restored
 * in onCreate, and applied in onResume. Because orientation is left free, this lets a rotation
 * continue where the video stopped.
 */
package com.evbetix.livefromrest;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoActivity extends BaseActivity {
	
	VideoView video;
	MediaController media;
	int position = 0;
	boolean play;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rotation recreates the activity, and the saved position and playing flag carry playback
		// across it.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_video);

		if (savedInstanceState != null) {
			try{
				position = savedInstanceState.getInt("video_position");
				play = savedInstanceState.getBoolean("video_playing");
			} catch(Exception e) { e.printStackTrace(); }
		}

		video = findViewById(R.id.video);
		media = new MediaController(this);
		video.setVideoPath("https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/LFR_Intro.mp4?alt=media&token=YOUR_STORAGE_TOKEN");
		video.setMediaController(media);
		media.setAnchorView(video);

		// Playback starts as soon as the video is prepared, whatever the saved flag says.
		video.setOnPreparedListener(mp -> video.start());

		video.setOnCompletionListener(mp -> startActivity(MenuActivity.class));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		position = video.getCurrentPosition();
		play = video.isPlaying();
		savedInstanceState.putInt("video_position", position);
		savedInstanceState.putBoolean("video_playing", play);

		// Pausing happens after the position and flag are captured, so the flag records whether it
		// was playing before the save.
		video.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Position is 0 on a fresh start, so the video begins at the start.
		video.seekTo(position);
		if(play) {
			video.start();
		}
	}

}
