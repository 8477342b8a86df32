package com.dalromex.vcall.features.attachment;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieActivity;
import com.jalvatra.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice message into the file named by the extra "fileSavePath" (3GP, AMR), for at most
 * "durationLimit" seconds. Recording starts at once; "stop" ends it (so does the limit) and turns
 * into "send", which returns RESULT_OK with the file's path under "path". Cancel, or leaving the
 * screen while recording, drops the file and returns RESULT_CANCELED.
 */
public class AudioRecordActivity extends VippieActivity implements View.OnClickListener {

	public static final String EXTRA_DURATION_LIMIT = "durationLimit";
	public static final String EXTRA_FILE_SAVE_PATH = "fileSavePath";
	public static final String RESULT_PATH = "path";

	private static final int DEFAULT_DURATION_LIMIT = 30;
	private static final int TIMER_INTERVAL_MS = 1000;

	private MediaRecorder mRecorder;
	private String mPath;
	private int mDurationLimit;
	private long mStartTime;
	private boolean mRecorded;

	private TextView mTimer;
	private Button mStopSendButton;
	private Button mCancelButton;

	private final Handler mHandler = new Handler();
	private final Runnable mTimerUpdate = new Runnable() {
		@Override
		public void run() {
			int seconds = (int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000);
			updateTimer(seconds);
			if (seconds >= mDurationLimit) {
				stopRecording();
			} else {
				mHandler.postDelayed(this, TIMER_INTERVAL_MS);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_recorder);

		mTimer = (TextView) findViewById(R.id.timer);
		mStopSendButton = (Button) findViewById(R.id.btn_stop);
		mCancelButton = (Button) findViewById(R.id.btn_cancel);
		mStopSendButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		mStopSendButton.setText(R.string.audio_recorder_stop);
		mCancelButton.setText(R.string.audio_recorder_cancel);

		Intent intent = getIntent();
		mDurationLimit = intent.getIntExtra(EXTRA_DURATION_LIMIT, DEFAULT_DURATION_LIMIT);
		mPath = intent.getStringExtra(EXTRA_FILE_SAVE_PATH);

		if (mPath == null || !startRecording()) {
			Toast.makeText(this, R.string.recording_stopped, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onPause() {
		// A recording cut off by leaving the screen is not kept.
		if (mRecorder != null) {
			releaseRecorder();
			discard();
			setResult(RESULT_CANCELED);
			finish();
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if (v == mStopSendButton) {
			if (mRecorder != null) {
				stopRecording();
			} else if (mRecorded) {
				Intent result = new Intent();
				result.putExtra(RESULT_PATH, mPath);
				setResult(RESULT_OK, result);
				finish();
			}
		} else if (v == mCancelButton) {
			releaseRecorder();
			mRecorded = false;
			discard();
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private boolean startRecording() {
		File file = new File(mPath);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}

		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setMaxDuration(mDurationLimit * 1000);
			mRecorder.setOutputFile(mPath);
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException e) {
			Log.e("AudioRecordActivity: cannot record to " + mPath, e);
			releaseRecorder();
			return false;
		} catch (RuntimeException e) {
			Log.e("AudioRecordActivity: recorder failed", e);
			releaseRecorder();
			return false;
		}

		mStartTime = SystemClock.elapsedRealtime();
		mTimer.setText(R.string.recording);
		mHandler.postDelayed(mTimerUpdate, TIMER_INTERVAL_MS);
		return true;
	}

	private void stopRecording() {
		mHandler.removeCallbacks(mTimerUpdate);
		if (mRecorder == null) {
			return;
		}

		try {
			mRecorder.stop();
			mRecorded = true;
		} catch (RuntimeException e) {
			// stop() throws when nothing was recorded yet
			Log.w("AudioRecordActivity: nothing recorded", e);
			mRecorded = false;
		}
		releaseRecorder();

		if (mRecorded) {
			mTimer.setText(R.string.message_recorded);
			mStopSendButton.setText(R.string.audio_recorder_send);
		} else {
			mTimer.setText(R.string.recording_stopped);
			mStopSendButton.setEnabled(false);
		}
	}

	private void releaseRecorder() {
		mHandler.removeCallbacks(mTimerUpdate);
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}

	private void discard() {
		if (mPath != null) {
			new File(mPath).delete();
		}
	}

	private void updateTimer(int seconds) {
		mTimer.setText(String.format("%02d:%02d / %02d:%02d", seconds / 60, seconds % 60,
				mDurationLimit / 60, mDurationLimit % 60));
	}
}
