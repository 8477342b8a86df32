/*
 * Handles the Android audio side of calls. It adjusts voice-call volume, rings or knocks on
 * background threads, and plays a looping dialing tone that also serves as on-hold music. It also
 * plays a one-shot notification sound with a short vibration. Mute, speaker and Bluetooth requests
 * are passed to the ISipService taken from SipManager. The dialing tone and hold music share one
 * MediaPlayer field, so while one plays, starting the other does nothing.
 */
package com.dalromex.vcall.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.service.ISipService;
import com.jalvatra.sip.AbstractSipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

public class SipAudioManager extends AbstractSipAudioManager {
	protected Context mContext;
	protected AudioManager mAudioManager;
	protected Vibrator mVibrator;
	/**
	 * Shared by the dialing tone and hold music; non-null means one of them is playing.
	 */
	protected MediaPlayer mMediaPlayer;
	/**
	 * Non-null while ringing; start calls are ignored until stop clears it.
	 */
	protected MediaPlayerRingtoneThread mRingingThread;
	protected MediaPlayerRingtoneThread mKnockingThread;
	
	SipAudioManager (Context context)
	{
		mContext = context;
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void incVolume() 
	{
		// FLAG_SHOW_UI makes the system show its volume panel.
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	}

	@Override
	public void decVolume() 
	{
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	}
	
	private Uri getVippieRingtoneUri() {
		return getRawResource(R.raw.incoming_call);
	}

	private Uri getVippieSmsRingtoneUri() {
		return getRawResource(R.raw.incoming_sms);
	}
	
	@Override
	public void startRinging(ISipCall call) 
	{
		if (mRingingThread == null)
		{
			Uri ringtoneUri;

			Log.d("SipAudioManager: is default vippie ringtone enabled?: " + VippieApplication.getSettings().isVippieRingtoneOn());
			
			// The setting chooses between the bundled raw ringtone and the user's chosen ringtone
			// URI.
			if (VippieApplication.getSettings().isVippieRingtoneOn()) {
				ringtoneUri = getVippieRingtoneUri();
			} else {
				ringtoneUri = VippieApplication.getSettings().getRingtoneUri();
			}
			
			mRingingThread = new MediaPlayerRingtoneThread (ringtoneUri, true);
			mRingingThread.start();
		}
	}

	@Override
	public void stopRinging(ISipCall call) 
	{
		if (mRingingThread != null)
		{
			// stopPlaying only clears a flag, and the thread releases its own player at its next
			// poll, up to about 100 ms later. Clearing the field right away lets a new ring start
			// a new thread.
			mRingingThread.stopPlaying();
			mRingingThread = null;
		}
	}

	@Override
	public synchronized void startKnocking(ISipCall call) 
	{
		if (mKnockingThread == null)
		{
			// A null URI means the thread never creates a player, so knocking only vibrates.
			mKnockingThread = new MediaPlayerRingtoneThread (null, true);
			mKnockingThread.start();
		}
	}

	@Override
	public synchronized void stopKnocking(ISipCall call) 
	{
		if (mKnockingThread != null)
		{			
			mKnockingThread.stopPlaying();
			mKnockingThread = null;
		}
	}	

	@Override
	public synchronized void startDialing(ISipCall call)
	{
		Log.d("SipAudioManager - Start dialing");
		
		// If hold music already holds the player, this call does nothing.
		if (mMediaPlayer == null)
		{
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

			try
			{
				mMediaPlayer.setDataSource (mContext, SipAudioManager.this.getRawResource(R.raw.dialing));
				mMediaPlayer.prepare();
				// Plays at 0.8 of full volume on both channels.
				mMediaPlayer.setVolume(0.8f, 0.8f);
			}
			catch (Exception e)
			{	
				Log.e (e);
				// A failed setup is released and the field is cleared, so a later call can try
				// again.
				releaseMediaPlayer(mMediaPlayer);
				mMediaPlayer = null;
				return;
			}

			mMediaPlayer.setLooping(true);
			mMediaPlayer.start();
		}
	}

	private Uri getRawResource(int res) {
		String uriPath = String.format("android.resource://%s/%d", this.mContext.getPackageName(), res);
		return Uri.parse(uriPath);
	}

	@Override
	public synchronized void stopDialing(ISipCall call)
	{
		Log.d("SipAudioManager - Stop dialing");
		
		if (mMediaPlayer != null)
		{
			try
			{
				// Exceptions are swallowed; the field is cleared only if both stop and release
				// succeed.
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			catch (Exception e){}
		}
	}
	
	@Override
	public void startPlayOnHoldMusic(ISipCall call) {
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			try
			{
				// Uses the same dialing resource as startDialing.
				mMediaPlayer.setDataSource (mContext, SipAudioManager.this.getRawResource(R.raw.dialing));
				mMediaPlayer.prepare();
				mMediaPlayer.setVolume(0.8f, 0.8f);
				mMediaPlayer.setLooping(true);
			}
			catch (Exception e)
			{	
				Log.e("Smth is wrong with start play music on hold", e);
				releaseMediaPlayer(mMediaPlayer);
				mMediaPlayer = null;
				return;
			}
			
			mMediaPlayer.start();
		}
	}
	
	@Override
	public void stopPlayOnHoldMusic(ISipCall call) {
		// This also stops a dialing tone, since both use the same field.
		if (mMediaPlayer != null)
		{
			try
			{
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			catch (Exception e)
			{
				Log.e("Smth is wrong with stop play music on hold", e);
			}
		}
	}

	@Override
	public void playNotification() 
	{
		// Vibrates for 200 ms whatever the sound settings.
		knockOneTime (mContext);
		
		Ringtone ringtone = null;
		Uri notificationUri;

		Log.d("SipAudioManager: is default vippie sms ringtone enabled?: " + VippieApplication.getSettings().isVippieSmsRingtoneOn());
		
		if (VippieApplication.getSettings().isVippieSmsRingtoneOn()) {
			notificationUri = getVippieSmsRingtoneUri();
		} else {
			notificationUri = VippieApplication.getSettings().getSmsRingtoneUri();
		}

		// A null URI plays nothing. A URI that yields no Ringtone falls back to the system default
		// notification sound.
		if (notificationUri != null) {
			ringtone = RingtoneManager.getRingtone(mContext, notificationUri);
			
			if(ringtone == null) {
				ringtone = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}
		}
		
		if (ringtone != null) {
			ringtone.play();		
		}
	}

	public static void knockOneTime (Context context) 
	{
		Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		// Devices without a vibrator service are skipped.
		if(v != null)
			v.vibrate(200);
	}

	/**
	 * One-shot thread that loops a ringtone and vibrates in a pattern until stopPlaying clears the
	 * flag, then releases its player.
	 */
	private class MediaPlayerRingtoneThread extends Thread 
	{
		/**
		 * Volatile because other threads write it and the run loop reads it.
		 */
		private volatile boolean mPlaying = false;
		private Uri mRingtoneUri = null;
		private boolean mVibration = false;
		private MediaPlayer mMediaPlayer = null;

		public MediaPlayerRingtoneThread (Uri ringtoneUri, boolean vibration)
		{
			mRingtoneUri = ringtoneUri;
			mVibration = vibration;
		}

		public synchronized void stopPlaying() 
		{
			mPlaying = false;
		}		

		@Override
		public synchronized void start() 
		{
			// The flag is set before the thread starts. If stopPlaying runs before run begins, the
			// thread exits without playing.
			mPlaying = true;
			super.start();
		} 

		@Override
		public void run() 
		{
			if (mPlaying)
			{
				// Remembers the ringer mode so that later changes can be detected.
				int audoManagerMode = mAudioManager.getRingerMode();
				startMediaPlayer();

				while (mPlaying)
				{
					// The outer loop only repeats after an IllegalStateException, which restarts
					// the vibration pattern.
					int ticks = -1;
					try
					{
						while (mPlaying)
						{
							int managerMode = mAudioManager.getRingerMode();

							try 
							{
								Thread.sleep(100);

								if (mVibration)
								{
									// Silent mode suppresses vibration; vibrate mode does not.
									if (managerMode != AudioManager.RINGER_MODE_SILENT)
									{
										// Each tick is about 100 ms. Vibration fires at tick 0 and
										// tick 6, and tick 18 resets the count to -1, so the next
										// tick is 0 again. The pattern repeats about every 1.9 s.
										if ((++ticks) == 0)
										{
											mVibrator.vibrate (300);
										}
										else if (ticks == 6)
										{
											mVibrator.vibrate (300);
										}
										else if (ticks == 18)
										{
											ticks = -1;
										}
									}
								}
							} catch (InterruptedException e) 
							{
								e.printStackTrace();
							}

							if (audoManagerMode != managerMode)
							{
								audoManagerMode = managerMode;
								// When the mode returns to normal the player is started again;
								// startMediaPlayer does nothing if one already exists.
								if (audoManagerMode == AudioManager.RINGER_MODE_NORMAL)
									startMediaPlayer();
							}
						}	

					}
					catch (IllegalStateException e)
					{
						Log. e (e);
					}		
				}

				stopMediaPlayer();
			}
		}

		private void startMediaPlayer()
		{
			if (mRingtoneUri != null && mMediaPlayer == null)
			{
				// With Bluetooth enabled, the ringtone goes to the voice-call stream instead of
				// the ring stream.
				int streamType = VippieApplication.getSettings().isBluetoothEnable() ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_RING;
				mMediaPlayer = playWithMediaPlayer(mRingtoneUri, streamType, true);
			}
		}

		private void stopMediaPlayer()
		{
			if (mMediaPlayer != null)
			{
				mMediaPlayer.release();
				mMediaPlayer = null;
			}   
		}
	}

	private void playWithMediaPlayer(int resourceId, int streamType) {
		// Plays a raw resource once without looping and discards the returned player.
		Uri uri = this.getRawResource(resourceId);
		playWithMediaPlayer(uri, streamType);
	}
	
	private MediaPlayer playWithMediaPlayer(Uri uri, int streamType) {
		return playWithMediaPlayer(uri, streamType, false);
	}
	
	private MediaPlayer playWithMediaPlayer(Uri uri, int streamType, boolean looping) {
		MediaPlayer mediaPlayer = null;
		
		try {
			mediaPlayer = new MediaPlayer();

			Log.d("SipAudioManager playing with media player: " + uri);

			mediaPlayer.setDataSource(this.mContext, uri);
			mediaPlayer.setAudioStreamType(streamType);
			mediaPlayer.setLooping(looping);
			// Releases the player when playback ends; looping players do not complete, so they are
			// released by their owner.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.d("SipAudioManager releasing media player on completion");

					releaseMediaPlayer(mp);
				}
			});

			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			Log.w("SipAudioManager error starting media player");

			// On failure the player is released, but the same released instance is still returned.
			releaseMediaPlayer(mediaPlayer);
		}
		
		return mediaPlayer;
	}
	
	private void releaseMediaPlayer(MediaPlayer mp) {
		if (mp != null) {
			// Stop and release are guarded separately, so a failed stop does not prevent release.
			try {
				mp.stop();
			} catch (Exception e) {
				Log.w("SipAudioManager error stoping media player: " + e);
			}

			try {
				mp.release();
			} catch (Exception e) {
				Log.w("SipAudioManager error releasing media player: " + e);
			}
		}
	}

	@Override
	public void setMicrophoneMute(boolean mute)
	{
		try
		{
			getService().setMute(mute);
		}
		catch (Exception e)
		{
			Log.e(e);
		}
	}

	@Override
	public boolean isMicrophoneMuted() 
	{
		// Any service failure reports false.
		boolean result = false;
		try {
			result = getService().isMuted();
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public void setSpeakerEnable(boolean enable) {
		try
		{
			getService().setSpeakerEnable(enable);
		}
		catch (Exception e)
		{
			Log.e (e);
		}
	}

	@Override
	public boolean isSpeakerEnable() 
	{
		// Any service failure reports false.
		boolean result = false;
		try {
			result = getService().isSpeakerEnabled();
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public void setBluetoothEnable(boolean enable) {
		try
		{
			getService().setBluetoothEnable(enable);
		}
		catch (Exception e)
		{
			Log.e (e);
		}
	}

	@Override
	public void open(ISipManager sipManager) {
		super.open(sipManager);
	}

	@Override
	public void close() {
		super.close();
	}
	
	private ISipService getService() {
		// The service is looked up again on each call rather than cached.
		return SipManager.getService();
	}
}
