/*
 * Plays one audio source, an asset file descriptor or a path, in a gapless loop by keeping two
 * MediaPlayers on the same source. The current player plays while the spare is prepared and
 * chained to it through setNextMediaPlayer. When the current player completes, the completion
 * listener releases it, promotes the spare and builds a new spare, which keeps the cycle going.
 * Volume is stored so each new player gets the same level, and autoStart lets a start request made
 * before the first preparation finishes take effect once it does.
 */
package com.evbetix.livefromrest;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class LoopMediaPlayer
{
	/**
	 * Read and driven directly by callers for start, pause and seekTo, so after each loop it
	 * points at whichever player is playing.
	 */
	MediaPlayer mCurrentPlayer;
	MediaPlayer mNextPlayer;
	/**
	 * Last volume set through setVolume; every new spare copies it, so a loop boundary keeps the
	 * level.
	 */
	float leftVolume = 1;
	float rightVolume = 1;
	private AssetFileDescriptor mAfd;
	private String mPath;
	/**
	 * Read only in the first prepared listener, where it decides whether the current player starts
	 * itself.
	 */
	boolean autoStart;
	
	/**
	 * Runs on the player that just finished; the chained spare has already taken over, so it
	 * becomes current, and createNextMediaPlayer prepares a new spare and attaches this listener
	 * to the new current.
	 */
	private MediaPlayer.OnCompletionListener onCompletionListener = mediaPlayer ->
	{
		mediaPlayer.release();
		mCurrentPlayer = mNextPlayer;
		createNextMediaPlayer();
	};
	
	public static LoopMediaPlayer create(AssetFileDescriptor afd)
	{
		return new LoopMediaPlayer(afd);
	}
	
	public static LoopMediaPlayer create(String path)
	{
		return new LoopMediaPlayer(path);
	}
	
	private LoopMediaPlayer(AssetFileDescriptor afd)
	{
		mAfd = afd;
		mCurrentPlayer = new MediaPlayer();
		mNextPlayer = new MediaPlayer();
		// On first prepare, the spare built above is released and replaced by a new one that sets up
		// the chain.
		// autoStart lets a start() issued before preparation finishes take effect here.
		mCurrentPlayer.setOnPreparedListener(mediaPlayer -> {
			mNextPlayer.setVolume(leftVolume, rightVolume);
			mNextPlayer.release();
			createNextMediaPlayer();
			if (autoStart)
			{
				mediaPlayer.start();
			}
		});
		
		try
		{
			mCurrentPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mCurrentPlayer.prepareAsync();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private LoopMediaPlayer(String path)
	{
		mAfd = null;
		mPath = path;
		mCurrentPlayer = new MediaPlayer();
		mNextPlayer = new MediaPlayer();
		mCurrentPlayer.setOnPreparedListener(mediaPlayer ->
		{
			mNextPlayer.setVolume(leftVolume, rightVolume);
			mNextPlayer.release();
			createNextMediaPlayer();
			if(autoStart)
			{
				mediaPlayer.start();
			}
		});
		
		try
		{
			mCurrentPlayer.setDataSource(path);
			mCurrentPlayer.prepareAsync();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds a spare on the same source; chaining waits until the spare is prepared and reads
	 * mCurrentPlayer at that moment, not when the spare is created.
	 */
	private void createNextMediaPlayer()
	{
		mNextPlayer = new MediaPlayer();
		mNextPlayer.setOnPreparedListener(mediaPlayer ->
		{
			mCurrentPlayer.setNextMediaPlayer(mNextPlayer);
			mNextPlayer.setVolume(leftVolume, rightVolume);
		});
		
		try
		{
			if(mAfd != null)
			{
				mNextPlayer.setDataSource(mAfd.getFileDescriptor(), mAfd.getStartOffset(), mAfd.getLength());
			}
			else
			{
				mNextPlayer.setDataSource(mPath);
			}
			mNextPlayer.prepareAsync();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Re-attaches the loop listener to whichever player is now current; without it the second
		// loop would never start.
		mCurrentPlayer.setOnCompletionListener(onCompletionListener);
	}

	/**
	 * Stores the levels first so a spare prepared later picks them up, then applies them to both
	 * live players.
	 */
	public void setVolume(float leftVolume, float rightVolume)
	{
		this.leftVolume = leftVolume;
		this.rightVolume = rightVolume;
		mCurrentPlayer.setVolume(leftVolume, rightVolume);
		mNextPlayer.setVolume(leftVolume, rightVolume);
	}

	/**
	 * Frees both players; the object cannot play again afterwards.
	 */
	public void release()
	{
		mCurrentPlayer.release();
		mNextPlayer.release();
	}
}
