/*
 * Gives a plain Activity a lazily built, non-cancelable progress dialog and toast helpers.
 * showWaitDialog and hideWaitDialog share one dialog field, and whichever runs first builds it.
 * onDestroy dismisses the dialog so its window does not outlive the activity.
 */
package com.qualero.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.Toast;

import com.qualero.R;

public class WaitDialogActivity extends Activity implements ActivityAlert {

	private AlertDialog waitDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // While this screen is in front, the volume keys adjust the media stream rather than the
	    // ringer.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	// mode 0: nothing, 1: show and hide, 2: show only, 3: hide only
	@Override
	public void showWaitDialog(int waitDialogMode) {
		// Modes 1 and 2 show the dialog; 0, 3 and any other value, such as 4, do nothing.
		if (0 != waitDialogMode) {
			if (2 == waitDialogMode || 1 == waitDialogMode) {
				if (null == waitDialog) {
					createWaitDialog();
				}
				waitDialog.show();
			}
		}
	}

	@Override
	public void hideWaitDialog(int waitDialogMode) {
		if (0 != waitDialogMode) {
			// Modes 1 and 3 hide the dialog; a hide before any show still builds the dialog first.
			if (3 == waitDialogMode || 1 == waitDialogMode) {
				if(null == waitDialog) {
					createWaitDialog();
				}
				// hide() keeps the dialog attached, so a later show() reuses the same instance.
				waitDialog.hide();
			}
		}
	}
	
	private void createWaitDialog() {
		waitDialog = new ProgressDialog(this, R.style.WaitDialogTheme);
		waitDialog.setMessage("\u3000请稍候...\u3000");
		// The back key cannot close it, so only hideWaitDialog or onDestroy remove it.
		waitDialog.setCancelable(false);
	}
	
	@Override
	public void showShortToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showLongToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void showShortToast(int msgResId) {
		Toast.makeText(this, msgResId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showLongToast(int msgResId) {
		Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public Activity getActivity() {
		return this;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (null != waitDialog) {
			// Dismissing releases the dialog's window; a null field means no show or hide ever
			// ran.
			waitDialog.dismiss();
		}
	}
}
