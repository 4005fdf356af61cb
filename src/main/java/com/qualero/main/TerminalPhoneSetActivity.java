/*
 * Lets the user set a one-tap call number: the screen shows a name passed by the launching Intent
 * and an edit field prefilled with the number cached in the application object. Pressing save
 * hides the keyboard and posts the trimmed number to the server via terminalPhoneSet. Only a
 * successful server reply updates the cached number and closes the screen. A failure leaves the
 * screen open with a toast.
 */
package com.qualero.main;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.util.HttpReturnJsonUtil;

import java.util.Map;

import org.json.JSONObject;

public class TerminalPhoneSetActivity extends WaitDialogActivity{
	
	private EditText terminalPhoneET;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terminalphoneset);
		LinearLayout mainlayout=(LinearLayout) findViewById(R.id.mainlayout);
		// Tapping blank layout area hides the soft keyboard on ACTION_DOWN; returning false leaves
		// the touch unconsumed so normal dispatch continues.
		mainlayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					 //隐藏软键盘  
		            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
		            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		
		View headView = findViewById(R.id.headview);
		headView.setBackgroundColor(Color.WHITE);
		
		TextView headTitle = (TextView)findViewById(R.id.headtitle);
		headTitle.setText("一键呼叫设置");
		headTitle.setTextColor(0xFF4BBDC2);
		
		TextView nameText=(TextView) findViewById(R.id.name);
		// The name comes only from the Intent's "name" extra; a missing extra yields null here.
		nameText.setText(getIntent().getStringExtra("name"));
		
		terminalPhoneET=(EditText) findViewById(R.id.terminalPhone);
		// Shows the last value stored at the success branch below, so reopening the screen shows
		// what the server last accepted.
		terminalPhoneET.setText(((ABDApplication)this.getApplication()).getTerminalPhoneNum());
		
		Button tsave=(Button) findViewById(R.id.tsave);
		tsave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The trimmed text is sent as is; an empty field is not rejected before the
				// request.
				final String phoneNum=terminalPhoneET.getText().toString().trim();
				
				// 隐藏软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
				
				terminalPhoneSet(phoneNum);
			}
		});
	}
	
	private void terminalPhoneSet(final String phoneNum) {
		// Starts from the map the application supplies and adds the action key "s", the "j" flag
		// and the number under "phoneNo".
		Map<String, String> paramsMap = ((ABDApplication)this.getApplication()).getJsonTokenMap();
		paramsMap.put("s", "terminalphoneset");
		paramsMap.put("j", "j");
		paramsMap.put("phoneNo", phoneNum);
		new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				// A null result means the request produced no JSON, so only a generic failure
				// toast is shown and nothing is cached.
				if(result == null){
					showShortToast(R.string.toast_http_fail2);
				}else{
					if(HttpReturnJsonUtil.isSuccess(result)){
						showShortToast("一键呼叫号码设置成功");
						((ABDApplication)TerminalPhoneSetActivity.this.getApplication()).setTerminalPhoneNum(phoneNum);
				        TerminalPhoneSetActivity.this.finish();
					}else{
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
		});
	}
	
}
