/*
 * Shows one received message passed in through intent extras and offers reply and delete. Opening
 * it also sends a read request when the caller passed an isread value other than 1. A confirmed
 * delete goes to the server, and on success the activity returns RESULT_CODE_DELETE with the msgid
 * so the list screen drops that row, then closes.
 */
package com.qualero.teacher.msginfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.teacher.msgsend.TchMsgSendActivity;
import com.qualero.util.DateUtil;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.TDAlertDialog;

import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONObject;

public class TchMsgReceiveInfoDetailActivity extends WaitDialogActivity{
	private String msgId;
	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_msginfodetail);
		((TextView) findViewById(R.id.headtitle)).setText("已收信息");
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView headtitle2 = (TextView) findViewById(R.id.headtitle2);
		final String parentName = getIntent().getStringExtra("name");
    	final String studentId = getIntent().getStringExtra("studentid");
    	// Defaults to 1 when absent and is passed on to the reply screen unchanged.
    	final int msgType = getIntent().getIntExtra("msgtype", 1);
		headtitle2.setText(parentName+"发来的信息");
		Button replyButton = (Button) findViewById(R.id.headbutton2_1);
		replyButton.setText("回复");
		replyButton.setVisibility(View.VISIBLE);
		replyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// The reply is addressed by student id, with totype 1, to the send screen.
				i.putExtra("totype", 1);
				i.putExtra("toname", parentName);
				i.putExtra("toid", studentId);
				i.putExtra("msgtype", msgType);
				i.setClass(TchMsgReceiveInfoDetailActivity.this, TchMsgSendActivity.class);
				startActivity(i);
			}});
		Button deleteButton = (Button) findViewById(R.id.delete);
		deleteButton.setText("删除");
		deleteButton.setVisibility(View.VISIBLE);
		// Deleting needs confirmation in a dialog; only its submit button calls deleteMsg.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    final TDAlertDialog dlg = new TDAlertDialog(TchMsgReceiveInfoDetailActivity.this,"此信息将被删除");
				dlg.setSubmitListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					   deleteMsg();
					   dlg.dismiss();
					}
				});
				dlg.setTitleTxt("删除");
				dlg.show();
			}});
		msgId = getIntent().getStringExtra("msgid");
		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout) findViewById(R.id.showLayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		// Tapping the retry text does nothing on this screen.
		refreshTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		((TextView) findViewById(R.id.sendto)).setVisibility(View.GONE);
		showMsg();
		//设置已读
		if(getIntent().getIntExtra("isread", 0)!=1){
			readMsg();
		}
	}
	/**
	 * Fills in the time and text from the extras without any request. The time extra must be a
	 * decimal millisecond string, as the list screen passes it, for Long.valueOf to parse.
	 */
	private void showMsg(){
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		waitingLL.setVisibility(View.GONE);
		Timestamp time = new Timestamp(Long.valueOf(getIntent().getStringExtra("time")));
		((TextView) findViewById(R.id.time)).setText(DateUtil.formatTimestampToStr1(time));
		((TextView) findViewById(R.id.msg)).setText(getIntent().getStringExtra("content"));
		showLayout.setVisibility(View.VISIBLE);
	}
	/**
	 * Tells the server the message was read; the reply is not examined.
	 */
	private void readMsg(){
		Map<String,String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap();
        paramsMap.put("s", "readRecMsg");
        paramsMap.put("msgid", msgId);
		new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.29/app/teacher/teacher.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result) {
			}
		});
	}
	/**
	 * A failed or rejected delete shows a toast and keeps the screen open so the user can try
	 * again.
	 */
	private void deleteMsg(){
		Map<String,String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap();
        paramsMap.put("s", "delRecMsg");
        paramsMap.put("msgids", msgId);
		new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.29/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result==null){
					showShortToast(R.string.toast_http_fail2);
				}else{
					if(HttpReturnJsonUtil.isSuccess(result)){
						showShortToast("信息删除成功");
						Intent data = new Intent();
						data.putExtra("msgid", msgId);
						// The list screen matches this code in onTabActivityResult and removes the
						// row with this msgid.
						setResult(TchMsgReceiveInfoActivity.RESULT_CODE_DELETE, data);
						finish();
					}else{
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
		});
	}
}
