/*
 * Lets a parent change their password. The submit handler checks the three fields on the device
 * and only then calls modifyPasswd, which posts the "changePasswd" service with the session token.
 * On success, the token in the reply replaces the one in ABDApplication, the stored user row is
 * rewritten and the screen closes. On failure, the user sees the server's message or a generic
 * toast, and the screen stays open.
 */
package com.qualero.login;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.db.User;
import com.qualero.db.UserDB;
import com.qualero.util.HttpReturnJsonUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 家长修改密码
 */
public class PasswdModifyActivity extends WaitDialogActivity {
	private EditText oldpasswdET;
	private EditText newpasswdET;
	private EditText newpasswdrepeatET;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passwdmodify);
		findViewById(R.id.mainlayout).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){//隐藏软键盘
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		((TextView)findViewById(R.id.headtitle)).setText("修改密码");
		ImageView backIV = (ImageView)findViewById(R.id.headback);
		backIV.setVisibility(View.VISIBLE);
		backIV.setOnClickListener(new View.OnClickListener() { //返回上一页
			public void onClick(View v) {
				PasswdModifyActivity.this.onBackPressed();
			}
		});
		oldpasswdET = (EditText)findViewById(R.id.oldpasswd);
		newpasswdET = (EditText)findViewById(R.id.newpasswd);
		newpasswdrepeatET = (EditText)findViewById(R.id.newpasswdrepeat);
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The password fields are not trimmed, unlike the phone fields, so leading and
				// trailing spaces count as characters.
				String oldpasswd = oldpasswdET.getText().toString();
				if(oldpasswd.length() < 1){
					showShortToast("请输入旧密码");
					return;
				}
				String newpasswd = newpasswdET.getText().toString();
				if(newpasswd.length() < 1){
					showShortToast("请输入新密码");
					return;
				}
				String newpasswdrepeat = newpasswdrepeatET.getText().toString();
				if(newpasswdrepeat.length() < 1){
					showShortToast("请确认新密码");
					return;
				}
				// The match is checked only after every field is non-empty, so an empty
				// confirmation field gets its own message instead of the mismatch one.
				if(!newpasswd.equals(newpasswdrepeat)){
					showShortToast("新密码和确认新密码不一致");
					return;
				}
				modifyPasswd(oldpasswd,newpasswd);
			}
		});
	}

	private void modifyPasswd(String oldPasswd,String newPasswd){
		// getJsonTokenMap returns a new map each time, so the keys added here affect only this
		// request.
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap();
		paramsMap.put("s", "changePasswd");
		paramsMap.put("loginPwd", oldPasswd);
		paramsMap.put("newPwd", newPasswd);
		new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			public void onHttpReturn(JSONObject result) {
				// Null means the request or the JSON parsing failed inside GKHttp.
				if (result == null) {// 后台返回值为空
					showShortToast(R.string.toast_http_fail2);
				} else if (HttpReturnJsonUtil.isSuccess(result)) {// 密码修改成功
					showShortToast("密码修改成功");
					// If the reply has no "token", getString throws before setToken runs. The
					// app's token is then left unchanged, and newToken stays null for the database
					// write below.
					String newToken = null;
					try {
						newToken = result.getString("token");
						((ABDApplication) getApplication()).setToken(newToken);
					} catch (Exception e) {
					}
					// Uses a separate try, so a database error is ignored and finish still runs.
					try {
						UserDB userDB = new UserDB(PasswdModifyActivity.this);
						User u = userDB.select();
						// If no user was ever saved, select returns null and nothing is written.
						if(u != null){
							// Keeps the row's id, code, rememberPw, lastLatLng and isTeacher.
							// newToken goes in the third position, and it is null if the reply had
							// no token.
							userDB.update(u.getId(), u.getCode(), newToken, u.getRememberPw(), u.getLastLatLng(), u.getIsTeacher());
						}
					} catch (Exception e) {
					}
					// The screen closes only on success.
					finish();
				} else {// 获取后台返回的错误信息，提示用户
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
			}
		});
	}
}
