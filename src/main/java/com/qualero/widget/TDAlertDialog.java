/*
 * Confirmation popup built on PopDialog: the constructor inflates the layout, installs it with
 * setView, fills in the message and wires cancel to dismiss. The activity is kept so that show()
 * needs no argument.
 */
package com.qualero.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualero.R;

/**
 * 确认对话框：标题、提示信息、取消和确定。确定的处理由调用方设置（自己关闭对话框）。
 */
public class TDAlertDialog extends PopDialog {

	private Activity context;
	private TextView titleTxt;
	private TextView submitB;

	public TDAlertDialog(Activity context, String msg) {
		this.context = context;
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.tdalertview, null);
		this.setView(view);

		titleTxt = (TextView) view.findViewById(R.id.titleTxt);
		((TextView) view.findViewById(R.id.msg)).setText(msg);
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TDAlertDialog.this.dismiss();
			}
		});
		submitB = (TextView) view.findViewById(R.id.submit);
	}

	public void setTitleTxt(String title) {
		// Until this is called the title keeps whatever text the layout gives it.
		titleTxt.setText(title);
	}

	public void setSubmitListener(View.OnClickListener listener) {
		// Replaces any earlier submit listener; with none set, tapping submit runs no handler.
		submitB.setOnClickListener(listener);
	}

	public void show() {
		super.show(context);
	}
}
