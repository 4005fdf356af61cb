/*
 * Contract for a screen that shows or hides a wait dialog by mode, shows toasts and returns its
 * Activity.
 */
package com.qualero.app;

import android.app.Activity;

public interface ActivityAlert {

	void showWaitDialog(int waitDialogMode);
	
	void hideWaitDialog(int waitDialogMode);
	
	void showShortToast(String msg);
	
	void showLongToast(String msg);
	
	void showShortToast(int msgResId);
	
	void showLongToast(int msgResId);
	
	Activity getActivity();
}
