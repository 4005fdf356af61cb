/*
 * Wraps a full-window, focusable PopupWindow over a dimmed background. setView must run before
 * show or dismiss, since only setView creates the window, and calling it again replaces the
 * window.
 */
package com.qualero.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/**
 * 铺满整个窗口的弹出框（半透明背景），子类用 setView 设置内容，show(Activity) 显示。
 */
public class PopDialog {
	private PopupWindow pop;

	public void setView(View view) {
		pop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		pop.setBackgroundDrawable(new ColorDrawable(0x80000000));
		pop.setFocusable(true);//获取焦点，内容里的输入框和按键才可用
	}

	protected void show(Activity activity) {
		// Anchored on the decor view with CENTER and zero offsets; the MATCH_PARENT size makes it
		// cover the whole window.
		pop.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	public void dismiss() {
		pop.dismiss();
	}
}
