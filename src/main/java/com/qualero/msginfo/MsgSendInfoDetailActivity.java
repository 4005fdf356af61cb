/*
 * Shows one sent message from the values in its intent, then sends "readSendMsg" for its id and
 * redraws the recipient status line from the reply. The raw read-status array from that reply is
 * kept and handed back on back-press with RESULT_CODE_NEW_READST, so the list screen can update
 * its row. Deleting asks for confirmation, then sends "delSendMsg", and on success finishes with
 * RESULT_CODE_DELETE and the message id.
 */
package com.qualero.msginfo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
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
import com.qualero.util.DateUtil;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.TDAlertDialog;

import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgSendInfoDetailActivity extends WaitDialogActivity {

	private String msgId;
	
	private LinearLayout waitingLL,showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;

	/**
	 * Null until readMsg succeeds; onBackPressed returns a result only when it is set.
	 */
	private String newReasSt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msginfodetail);
		((TextView) findViewById(R.id.headtitle)).setText("已发信息");
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		TextView headtitle2 = (TextView) findViewById(R.id.headtitle2);
		headtitle2.setText("发送给"+getIntent().getStringExtra("name") + "的信息");

		Button deleteButton = (Button) findViewById(R.id.delete);
		deleteButton.setText("删除");
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final TDAlertDialog dlg = new TDAlertDialog(
						MsgSendInfoDetailActivity.this, "此信息将被删除");
				dlg.setSubmitListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteMsg();
						dlg.dismiss();
					}
				});
				dlg.setTitleTxt("删除");
				dlg.show();
			}
		});

		msgId = getIntent().getStringExtra("msgid");
		
		waitingLL = (LinearLayout)findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout)findViewById(R.id.showLayout);
		refreshTV = (TextView)findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar)findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕\u3000重新加载");
		refreshTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		// Intent values appear at once; readMsg replaces the recipient line only if its reply
		// succeeds, otherwise the passed text stays.
		showMsg();	
		readMsg();
	}

	private void showMsg() {
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		waitingLL.setVisibility(View.GONE);
		
		// The list passes "time" as a millisecond string, parsed here into a Timestamp.
		Timestamp time = new Timestamp(Long.valueOf(getIntent().getStringExtra("time")));
		((TextView)findViewById(R.id.time)).setText(DateUtil.formatTimestampToStr1(time));
		((TextView)findViewById(R.id.msg)).setText(getIntent().getStringExtra("content"));
		((TextView)findViewById(R.id.sendto)).setText(Html.fromHtml(getIntent().getStringExtra("readst")));
		
		showLayout.setVisibility(View.VISIBLE);
	}
	
	private void readMsg() {

		Map<String, String> paramsMap = ((ABDApplication) getApplication())
				.getJsonTokenMap();
		paramsMap.put("s", "readSendMsg");
		paramsMap.put("msgid", msgId);
		new GKHttp(MsgSendInfoDetailActivity.this).requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false,
				0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if (result != null && HttpReturnJsonUtil.isSuccess(result)) {

							try {
								JSONArray ja = result.getJSONObject("detail")
										.getJSONArray("readst");
								// Kept in raw JSON form so the list can parse it back into an
								// array.
								newReasSt = ja.toString();
								String readst = "";
								for (int i = 0, l = ja.length(); i < l; i++) {
									JSONObject jo = ja.getJSONObject(i);
									// Separators go only between entries, so no trailing line
									// break is rendered.
									if(i > 0){
										readst += "<br/>";
									}
									// Names and statuses are HTML-escaped so Html.fromHtml shows
									// them as plain text.
									readst += TextUtils.htmlEncode(jo.getString("tnamer")) + "  "
											+ TextUtils.htmlEncode(jo.getString("read"));
								}

								((TextView) MsgSendInfoDetailActivity.this
										.findViewById(R.id.sendto))
										.setText(Html.fromHtml(readst));
							} catch (Exception e) {
							}
						}
					}
				});
	}

	private void deleteMsg() {

		Map<String, String> paramsMap = ((ABDApplication) getApplication())
				.getJsonTokenMap();
		paramsMap.put("s", "delSendMsg");
		paramsMap.put("msgid", msgId);
		new GKHttp(MsgSendInfoDetailActivity.this).requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false,
				1, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {
							showShortToast("信息删除成功");
							Intent data = new Intent();
							data.putExtra("msgid", msgId);
							setResult(MsgSendInfoActivity.RESULT_CODE_DELETE,
									data);
							// Finishing directly skips onBackPressed, so this delete result is not
							// replaced by a read-status result.
							finish();
						} else {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
					}
				});
	}

	@Override
	public void onBackPressed() {
		// Without a successful readMsg no result is set and the list row keeps its old status.
		if(newReasSt != null){
			Intent data = new Intent();
			data.putExtra("msgid", msgId);
			data.putExtra("newreasst", newReasSt);
			setResult(MsgSendInfoActivity.RESULT_CODE_NEW_READST, data);
		}
		super.onBackPressed();
	}

}
