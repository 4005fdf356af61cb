package com.qualero.teacher.admin.msg;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.util.HttpReturnJsonUtil;

import java.util.Map;

import org.json.JSONObject;

public class TchSchoolMsgSendActivity extends WaitDialogActivity {

	public static int RESULT_CODE_CHOOSE = 31;

	private LinearLayout chkLL;
	private EditText msgtitle, msgcontent;

	/**
	 * Kept as the string "0" or "1" because it is sent as is in the "isnoticemsg" parameter.
	 */
	private String isNoticeMsg = "0";
	private ImageView chkIV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_msgsend);
		LinearLayout mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
		mainlayout.setOnTouchListener(new View.OnTouchListener() {// 主界面收起软键盘
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							break;
						}
						// Returning false lets the touch go on to normal handling, so focus and
						// scrolling still work after the keyboard is hidden.
						return false;
					}
				});
		ScrollView scrolllayout = (ScrollView) findViewById(R.id.scrolllayout);
		// Touches on the scroll area may not reach the main layout's listener, so this area gets
		// its own listener with the same keyboard-hiding logic.
		scrolllayout.setOnTouchListener(new View.OnTouchListener() {// 副界面收起软键盘
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							break;
						}
						return false;
					}
				});

		// ---设置导航栏上的返回按钮显示---
		((TextView) findViewById(R.id.headtitle)).setText("校园通知");
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TchSchoolMsgSendActivity.this.onBackPressed();
			}
		});
		// ---设置返回按钮显示结束---
		chkLL = (LinearLayout) findViewById(R.id.chkLL);
		chkLL.setVisibility(View.VISIBLE);
		chkIV = (ImageView) findViewById(R.id.chk);
		chkLL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap flips the flag between "0" and "1" and switches the check icon to
				// match, so the icon always shows the value that will be sent.
				if ("0".equals(isNoticeMsg)) {
					chkIV.setImageResource(R.drawable.choose_y);
					isNoticeMsg = "1";
				} else {
					chkIV.setImageResource(R.drawable.choose_n);
					isNoticeMsg = "0";
				}
			}
		});

		msgtitle = (EditText) findViewById(R.id.msgtitle);
		msgcontent = (EditText) findViewById(R.id.msgcontent);
		// The layout is shared with other message forms: here the type and recipient sections are
		// hidden and the title section, which may be hidden by default, is made visible.
		findViewById(R.id.msgtypeLL).setVisibility(View.GONE);
		findViewById(R.id.msgtoLL).setVisibility(View.GONE);
		findViewById(R.id.msgtitleLL)
				.setVisibility(View.VISIBLE);

		findViewById(R.id.submit)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						sendMsg();
					}
				});
	}

	private void sendMsg() {
		// Both inputs are trimmed, so text made only of spaces counts as empty and is rejected by
		// the checks below.
		String msgtitleS = msgtitle.getText().toString().trim();
		String msgcontentS = msgcontent.getText().toString().trim();
		if (msgtitleS.length() < 1) {
			showShortToast("请输入发送标题");
		} else if (msgcontentS.length() < 1) {
			showShortToast("请输入发送内容");
		} else {
			Map<String, String> paramsMap = ((ABDApplication) getApplication())
					.getJsonTokenMap();
			paramsMap.put("s", "sendSchoolMsg");
			paramsMap.put("title", msgtitleS);
			// A fixed label is put before the typed text, so the server receives the prefixed
			// content while the title is sent as typed.
			paramsMap.put("content", "校园通知：" + msgcontentS);
			paramsMap.put("isnoticemsg", isNoticeMsg);
			new GKHttp(this).requestReJSONObjectAsync(
					"http://203.0.113.1/app/teacher/teacher.app", false, 1, paramsMap,
					new GKHttp.AsyncCallBack<JSONObject>() {
						@Override
						public void onHttpReturn(JSONObject result) {
							if (result == null) {
								// A null result means the request failed, and a general failure
								// message from the string resources is shown.
								showShortToast(R.string.toast_http_fail2);
							} else if (HttpReturnJsonUtil.isSuccess(result)) {
								showShortToast("通知发送成功");
								// The fields are cleared only on success, so after a failure the
								// user can send the same text again. The flag keeps its value.
								msgtitle.setText("");
								msgcontent.setText("");
							} else {
								// When the server answers without success, the error message taken
								// from its reply is shown as is.
								showShortToast(HttpReturnJsonUtil
										.getErrorMsg(result));
							}
						}
					});
		}
	}
}
