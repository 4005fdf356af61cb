/*
 * Sent-leave list built on MsgSendInfoActivity; it overrides only the service name and the detail
 * class. It registers itself in ABDApplication.msgQingjiaSendInfoActivity. Around the superclass
 * onCreate and onDestroy, it saves and restores ABDApplication.msgSendInfoActivity, so that field
 * keeps whatever it held before.
 */
package com.qualero.msginfoqingjia;

import android.os.Bundle;

import com.qualero.ABDApplication;
import com.qualero.msginfo.MsgSendInfoActivity;

// 已发请假列表
public class MsgQingjiaSendInfoActivity extends MsgSendInfoActivity implements
		MsgInfoQingjiaTabActivity.TabOnActivityResultListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate so that anything the superclass stores in this shared field
		// is put back afterwards.
		MsgSendInfoActivity sendInfo = ABDApplication.msgSendInfoActivity;
		super.onCreate(savedInstanceState);
		// 已发信息界面的位置不占用
		ABDApplication.msgSendInfoActivity = sendInfo;
		ABDApplication.msgQingjiaSendInfoActivity = this;
	}

	@Override
	protected String listService() {
		return "moreQingjiaSendMsg";
	}

	@Override
	protected Class<?> detailClass() {
		return MsgQingjiaSendInfoDetailActivity.class;
	}

	@Override
	protected void onDestroy() {
		// Saved and restored in the same way, so destroying this list leaves the general sent
		// list's reference unchanged.
		MsgSendInfoActivity sendInfo = ABDApplication.msgSendInfoActivity;
		super.onDestroy();
		ABDApplication.msgSendInfoActivity = sendInfo;
		ABDApplication.msgQingjiaSendInfoActivity = null;
	}
}
