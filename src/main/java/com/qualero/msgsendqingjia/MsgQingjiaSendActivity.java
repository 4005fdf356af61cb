/*
 * Composes a message and sends it to one or more teacher recipients. Recipients come either from
 * the "toid"/"toname" intent extras, which also set the message type to "1002", or from
 * MsgSendToChooseActivity through onActivityResult. Both paths add an id to toIds and a removable
 * name chip to msgto, keeping the two in step. sendMsg checks the text and recipients, joins toIds
 * with commas, adds a prefix chosen by the message type, and posts the request, closing the screen
 * on success.
 */
package com.qualero.msgsendqingjia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.msgsend.MsgSendToChooseActivity;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.WordWrapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MsgQingjiaSendActivity extends WaitDialogActivity {

	private EditText msgcontent;

	private ImageView add;

	private WordWrapView msgto;

	/**
	 * Set to "1002" when the screen opens with a toid extra and to "2" otherwise. sendMsg sends it
	 * as msgtype and divides it by 1000 to choose the prefix.
	 */
	private String selectedMsgType = null;

	/**
	 * onActivityResult accepts a result only when the result code equals this value; the request
	 * code is not checked.
	 */
	public static int RESULT_CODE_CHOOSE = 31;

	/**
	 * Holds plain ids, unlike the chooser's "id-name" strings. Insertion order is the order in
	 * which they are sent.
	 */
	private List<String> toIds = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msgsendqingjia);

		((LinearLayout) findViewById(R.id.mainlayout))
				.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Only the initial press hides the keyboard. Returning false leaves the
						// event unconsumed, so scrolling and child clicks still work.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
						return false;
					}
				});
		((ScrollView) findViewById(R.id.scrolllayout))
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
						return false;
					}
				});

		((TextView) findViewById(R.id.headtitle)).setText("请假");
		ImageView headback = ((ImageView) findViewById(R.id.headback));
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// 回复_从外部传入信息 toid toname
		final String toId;
		final String toName;
		toId = getIntent().getStringExtra("toid");
		msgto = (WordWrapView) findViewById(R.id.msgto);
		// A non-empty toid presets that recipient with its name chip and marks the message as type
		// "1002".
		if (toId != null && toId.length() > 0) {
			toName = getIntent().getStringExtra("toname");
			selectedMsgType = "1002";
			toIds.add(toId);
			final TextView textview = (TextView) LayoutInflater.from(this)
					.inflate(R.layout.msgsendto_item, null);
			textview.setText(toName);
			textview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The chip count stands in for the recipient count, because every id in toIds
					// has exactly one chip. Refusing when only one chip remains keeps at least one
					// recipient.
					if (msgto.getChildCount() <= 1) {
						showShortToast("至少保留一个收信人");
						return;
					}
					toIds.remove(toId);
					msgto.removeView(textview);
				}
			});
			msgto.addView(textview);
		} else {
			selectedMsgType = "2";
		}
		msgcontent = (EditText) findViewById(R.id.msgcontent);

		add = (ImageView) findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MsgQingjiaSendActivity.this,
						MsgSendToChooseActivity.class);
				startActivityForResult(i, 1);
			}
		});

		((Button) findViewById(R.id.submit))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						sendMsg();
					}
				});
	}

	/**
	 * Stops at the first failed check with a toast, in order: empty trimmed text first, then no
	 * recipients.
	 */
	private void sendMsg() {
		String msgcontentS = msgcontent.getText().toString().trim();
		if (msgcontentS.length() < 1) {
			showShortToast("请输入发送内容");
			return;
		}
		if (toIds.size() < 1) {
			showShortToast("请选择收信人");
			return;
		}
		Map<String, String> paramsMap = ((ABDApplication) getApplication())
				.getJsonTokenMap();
		paramsMap.put("s", "sendMsg");
		// For example, toIds ["5","9"] becomes "5,9". The length check keeps a comma from
		// appearing before the first id.
		String paramToId = "";

		for (String toId : toIds) {
			if (paramToId.length() > 0) {
				paramToId += ",";
			}
			paramToId += toId;
		}
		paramsMap.put("teachers", paramToId);
		// With "1002", 1002/1000 is 1, so the text gets the reply prefix. With "2", 2/1000 is 0,
		// so it gets no prefix.
		paramsMap.put("msgtype", selectedMsgType);

		// Message types of 1000 and above are replies
		paramsMap.put(
				"msg",
				(Integer.valueOf(selectedMsgType) / 1000 > 0 ? "回复" : "")
						+ "请假："
						+ msgcontentS);
		new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false,
				1, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						// On a null result or a server error the screen stays open with the typed
						// text intact, so the user can send again.
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
							return;
						}
						if (HttpReturnJsonUtil.isSuccess(result)) {
							showShortToast("信息发送成功");
							msgcontent.setText("");
							finish();
						} else {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_CODE_CHOOSE == resultCode) {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			ArrayList<String> choseToIds = data.getStringArrayListExtra("ids");
			for (String choseToId : choseToIds) {
				// Splits at the first hyphen, so "7-T1" gives id "7" and name "T1", and any later
				// hyphens stay in the name.
				int index = choseToId.indexOf("-");
				final String id = choseToId.substring(0, index);
				final String name = choseToId.substring(index + 1);
				// Ids already present, including a preset reply recipient, are skipped, so
				// choosing the same teacher again adds no duplicate id or chip.
				if (!toIds.contains(id)) {
					toIds.add(id);
					final TextView textview = (TextView) layoutInflater
							.inflate(R.layout.msgsendto_item, null);
					textview.setText(name);
					textview.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (msgto.getChildCount() <= 1) {
								showShortToast("至少保留一个收信人");
								return;
							}
							toIds.remove(id);
							msgto.removeView(textview);
						}
					});
					msgto.addView(textview);
				}
			}
		}
	}
}
