/*
 * Composes a message to one or more recipients, sent as a comma-joined "teachers" parameter.
 * Recipient ids in toIds are kept one-to-one with the name chips in the msgto WordWrapView: the
 * first can come from the "toid" extra, more from MsgSendToChooseActivity through
 * onActivityResult, and tapping a chip removes both unless it is the last. The message type list
 * is built from StringConstant, and when replying to a typed message it also holds a reply entry
 * whose code is senderType*1000 + realType. sendMsg checks content and recipients, builds the
 * request and closes the screen on success.
 */
package com.qualero.msgsend;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.qualero.widget.MsgTypeDialog.OnDataSelectListener;
import com.qualero.widget.WordWrapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MsgSendActivity extends WaitDialogActivity {
	/**
	 * The result code the chooser must return; onActivityResult checks only this, not the request
	 * code.
	 */
	public static int RESULT_CODE_CHOOSE = 31;
	private ImageView add;
	private EditText msgcontent;
	private MsgSendSelectView msgtype;
	private WordWrapView msgto;
	private MsgTypeDialog msgTypeDialog;
	/**
	 * String form of the numeric type code; sendMsg parses it with Integer.valueOf and reads its
	 * thousands part as the sender type.
	 */
	private String selectedMsgType = null;

	/**
	 * Recipient ids in insertion order; every chip removes its own id, keeping this list in step
	 * with msgto's children.
	 */
	private List<String> toIds = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.msgsend);
		LinearLayout LL = (LinearLayout) findViewById(R.id.mainlayout);
		// Tapping the background hides the keyboard on ACTION_DOWN; returning false leaves the
		// event to the view, so normal handling continues.
		LL.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getAction() ==  MotionEvent.ACTION_DOWN)
				{

					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		ScrollView SV=(ScrollView)findViewById(R.id.scrolllayout);
		SV.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getAction() ==  MotionEvent.ACTION_DOWN)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		((TextView) findViewById(R.id.headtitle)).setText("信息");
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Each entry is {type code, display name, icon resource id as text}; the dialog shows it,
		// and index 0 becomes selectedMsgType when chosen.
		final List<String[]> msgTypeList = new ArrayList<String[]>();
		final String toId = getIntent().getStringExtra("toid");
		msgto = (WordWrapView) findViewById(R.id.msgto);
		String msgTypeTxt;
		// No target recipient: only the parent types are offered, the first selected, and no chip
		// is added.
		if (null == toId||toId.length()<=0) {
			for(Map.Entry<Integer,String> e:StringConstant.parentMsgTypeNameEntrySet()){
				msgTypeList.add(new String[]{e.getKey()+"",e.getValue(),StringConstant.getParentMsgTypeIcon(e.getKey())+""});
			}
			selectedMsgType= msgTypeList.get(0)[0];
			msgTypeTxt =msgTypeList.get(0)[1];
			
		} else {
			String toName = getIntent().getStringExtra("toname");
			// Defaults to 1 when the extra is absent; -1 means the plain parent list with no reply
			// entry.
			int msgType = getIntent().getIntExtra("msgtype", 1);
			if(msgType==-1){
				for(Map.Entry<Integer,String> e:StringConstant.parentMsgTypeNameEntrySet()){
					msgTypeList.add(new String[]{e.getKey()+"",e.getValue(),StringConstant.getParentMsgTypeIcon(e.getKey())+""});
				}
				selectedMsgType= msgTypeList.get(0)[0];
				msgTypeTxt =msgTypeList.get(0)[1];
			}else{
				// the thousands part of the type is the sender type, the rest the actual type
				int realType=msgType%1000;
				int msgFromType=msgType/1000;
				if (msgFromType==StringConstant.MSG_FROM_TYPE_PARENT) {
					// The full code is kept, and the list entry for realType carries it in place
					// of its plain key, so picking that entry again still sends the full code.
					selectedMsgType= msgType+"";
					msgTypeTxt =StringConstant.getParentMsgTypeName(realType);
					for(Map.Entry<Integer,String> e:StringConstant.parentMsgTypeNameEntrySet()){
						if(e.getKey()==realType){
							msgTypeList.add(new String[]{selectedMsgType,e.getValue(),StringConstant.getParentMsgTypeIcon(realType)+""});
						}else{
							msgTypeList.add(new String[]{e.getKey()+"",e.getValue(),StringConstant.getParentMsgTypeIcon(e.getKey())+""});
						}
					}
				} else {
					// Any non-parent sender is handled as teacher: the int sum is computed before
					// the string concatenation, and the reply entry is put first ahead of all
					// parent types.
					selectedMsgType= StringConstant.MSG_FROM_TYPE_TEACHER*1000 + realType+"";
					msgTypeTxt =StringConstant.getTeacherMsgTypeName(realType);
					msgTypeList.add(new String[]{selectedMsgType,msgTypeTxt,StringConstant.getTeacherMsgTypeIcon(realType)+""});
					for(Map.Entry<Integer,String> e:StringConstant.parentMsgTypeNameEntrySet()){
						msgTypeList.add(new String[]{e.getKey()+"",e.getValue(),StringConstant.getParentMsgTypeIcon(e.getKey())+""});
					}
				}
			}
			toIds.add(toId);
			final TextView textview = (TextView) LayoutInflater.from(this).inflate(R.layout.msgsendto_item, null);
			textview.setText(toName);
			textview.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Refuses to remove the last chip, so once a recipient exists at least one
					// stays; remove(Object) drops the first matching id.
					if (msgto.getChildCount() > 1) {
						toIds.remove(toId);
						msgto.removeView(textview);
					} else {
						showShortToast("至少保留一个收信人");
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

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// Built once and reused, so the list it holds is the one captured on first tap.
				if (null == msgTypeDialog) {
					
					msgTypeDialog = new MsgTypeDialog(MsgSendActivity.this, new OnDataSelectListener() {
						@Override
						public void onDataSelect(String[] selectedData) {
							// The label goes into the selector behind the tip prefix; sendMsg
							// later strips that prefix to get the label back.
							msgtype.setText(StringConstant.MSG_SEND_MSG_TYPE_TIP, selectedData[1]);
							selectedMsgType = selectedData[0];
						}
					}, msgTypeList);
				}
				msgTypeDialog.show();
			}
		});
		msgtype.setText(StringConstant.MSG_SEND_MSG_TYPE_TIP, msgTypeTxt);

		add = (ImageView) findViewById(R.id.add);
		add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MsgSendActivity.this, MsgSendToChooseActivity.class);
				// Request code 1 is not checked on return; only RESULT_CODE_CHOOSE matters.
				startActivityForResult(i, 1);
			}
		});

		((Button) findViewById(R.id.submit)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMsg();
			}
		});

	}

	private void sendMsg() {
		// Trimmed, so whitespace-only content counts as empty and is rejected.
		String msgcontentS = msgcontent.getText().toString().trim();
		if (msgcontentS.length() < 1) {
			showShortToast("请输入发送内容");
		} else if (toIds.size() < 1) {
			showShortToast("请选择收信人");
		} else {
			Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap();
			paramsMap.put("s", "sendMsg");
			String paramToId = "";
			// Ids are joined with commas, e.g. ["12", "15"] becomes "12,15".
			for (String toId : toIds) {
				if (paramToId.length() > 0) {
					paramToId += ",";
				}
				paramToId += toId;
			}
			paramsMap.put("teachers", paramToId);
			paramsMap.put("msgtype", selectedMsgType);
			// A code of 1000 or more adds the reply prefix, e.g. 1005/1000 = 1; a code below 1000
			// gives 0 and none. The label is the selector text after the tip prefix, so that text
			// must start with MSG_SEND_MSG_TYPE_TIP.
			paramsMap.put("msg", (Integer.valueOf(selectedMsgType)/1000>0?"回复":"")
					+msgtype.getText().substring(StringConstant.MSG_SEND_MSG_TYPE_TIP.length()) + "：" + msgcontentS);
			GKHttp gkHttp = new GKHttp(MsgSendActivity.this);
			gkHttp.requestReJSONObjectAsync("http://203.0.113.1/app/parent/parent.app", false, 1, paramsMap,
					new GKHttp.AsyncCallBack<JSONObject>() {
						@Override
						public void onHttpReturn(JSONObject result) {
							if (result == null) {
								showShortToast(R.string.toast_http_fail2);
							} else {
								if (HttpReturnJsonUtil.isSuccess(result)) {
									showShortToast("信息发送成功");
									// The input is cleared before finish() closes the screen; on
									// any failure the text stays for a retry.
									msgcontent.setText("");
									finish();
								} else {
									showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
								}
							}
						}
					});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is read only when the chooser returned RESULT_CODE_CHOOSE, so it is assumed
		// non-null then.
		if (RESULT_CODE_CHOOSE == resultCode) {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			ArrayList<String> choseToIds = data.getStringArrayListExtra("ids");
			for (String choseToId : choseToIds) {
				// Each entry is "id-name" split at the first hyphen, e.g. "42-abc" gives id "42"
				// and name "abc"; with no hyphen indexOf gives -1 and substring throws.
				int index = choseToId.indexOf("-");
				final String id = choseToId.substring(0, index);
				String name = choseToId.substring(index + 1);
				// Ids already present are skipped, so no duplicate chip or id is added and the two
				// lists stay one-to-one.
				if (!toIds.contains(id)) {
					toIds.add(id);
					final TextView textview = (TextView) layoutInflater.inflate(R.layout.msgsendto_item, null);
					textview.setText(name);
					textview.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (msgto.getChildCount() > 1) {
								toIds.remove(id);
								msgto.removeView(textview);
							} else {
								showShortToast("至少保留一个收信人");
							}
						}
					});
					msgto.addView(textview);
				}
			}
		}
	}
}
