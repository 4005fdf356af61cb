/*
 * Teacher's list of sent school notices. It is a TchMsgSendInfoActivity set up by an instance
 * initializer with its layout and the "moreSchoolSendMsg" service name. It registers in
 * ABDApplication while alive, and its add button opens TchSchoolMsgSendActivity.
 */
package com.qualero.teacher.admin.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.qualero.ABDApplication;
import com.qualero.R;
import com.qualero.teacher.msginfo.TchMsgSendInfoActivity;

/**
 * 描述：已发校园通知.
 */
public class TchSchoolMsgSendInfoActivity extends TchMsgSendInfoActivity {

	{
		// The instance initializer runs while the object is constructed, well before onCreate, so
		// the superclass already sees these values when it builds the screen.
		layoutId = R.layout.t_msgnoticeinfo;
		moreService = "moreSchoolSendMsg";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ABDApplication.tchSchoolMsgSendInfoActivity = this;

		findViewById(R.id.addTxt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(TchSchoolMsgSendInfoActivity.this, TchSchoolMsgSendActivity.class));
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy, so the shared field never points at a screen in the
		// middle of being destroyed.
		ABDApplication.tchSchoolMsgSendInfoActivity = null;
		super.onDestroy();
	}
}
