package cn.zenvoria.gpsy.intercom;

import android.media.MediaRecorder;

/** Records the intercom voice message from the microphone to AuthKeyProvider's file */
public class IntercomManager {
	private static IntercomManager instance;
	private MediaRecorder recorder;

	public static synchronized IntercomManager getInstance() {
		if (instance == null) {
			instance = new IntercomManager();
		}
		return instance;
	}

	/** 1000 when recording has started, 1001 when the recorder could not start */
	public int startRecord() {
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(AuthKeyProvider.getFilePath());
			recorder.prepare();
			recorder.start();
			return 1000;
		} catch (Exception e) {
			stopRecord();
			return 1001;
		}
	}

	public void stopRecord() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
	}
}
