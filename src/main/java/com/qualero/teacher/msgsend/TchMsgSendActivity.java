/*
 * Composes and sends a teacher's message to students or classes. onCreate builds the list of
 * selectable message types. When launched with a "toid" extra, it also preloads that recipient as
 * a removable chip in msgto. The add button opens TchMsgSendToChooseActivity, and the "id-name"
 * entries it returns arrive in onActivityResult and are merged into the same chips. toIds, toType
 * and selectedMsgType are the state that sendMsg reads: it checks content and recipients, joins
 * the ids with commas and posts them with the type and a prefixed content string. Each chip's
 * click listener keeps toIds and the visible chips in step.
 */
package com.qualero.teacher.msgsend;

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
import com.qualero.constant.StringConstant;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.MsgSendSelectView;
import com.qualero.widget.MsgTypeDialog;
import com.qualero.widget.WordWrapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TchMsgSendActivity extends WaitDialogActivity {

	/**
	 * Result code that TchMsgSendToChooseActivity sets on confirm; onActivityResult matches on
	 * this rather than on the request code 1 used to launch the chooser.
	 */
	public static int RESULT_CODE_CHOOSE = 31;

	private MsgSendSelectView msgtype;
	private WordWrapView msgto;
	private EditText msgcontent;
	private ImageView add;

	private MsgTypeDialog msgTypeDialog;

	/**
	 * Message-type code kept as a string. Codes of 1000 or more carry a sender type in the
	 * thousands, and they make sendMsg prefix the content with 回复.
	 */
	private String selectedMsgType = null;
	/**
	 * Recipient ids in chip order, kept free of duplicates; sendMsg joins them, so ["7","9"] is
	 * sent as "7,9".
	 */
	private List<String> toIds = new ArrayList<String>();
	/**
	 * 1 sends to students and 2 to classes (banjis); the value is also passed to the chooser so it
	 * lists the same kind.
	 */
	private int toType = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_msgsend);

		((LinearLayout) findViewById(R.id.mainlayout))
				.setOnTouchListener(new View.OnTouchListener() {
					// Hides the keyboard on any touch-down outside the editor and returns false,
					// so the event still reaches child views and scrolling.
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
						return false;
					}
				});
		((ScrollView) findViewById(R.id.scrolllayout))
				.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
						return false;
					}
				});

		((TextView) findViewById(R.id.headtitle)).setText("信息");
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});

		List<String[]> msgTypeList = new ArrayList<String[]>();
		final String toId = getIntent().getStringExtra("toid");
		msgto = (WordWrapView) findViewById(R.id.msgto);

		String msgTypeTxt;
		// Without a preset recipient, every teacher type is offered and the first entry of the
		// entry set is preselected, so that set must not be empty.
		if (toId == null || toId.length() <= 0) {
			for (Map.Entry<Integer, String> e : StringConstant
					.teacherMsgTypeNameEntrySet()) {
				msgTypeList.add(new String[] { e.getKey() + "",
						e.getValue(),
						StringConstant.getTeacherMsgTypeIcon(e.getKey()) + "" });
			}
			selectedMsgType = msgTypeList.get(0)[0];
			msgTypeTxt = msgTypeList.get(0)[1];
		} else {
			// 接收单条信息
			final String toName = getIntent().getStringExtra("toname");
			// The extra packs two values: 1003 gives realType 3 and msgFromType 1. The -1 default
			// means there is no source message to reply to.
			int msgType = getIntent().getIntExtra("msgtype", -1);
			int realType = msgType % 1000;
			int msgFromType = msgType / 1000;

			TextView textview;
			if (msgType == -1) {
				// 无类别：新信息（通讯录发信）
				for (Map.Entry<Integer, String> e : StringConstant
						.teacherMsgTypeNameEntrySet()) {
					msgTypeList.add(new String[] { e.getKey() + "",
							e.getValue(),
							StringConstant.getTeacherMsgTypeIcon(e.getKey()) + "" });
				}
				selectedMsgType = msgTypeList.get(0)[0];
				msgTypeTxt = msgTypeList.get(0)[1];
			} else if (msgFromType == StringConstant.MSG_FROM_TYPE_TEACHER) {
				// 回复老师消息
				selectedMsgType = msgType + "";
				msgTypeTxt = StringConstant
						.getTeacherMsgTypeName(realType);
				for (Map.Entry<Integer, String> e : StringConstant
						.teacherMsgTypeNameEntrySet()) {
					if (e.getKey() == realType) {
						msgTypeList.add(new String[] {
								selectedMsgType,
								e.getValue(),
								StringConstant.getTeacherMsgTypeIcon(realType)
										+ "" });
					} else {
						msgTypeList
								.add(new String[] {
										e.getKey() + "",
										e.getValue(),
										StringConstant
												.getTeacherMsgTypeIcon(e.getKey())
												+ "" });
					}
				}
			} else {
				// 回复家长消息
				selectedMsgType = (StringConstant.MSG_FROM_TYPE_PARENT * 1000 + realType)
						+ "";
				// For a parent message the code is rebuilt from MSG_FROM_TYPE_PARENT, and one
				// parent-type entry is placed first in the list, ahead of all teacher types.
				msgTypeTxt = StringConstant
						.getParentMsgTypeName(realType);
				msgTypeList
						.add(new String[] {
								selectedMsgType,
								msgTypeTxt,
								StringConstant.getParentMsgTypeIcon(realType)
										+ "" });
				for (Map.Entry<Integer, String> e : StringConstant
						.teacherMsgTypeNameEntrySet()) {
					msgTypeList.add(new String[] { e.getKey() + "",
							e.getValue(),
							StringConstant.getTeacherMsgTypeIcon(e.getKey())
									+ "" });
				}
			}

			// The preset recipient enters toIds here; chooser results later add only ids not
			// already present.
			toIds.add(toId);
			toType = getIntent()
					.getIntExtra("totype", 1);
			textview = (TextView) LayoutInflater.from(this).inflate(
					R.layout.t_msgsendto_item, null);
			textview.setText(toName);
			textview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Counts chips rather than toIds, so the last visible recipient can never be
					// removed.
					if (msgto.getChildCount() <= 1) {
						showShortToast("至少保留一个收信人");
					} else {
						toIds.remove(toId);
						msgto.removeView(textview);
					}
				}
			});
			msgto.addView(textview);
		}

		msgcontent = (EditText) findViewById(R.id.msgcontent);

		msgtype = (MsgSendSelectView) findViewById(R.id.msgtype);
		msgtype.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// The dialog is built once and keeps the msgTypeList filled above; a selection
				// updates the label and selectedMsgType together.
				if (msgTypeDialog == null) {
					msgTypeDialog = new MsgTypeDialog(TchMsgSendActivity.this,
							new MsgTypeDialog.OnDataSelectListener() {
								@Override
								public void onDataSelect(String[] selectedData) {
									msgtype.setText(
											StringConstant.MSG_SEND_MSG_TYPE_TIP,
											selectedData[1]);
									selectedMsgType = selectedData[0];
								}
							}, msgTypeList);
				}
				msgTypeDialog.show();
			}
		});
		msgtype.setText(StringConstant.MSG_SEND_MSG_TYPE_TIP, msgTypeTxt);

		add = (ImageView) findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent();
				i.putExtra("totype", toType);
				i.setClass(TchMsgSendActivity.this,
						TchMsgSendToChooseActivity.class);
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

	private void sendMsg() {
		String msgcontentS = msgcontent.getText().toString().trim();
		// Checks run before any request: blank content after trimming first, then an empty
		// recipient list, and each stops with a toast.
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
		String paramToId = "";
		for (String toId : toIds) {
			if (paramToId.length() > 0) {
				paramToId += ",";
			}
			paramToId += toId;
		}
		// Any toType other than 1 or 2 returns here with no request and no toast.
		if (toType == 1) {
			paramsMap.put("students", paramToId);
		} else if (toType == 2) {
			paramsMap.put("banjis", paramToId);
		} else {
			return;
		}
		paramsMap.put("msgtype", selectedMsgType);
		// The content repeats the type label. The name is cut from the select view's text by
		// dropping the MSG_SEND_MSG_TYPE_TIP prefix, and 回复 is put in front for codes of 1000 or
		// more, giving 回复<type name>：<text>.
		paramsMap.put(
				"content",
				(Integer.valueOf(selectedMsgType) / 1000 > 0 ? "回复" : "")
						+ msgtype
								.getText()
								.substring(
										StringConstant.MSG_SEND_MSG_TYPE_TIP
												.length()) + "：" + msgcontentS);

		GKHttp gkHttp = new GKHttp(this);
		gkHttp.requestReJSONObjectAsync("http://203.0.113.10/app/teacher/teacher.app",
				false, 1, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						// A null result means the request itself failed; otherwise the server's
						// success flag decides. Only on success is the editor cleared, and the
						// recipients stay for another message.
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
						} else {
							if (HttpReturnJsonUtil.isSuccess(result)) {
								showShortToast("信息发送成功");
								msgcontent.setText("");
							} else {
								showShortToast(HttpReturnJsonUtil
										.getErrorMsg(result));
							}
						}
					}

				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the chooser's confirm result is handled, so backing out of the chooser leaves the
		// recipients unchanged.
		if (RESULT_CODE_CHOOSE == resultCode) {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			ArrayList<String> choseToIds = data
					.getStringArrayListExtra("ids");
			// each entry is "id-name"
			for (final String choseToId : choseToIds) {
				// Each entry is split at its first hyphen, so "12-Li-Na" yields id "12" and name
				// "Li-Na".
				int index = choseToId.indexOf("-");
				final String id = choseToId.substring(0, index);
				String name = choseToId.substring(index + 1);

				// Ids already present are skipped, so choosing the preset recipient again adds no
				// second chip.
				if (!toIds.contains(id)) {
					toIds.add(id);
					final TextView textview = (TextView) layoutInflater.inflate(
							R.layout.t_msgsendto_item, null);
					textview.setText(name);
					textview.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							if (msgto.getChildCount() <= 1) {
								showShortToast("至少保留一个收信人");
							} else {
								toIds.remove(id);
								msgto.removeView(textview);
							}
						}
					});
					msgto.addView(textview);
				}
			}
		}
	}

}
