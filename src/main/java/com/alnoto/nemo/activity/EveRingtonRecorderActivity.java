package com.alnoto.nemo.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoto.nemo.api.EveCategoryEntry;
import com.alnoto.nemo.api.StorageConfig;
import com.alnoto.nemo.util.Logger;
import com.alnoto.nemo.widget.CustomToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 录制铃声: records a ring from the microphone (at most a minute) into the music folder, where it joins
 * the local music, and offers it to the upload (EveUploadCategoryListActivity).
 */
public class EveRingtonRecorderActivity extends EveBaseActivity {

	private static final String TAG = "EveRingtonRecorderActivity";
	private static final long MAX_DURATION_MS = 60 * 1000;

	private MediaRecorder recorder;
	private File outputFile;
	private long startTime;
	private TextView timeView;
	private Button recordButton;
	private Button uploadButton;
	private final Handler handler = new Handler();

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			long elapsed = System.currentTimeMillis() - startTime;
			timeView.setText(String.format(Locale.US, "%02d:%02d", elapsed / 60000, elapsed / 1000 % 60));
			if (elapsed >= MAX_DURATION_MS) {
				stopRecording();
			} else {
				handler.postDelayed(this, 500);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		timeView = new TextView(this);
		timeView.setTextSize(40);
		timeView.setText("00:00");
		root.addView(timeView);
		recordButton = new Button(this);
		recordButton.setText("开始录音");
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recorder != null) {
					stopRecording();
				} else {
					startRecording();
				}
			}
		});
		root.addView(recordButton);
		uploadButton = new Button(this);
		uploadButton.setText("上传铃声");
		uploadButton.setVisibility(View.GONE);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EveCategoryEntry ring = new EveCategoryEntry();
				ring.name = outputFile.getName().substring(0, outputFile.getName().lastIndexOf('.'));
				ring.fileUrl = outputFile.getAbsolutePath();
				Intent intent = new Intent(EveRingtonRecorderActivity.this, EveUploadCategoryListActivity.class);
				intent.putExtra("uploadRing", ring);
				startActivity(intent);
			}
		});
		root.addView(uploadButton);
		setContentView(root);
		setTitle("录制铃声");
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
		}
	}

	private void startRecording() {
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			CustomToast.makeToast(this, "请允许录音权限", Toast.LENGTH_SHORT).show();
			return;
		}
		File dir = new File(StorageConfig.musicDir != null ? StorageConfig.musicDir
				: Environment.getExternalStorageDirectory().getAbsolutePath() + "/music");
		dir.mkdirs();
		outputFile = new File(dir, "录音" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".m4a");
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(outputFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			Logger.error(TAG, "record failed: " + e);
			recorder.release();
			recorder = null;
			CustomToast.makeToast(this, "录音失败", Toast.LENGTH_SHORT).show();
			return;
		}
		startTime = System.currentTimeMillis();
		recordButton.setText("停止录音");
		uploadButton.setVisibility(View.GONE);
		handler.post(tick);
	}

	private void stopRecording() {
		handler.removeCallbacks(tick);
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			Logger.error(TAG, "stop failed: " + e);
		}
		recorder.release();
		recorder = null;
		recordButton.setText("开始录音");
		uploadButton.setVisibility(View.VISIBLE);
		MediaScannerConnection.scanFile(this, new String[]{outputFile.getAbsolutePath()}, null, null);
	}

	@Override
	protected void onDestroy() {
		if (recorder != null) {
			stopRecording();
		}
		super.onDestroy();
	}
}
