package com.fenvotix.radiogranada.objects;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fenvotix.radiogranada.activities.HomeActivity;

import java.io.IOException;

/**
 * Streams HomeActivity.radioStreamURL on the music stream. Every change of state is broadcast as
 * an intent whose action HomeActivity's RadioUpdateReceiver listens for.
 */
public class RadioSignal extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

	private final IBinder binder = new RadioBinder();
	private MediaPlayer mp;
	private boolean prepared = false;

	public class RadioBinder extends Binder {
		public RadioSignal getService() {
			return RadioSignal.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mp = new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
		mp.setOnInfoListener(this);
		prepare();
		sendBroadcast(new Intent("CREATED"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		sendBroadcast(new Intent("STARTED"));
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Resets the player onto the current radioStreamURL; the next play() prepares that stream.
	 */
	public void prepare() {
		prepared = false;
		mp.reset();
		try {
			mp.setDataSource(HomeActivity.radioStreamURL);
		} catch (IOException e) {
			Log.e("RadioSignal.prepare", e.toString(), e);
			sendBroadcast(new Intent("ERROR"));
		}
	}

	public void play() {
		if (prepared) {
			start();
		} else {
			mp.prepareAsync();
		}
	}

	public void stop() {
		prepare();
		sendBroadcast(new Intent("STOPPED"));
	}

	private void start() {
		mp.start();
		sendBroadcast(new Intent("PLAYING"));
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		prepared = true;
		sendBroadcast(new Intent("PREPARED"));
		start();
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		prepare();
		sendBroadcast(new Intent("COMPLETED"));
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		prepare();
		sendBroadcast(new Intent("ERROR"));
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer player, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			sendBroadcast(new Intent("BUFFERING_START"));
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			sendBroadcast(new Intent("BUFFERING_END"));
		}
		return false;
	}

	@Override
	public void onDestroy() {
		mp.release();
		sendBroadcast(new Intent("DESTROYED"));
		super.onDestroy();
	}
}
