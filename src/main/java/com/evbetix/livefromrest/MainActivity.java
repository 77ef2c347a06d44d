/*
 * Runs one meditation session, playing a voice track, a looping backing track and short focus cue
 * sounds together, with settings taken from getStorage(). A TimeAnimator calls onTimeUpdate each
 * frame; this advances the DonutProgress, which doubles as the session clock because getTime reads
 * its progress. Each tick fires focus cues at the start, at intervals and at the end, fades voice
 * and backing over the last two seconds, and after the end can fade backing and focus out over the
 * sleep period. Seek bars scale each channel's volume through setVolume and save their level to
 * preferences. release() must run once: end() calls it and unregisters the headset receiver, and
 * otherwise onDestroy does.
 */
package com.evbetix.livefromrest;

import android.animation.TimeAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.IOException;
import java.io.Serializable;

public class MainActivity extends BaseActivity implements TimeAnimator.TimeListener
{
	//PARAMS
	public static class Meditation implements Serializable
	{
		public Airtable.VocalTrack track;
		public String speaker;
	}
	
	public static class Focus implements Serializable
	{
		/**
		 * Counts are plays back to back; intervalDuration is compared with the clock in seconds.
		 */
		public Airtable.Focus startSound;
		public int startCount;
		public Airtable.Focus endSound;
		public int endCount;
		public int intervalCount;
		public int intervalDuration;
		public Airtable.Focus intervalSound;
	}
	
	//UI
	SeekBar backingBar;
	TextView backingText;
	SeekBar voiceBar;
	TextView voiceText;
	SeekBar focusBar;
	TextView focusText;
	Button pause;
	
	DonutProgress timer;
	TextView timerText;
	
	//PLAYERS
	MediaPlayer focusPlayer;
	MediaPlayer voicePlayer;
	LoopMediaPlayer backgroundPlayer;
	
	//FLAGS
	boolean systemPause;
	boolean useBacking;
	boolean playing;
	/**
	 * Set by release(); setVolume then does nothing and onDestroy skips a second release.
	 */
	boolean destroyed;
	/**
	 * Number of completed plays of the current cue, reset by each playFocus call.
	 */
	int focusCount;
	/**
	 * Animator total time in ms when the session reached its end; Long.MAX_VALUE while running,
	 * which keeps the sleep block off.
	 */
	long endTime;
	
	//DATA
	float startFocusDuration;
	float endFocusDuration;
	TimeAnimator time;
	AppEventsLogger logger;
	
	//HEADSET
	HeadsetChangeReceiver headset;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		if(logger == null) logger = AppEventsLogger.newLogger(this);
		
		if(!systemPause)
		{
			Bundle params = new Bundle();
			params.putSerializable("meditation", getStorage().meditation);
			params.putSerializable("backing", getStorage().backing);
			params.putSerializable("duration", getStorage().duration);
			params.putSerializable("focus", getStorage().focus);
			
			logger.logEvent("Started Session", params);
		}

		//UI
		backingBar = findViewById(R.id.main_backing_bar);
		backingText = findViewById(R.id.main_backing_text);
		voiceBar = findViewById(R.id.main_voice_bar);
		voiceText = findViewById(R.id.main_voice_text);
		focusBar = findViewById(R.id.main_focus_bar);
		focusText = findViewById(R.id.main_focus_text);
		pause = findViewById(R.id.main_pause);
		timer = findViewById(R.id.main_timer);
		timerText = findViewById(R.id.main_timer_text);
		
		destroyed = false;
		
		//BACKING
		useBacking = getStorage().backing != null && (getStorage().meditation == null || getStorage().meditation.track == null || getStorage().meditation.track.bank == null || !getStorage().meditation.track.bank.equals("SONGS"));
		
		//TIME
		setDuration(getStorage().duration);
		setTime(0);
		
		//HEADSET
		headset = new HeadsetChangeReceiver();
		headset.setOnHeadsetChangeListener(this::onHeadsetChange);
		registerReceiver(headset, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		
		//BARS
		backingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Factor 1 leaves just the slider share, so slider 40 gives backing volume 0.4.
				setVolume(1, false, true, false);
				
				SharedPreferences.Editor ed = getBasePreferences(seekBar.getContext()).edit();
				ed.putInt("main_backing", progress);
				ed.apply();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
		});
		
		voiceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				setVolume(1, true, false, false);
				
				SharedPreferences.Editor ed = getBasePreferences(seekBar.getContext()).edit();
				ed.putInt("main_voice", progress);
				ed.apply();
			}
		});
		
		focusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				setVolume(1, false, false, true);
				
				SharedPreferences.Editor ed = getBasePreferences(seekBar.getContext()).edit();
				ed.putInt("main_focus", progress);
				ed.apply();
			}
		});
		
		if(getStorage().focus != null)
		{
			startFocusDuration = getStorage().focus.startSound == null ? 0 : Utility.getAssetMediaDuration(getStorage().focus.startSound.filename, this);
			endFocusDuration = getStorage().focus.endSound == null ? 0 : Utility.getAssetMediaDuration(getStorage().focus.endSound.filename, this);
		}
		
		//VOICE
		if(getStorage().meditation != null)
		{
			voicePlayer = new MediaPlayer();

			try
			{
				//Reach into assets to get file descriptor
				if (getStorage().meditation.track.preDownloaded)
				{
					// Pre-downloaded voice tracks are read from assets; others come from a path
					// built by Firebase.getVocalTrackPath.
					AssetFileDescriptor afd = getAssets().openFd(Utility.getValidResourceName(Firebase.getVocalTrack(getStorage().meditation.track.firebaseName, getStorage().meditation.speaker)));
					voicePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
				}
				else
				{
					voicePlayer.setDataSource(Firebase.getVocalTrackPath(getStorage().meditation.track.firebaseName, getStorage().meditation.speaker, this));
				}
				voicePlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
				voicePlayer.setLooping(false);
				// Synchronous prepare, so the voice is ready when play() runs below.
				voicePlayer.prepare();
				
				voicePlayer.setVolume(.75f, .75f);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			voiceBar.setAlpha(0);
			voiceText.setAlpha(0);
		}
		
		//BACKING
		if(useBacking)
		{
			try
			{
				if (getStorage().backing.preDownloaded)
				{
					// Asset backing uses the name with "_full"; downloaded backing uses a path
					// from Firebase.
					backgroundPlayer = LoopMediaPlayer.create(getAssets().openFd(Utility.getValidResourceName(Firebase.getBackingTrackName(getStorage().backing.name + "_full"))));
				}
				else
				{
					backgroundPlayer = LoopMediaPlayer.create(Firebase.getBackingTrackPath(getStorage().backing.name, this));
				}
				
				backgroundPlayer.setVolume(.5f, .5f);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				// the session runs on without the backing that could not be opened
				useBacking = false;
			}
		}
		else
		{
			backingBar.setAlpha(0);
			backingText.setAlpha(0);
		}
		
		//FOCUS
		if(getStorage().focus != null)
		{
			// Created without a source; playFocus loads each cue into it.
			focusPlayer = new MediaPlayer();
			focusPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			focusPlayer.setLooping(false);
			focusPlayer.setVolume(.25f, .25f);
		}
		else
		{
			focusBar.setAlpha(0);
			focusText.setAlpha(0);
		}
		
		// restart() zeroes the clock, seeks every player to 0 and sets full volume, then play()
		// starts voice and backing; focus waits for the first tick because the time is 0.
		restart();
		
		play();
		
		// Setting the saved levels fires onProgressChanged, which applies each volume and saves it
		// again; the defaults 50, 75 and 25 match the initial volumes 0.5, 0.75 and 0.25.
		backingBar.setProgress(getBasePreferences(this).getInt("main_backing", 50));
		voiceBar.setProgress(getBasePreferences(this).getInt("main_voice", 75));
		focusBar.setProgress(getBasePreferences(this).getInt("main_focus", 25));
		
		//TIME LISTENER
		time = new TimeAnimator();
		time.setTimeListener(this);
		time.start();
	}
	
	@Override
	public void onHeadsetChange(boolean isPlugged)
	{
		// Either plugging in or unplugging a headset pauses the session.
		pause();
	}
	
	@Override
	public void onDestroy()
	{
		if(!destroyed)
		{
			release();
		}
		// end() has unregistered it already
		if(headset != null) unregisterReceiver(headset);
		
		super.onDestroy();
	}
	
	/**
	 * Frees all players, stops the animator and marks the activity destroyed, so later setVolume
	 * calls and the onDestroy release are skipped.
	 */
	public void release()
	{
		if(voicePlayer != null) voicePlayer.release();
		if(backgroundPlayer != null) backgroundPlayer.release();
		if(focusPlayer != null) focusPlayer.release();
		
		focusPlayer = null;
		voicePlayer = null;
		backgroundPlayer = null;
		
		playing = false;
		
		if(time != null)
		{
			time.removeAllListeners();
			time.removeAllUpdateListeners();
			time.cancel();
		}
		
		time = null;
		destroyed = true;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		systemPause = true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		systemPause = false;
	}
	
    @Override
    public void onTimeUpdate(TimeAnimator animator, long totalTime, long deltaTime)
    {
		// Clock value before this tick; dt is the frame step in seconds.
		float time = getTime();
		float dt = deltaTime / 1000f;
		
		if(playing)
		{
			float nt = time + dt;
			setTime(nt);
	
			//FOCUS
			if(getStorage().focus != null)
			{
				//START
				if (time < dt)
				{
					playFocus(getStorage().focus.startSound, getStorage().focus.startCount);
				}
		
				//INTERVAL
				if (time % getStorage().focus.intervalDuration <= dt)
				{
					// Interval cues only fall between the end of the start cues and the start of
					// the end cues; with 5 s cues played twice each in 600 s, that is 10 s to 590
					// s.
					boolean doAdd = time >= startFocusDuration * getStorage().focus.startCount && time <= getStorage().duration - endFocusDuration * getStorage().focus.endCount;
					if (doAdd)
					{
						playFocus(getStorage().focus.intervalSound, getStorage().focus.intervalCount);
					}
				}
			}
			
			//END
			final float t = 2;
			if (nt >= getStorage().duration - t)
			{
				// Simplifies to (duration - nt) / 2; with duration 600 it gives 1 at nt 598 and
				// 0.5 at nt 599. Backing fades too only when sleep mode is off.
				float value = (getStorage().duration - time - dt - t) / t + 1f;
				setVolume(value, true, false, false);
				setVolume(value, false, getStorage().sleep <= 0, false);
			}
			
			if(nt >= getStorage().duration)
			{
				// Marks the end in animator time, which starts the sleep block below.
				endTime = totalTime;
				
				this.playing = false;
				this.pause.setText(getResources().getString(R.string.play));
				
				setVolume(0, true, getStorage().sleep <= 0, false);
				
				if(getStorage().focus != null)
				{
					playFocus(getStorage().focus.endSound, getStorage().focus.endCount);
				}
			}
		}
		
		//Sleep Mode
		if(totalTime >= endTime)
		{
			if(totalTime > endTime)
			{
				if (getStorage().meditation != null)
				{
					// Keeps the voice silent on every tick after the end.
					voicePlayer.setVolume(0, 0);
				}
			}
			
			if(getStorage().sleep > 0)
			{
				// Negative after the end, so the factor drops from 1 to 0 over sleep seconds, then stays 0.
				// With sleep 60, 30 s after the end it gives 0.5.
				float sleep = (endTime - totalTime) / 1000f / getStorage().sleep;
				setVolume(Math.max(1 + sleep, 0), false, true, true);
			}
		}
    }
    
    /**
     * Stores the clock in the timer; past the duration it pins progress at the max and shows 0
     * remaining.
     */
    void setTime(float seconds)
    {
    	timer.setProgress(seconds);
    	float remain = getStorage().duration - seconds;
    	if(remain <= 0)
    	{
    		timer.setProgress(getStorage().duration);
    		remain = 0;
    	}
    	
    	timerText.setText(Utility.getTimeString(this, remain));
    }
    
    public float getTime()
    {
    	return timer.getProgress();
    }
    
    public void setDuration(int seconds)
    {
    	getStorage().duration = seconds;
    	timer.setMax(seconds);
    }
    
    /**
     * Stops and resets the focus player, loads the cue asset and starts it once async preparation
     * ends. With count 3 the listener restarts the cue after the first and second completions and
     * stops after the third; a count of 1 or less plays once. A null player or cue does nothing.
     */
    void playFocus(Airtable.Focus focus, int count)
    {
		if(focusPlayer == null || focus == null) return;
		
		this.focusCount = 0;
		// Clears the last cue's listener so its repeat count cannot restart the new cue.
		focusPlayer.setOnCompletionListener(null);
		
		//Set Looping For Multiple Plays
		if(count > 1)
		{
			focusPlayer.setOnCompletionListener(mediaPlayer ->
			{
				if(focusPlayer == null) return;
				
				focusCount++;
				if (focusCount < count)
				{
					focusPlayer.start();
				}
			});
		}
		
		//Restart Player If Already Playing
		if(focusPlayer.isPlaying())
		{
			focusPlayer.stop();
		}
		focusPlayer.reset();
		
		try
		{
			AssetFileDescriptor afd = getAssets().openFd(focus.filename);
			focusPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			
			focusPlayer.setOnPreparedListener(mediaPlayer -> focusPlayer.start());
			focusPlayer.prepareAsync();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Caps f at 1 and multiplies it by each slider share; only flagged channels change. f 0.5 with
     * the voice slider at 80 sets the voice to 0.4.
     */
    public void setVolume(float f, boolean voice, boolean backing, boolean focus)
    {
    	if(destroyed) return;
    	
    	f = Math.min(f, 1);
    	float voiceF = voiceBar.getProgress() / 100f;
    	float backingF = backingBar.getProgress() / 100f;
    	float focusF = focusBar.getProgress() / 100f;
    	float v = f * voiceF;
    	float b = f * backingF;
    	float t = f * focusF;
    	
    	if(getStorage().meditation != null)
    	{
	    	if(voice)
	    	{
	    		voicePlayer.setVolume(v, v);
	    	}
    	}
		
		if(useBacking)
		{
			if (backing)
			{
				backgroundPlayer.setVolume(b, b);
			}
		}
    	
    	if(getStorage().focus != null)
		{
	    	if(focus)
	    	{
	    		focusPlayer.setVolume(t, t);
	    	}
		}
    }
    
    public void playPause(View v)
    {
    	if(!playing)
    	{
    		play();
    	}
    	else
    	{
    		pause();
    	}
    }
    
    public void play()
    {
    	// Playing a finished session starts it over first.
    	if(getTime() == getStorage().duration) restart();
    	
    	playing = true;
    	this.pause.setText(getResources().getString(R.string.pause));
		
		if(getStorage().meditation != null) voicePlayer.start();
		if(useBacking)
		{
			backgroundPlayer.mCurrentPlayer.start();
			// Also makes a backing player that finishes preparing later start itself.
			backgroundPlayer.autoStart = true;
		}
    	// At time 0 the first tick starts the start cue, so nothing is resumed here.
    	if(getStorage().focus != null && getTime() != 0)
	    {
			focusPlayer.start();
	    }
    }
    
    public void pause()
    {
    	playing = false;
    	this.pause.setText(getResources().getString(R.string.play));
		
		if(getStorage().meditation != null && voicePlayer.isPlaying()) voicePlayer.pause();
    	if(useBacking && backgroundPlayer != null)
		{
			if(backgroundPlayer.mCurrentPlayer.isPlaying()) backgroundPlayer.mCurrentPlayer.pause();
			backgroundPlayer.autoStart = false;
		}
    	// The focus player keeps playing at time 0 and after the end, so a start or end cue is not
    	// cut off.
    	if(getStorage().focus != null && focusPlayer.isPlaying() && getTime() < getStorage().duration && getTime() != 0)
	    {
			focusPlayer.pause();
	    }
    }
    
    public void restart(View v)
    {
    	restart();
    }
    
    public void restart()
    {
    	// Read before pause() clears playing; a finished session counts as playing, so restarting
    	// from the end plays again.
    	boolean playing = getTime() == getStorage().duration || this.playing;
		setTime(0);
    	pause();
    	
    	if(getStorage().meditation != null) voicePlayer.seekTo(0);
    	if(useBacking) backgroundPlayer.mCurrentPlayer.seekTo(0);
    	if(getStorage().focus != null)
    	{
    		focusPlayer.setOnCompletionListener(null);
    		focusPlayer.seekTo(0);
    	}
    	
    	// Turns the sleep block off until the session ends again.
    	endTime = Long.MAX_VALUE;
    	setVolume(1, true, true, true);
    	
    	if(playing) play();
    }
    
    public void end(View v)
    {
    	//STATS
		getStorage().uses++;
		
		release();
		
		// Clearing headset stops onDestroy from unregistering the receiver a second time.
		if(headset != null)
		{
			headset.setOnHeadsetChangeListener(null);
			unregisterReceiver(headset);
			headset = null;
		}
    	
    	startActivity(SessionActivity.class);
    	finish();
    }
    
    @Override
	public void onBackPressed()
	{	
		// Back is blocked so the session can only be left through end, which does the cleanup.
		Toast.makeText(this, "Use the 'end' button to exit the meditation", Toast.LENGTH_SHORT).show();
	}
}
