/*
 * Homework-message detail screen that reuses the received-message detail and adds a reply action.
 * The header button opens MsgZuoyeSendActivity addressed to the sending teacher, using the
 * teacherid and name extras from this screen's own intent.
 */
package com.qualero.msginfozuoye;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.qualero.R;
import com.qualero.msginfo.MsgReceiveInfoDetailActivity;
import com.qualero.msgsendzuoye.MsgZuoyeSendActivity;

public class MsgZuoyeReceiveInfoDetailActivity extends MsgReceiveInfoDetailActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 回复给发信老师
		findViewById(R.id.headbutton2_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MsgZuoyeReceiveInfoDetailActivity.this, MsgZuoyeSendActivity.class);
				// The extras are passed on unchanged. If one is missing, the send screen receives
				// null for it.
				i.putExtra("toid", getIntent().getStringExtra("teacherid"));
				i.putExtra("toname", getIntent().getStringExtra("name"));
				startActivity(i);
			}
		});
	}
}
