/*
 * Shows a prompt that can appear over the lock screen when a scheduled match alarm fires. onCreate
 * turns the screen on, loops the default alarm ringtone through a MediaPlayer, and shows a
 * two-button dialog whose listeners receive the mode, level and in-game flag from the launching
 * intent. A Timer task is scheduled 59 seconds out as a timeout. onDestroy stops and releases the
 * player and cancels both the Timer and the task, so all three are tied to the activity's
 * lifetime.
 */
package com.weldator.game.ddz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.weldator.game.net.AppUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmActivity extends Activity {
	static String TAG = "cocos2d-x debug: AlarmActivity";

	/**
	 * Created once per activity instance; a Timer cannot schedule again after cancel(), so each
	 * alarm prompt needs a new activity instance.
	 */
	private final Timer timer = new Timer();
	private TimerTask timerTask;
	private MediaPlayer mediaPlayer = null;
	Handler handler = new AlarmHandler(this);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before any content is attached to the window, which is why
		// it comes straight after super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		AppUtil.logDebug();
		final Intent intent = getIntent();
		final boolean inKukuDdz = intent.getBooleanExtra("isInKuKuDDZ", false);
		final String mode = intent.getStringExtra("mode");
		final String level = intent.getStringExtra("level");
		// A failure to open, prepare or start the ringtone is only printed; the dialog below is
		// still shown, just without sound.
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(this,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
			mediaPlayer.prepare();
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage("酷酷斗地主比赛马上开始啦，是否进入?")
				.setPositiveButton("确认",
						new LaunchMainClickListener(this, inKukuDdz, mode,
								level))
				.setNegativeButton("取消", new FinishClickListener(this))
				.create();
		AppUtil.logDebug();
		// Not cancelable, so the back key and outside taps cannot dismiss it; only a button or the
		// timeout task ends the prompt.
		dialog.setCancelable(false);
		dialog.show();
		AppUtil.logDebug();
		timerTask = new AlarmTimeoutTask(this);
		// 59000 ms, so the timeout task fires one second short of a minute after the dialog
		// appears.
		timer.schedule(timerTask, 59000);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}

			timer.cancel();
			if (timerTask != null) {
				timerTask.cancel();
			}
		} catch (Exception e) {
			// ignore here
		}
	}

}
