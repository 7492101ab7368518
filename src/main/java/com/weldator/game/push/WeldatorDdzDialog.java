/*
 * Activity shown as a reminder dialog. It reads the title, message and options from its launching
 * intent, plays a bundled tone and vibrates as those options allow, and wires its two buttons to
 * listener objects that read the package-visible fields and finish the activity. The media player
 * created in onCreate is released in onDestroy.
 */
package com.weldator.game.push;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.weldator.game.ddz.R;
import com.weldator.game.net.AppUtil;

public class WeldatorDdzDialog extends Activity {

	/**
	 * pushId, openMode and openIntent are package-visible so that ConfirmClickListener can read
	 * them after onCreate has filled them in.
	 */
	int pushId;
	int openMode;
	Intent openIntent;
	private String title;
	private String message;
	private MediaPlayer mediaPlayer;
	private boolean ringEnabled;
	private boolean vibrateEnabled;
	private boolean disableCancel;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// requestWindowFeature has to run before setContentView; Android throws an exception if it
		// is called afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weldator_ddz_dialog);
		
		Intent intent = getIntent();
		pushId = intent.getIntExtra("pushId", 0);
		title = intent.getStringExtra("title");
		message = intent.getStringExtra("message");
		// Ring and vibrate default to true when the extras are absent.
		ringEnabled = intent.getBooleanExtra("ring", true);
		vibrateEnabled = intent.getBooleanExtra("vibrate", true);
		openMode = intent.getIntExtra("openMode", 0);
		openIntent = intent.getParcelableExtra("openIntent");
		disableCancel = intent.getBooleanExtra("disCancel", false);//是否显示取消按钮,传过来的取消按钮,这里对取消按钮设置隐藏
		AppUtil.logDebug();
		mediaPlayer = MediaPlayer.create(this, R.raw.warningtone);		
		if (ringEnabled) {
			mediaPlayer.start();
		}		
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (vibrateEnabled) {
			// The pattern is in milliseconds: wait 1000, vibrate 50, pause 50, vibrate 100, pause
			// 50. A repeat index of -1 plays it once.
			long[] pattern = { 1000L, 50L, 50L, 100L , 50L};
			vibrator.vibrate(pattern, -1);
		}
		
		TextView titleTextView = (TextView)findViewById(R.id.ddz_dialog_title);
		TextView contentTextView = (TextView)findViewById(R.id.ddz_dialog_content);
		Button confireButton = (Button)findViewById(R.id.ddz_dialog_confirm_btn);
		Button cancelButton = (Button)findViewById(R.id.ddz_dialog_cancel_btn);
		titleTextView.setText(title);
		contentTextView.setText(message);
		confireButton.setOnClickListener(confirmListener);
		cancelButton.setOnClickListener(cancelListener);
		if (disableCancel) {
			cancelButton.setVisibility(View.GONE);
		}
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}	
	
    /**
     * Field initializers run during construction, so both listeners exist before onCreate attaches
     * them to the buttons.
     */
    private View.OnClickListener confirmListener = new ConfirmClickListener(this);
    private View.OnClickListener cancelListener = new CancelClickListener(this);
}
