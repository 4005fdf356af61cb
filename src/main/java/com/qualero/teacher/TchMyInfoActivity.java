/*
 * Shows a teacher's profile and lets them change their password or sign out to the login screen.
 * onCreate binds the views and listeners, then initMyInfoView fills the profile rows from values
 * held in ABDApplication. Tapping submit checks the three password fields before modifyPasswd
 * sends an asynchronous request. On success, the new token is saved both in ABDApplication and in
 * the stored UserDB row. Back presses and sign-out both act on the parent activity that hosts this
 * screen.
 */
package com.qualero.teacher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.db.User;
import com.qualero.db.UserDB;
import com.qualero.login.CommonLoginActivity;
import com.qualero.util.HttpReturnJsonUtil;

import java.util.Map;

import org.json.JSONObject;

public class TchMyInfoActivity extends WaitDialogActivity {
	private LinearLayout myInfoLayout;
	private EditText oldpasswdET;
	private EditText newpasswdET;
	private EditText newpasswdrepeatET;
	private Button submitB;
	private Button changeuserB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_myinfo);
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.mainlayout);
		// Tapping blank space hides the soft keyboard, so the user can leave a password field
		// without pressing back.
		mainLayout.setOnTouchListener(new View.OnTouchListener() { 

			@Override 
			public boolean onTouch(View v, MotionEvent event) { 
				if(event.getAction() == MotionEvent.ACTION_DOWN) { 
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				} 
				// Returning false leaves the touch unconsumed, so the layout's normal touch
				// handling still runs.
				return false; 
			} 
		});
		myInfoLayout = (LinearLayout) this.findViewById(R.id.myInfoLayout);
		oldpasswdET = (EditText)this.findViewById(R.id.oldpasswd);
		newpasswdET = (EditText)this.findViewById(R.id.newpasswd);
		newpasswdrepeatET = (EditText)this.findViewById(R.id.newpasswdrepeat);
		submitB = (Button) this.findViewById(R.id.submit);
		submitB.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				String oldpasswd = oldpasswdET.getText().toString();
				// The checks run in field order and stop at the first failure, so only one toast
				// shows at a time.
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
				// Only the two new-password fields are compared; the old password is checked by
				// the server.
				if(!newpasswd.equals(newpasswdrepeat)){
					showShortToast("新密码和确认新密码不一致");
					return;
				}
				modifyPasswd(oldpasswd,newpasswd);
			}
		});
		
		changeuserB = (Button) this.findViewById(R.id.changeuser);
		changeuserB.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i =new Intent();
				i.setClass(TchMyInfoActivity.this, CommonLoginActivity.class);
				i.putExtra("isteacher", 1);
				// The stored user row keeps its id and code but has its token cleared and its
				// remember flag set to 0, and that user goes to the login screen as an extra. Any
				// database error is swallowed so the login screen still opens.
				try {
					UserDB userDB = new UserDB(TchMyInfoActivity.this);
					User u = userDB.select();
					if(u != null){
						userDB.update(u.getId(), u.getCode(), null, 0, u.getLastLatLng(), u.getIsTeacher()); 
						i.putExtra("user", u);
					}
				} catch (Exception e) {
					
				}
				
				// The push alias is switched to "logout" so this device is no longer addressed as
				// the signed-out teacher.
				JPushInterface.setAliasAndTags(TchMyInfoActivity.this, "logout", null);
				startActivity(i);
		        // The hosting parent is finished rather than this activity, which closes the whole
		        // container screen.
		        getParent().finish();
			}
		});
		
		initMyInfoView();
	}
	
	/**
	 * The rows come from ABDApplication in a fixed order: school, name, then two rows for each
	 * class. Each getMbanji entry adds a class row and a head-teacher permission row, and each
	 * getNbanji entry adds a class row and a subject-teacher row. For example, two M entries and
	 * one N entry give 2 + 4 + 2 = 8 rows. Index 1 of each array is shown as the class name.
	 */
	private void initMyInfoView(){
		ABDApplication appContext = (ABDApplication) getApplication();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.t_myinfo_item, null);
		TextView titleText=(TextView)linearLayout.findViewById(R.id.title);
		titleText.setText("所属学校：");
		TextView valueText=(TextView)linearLayout.findViewById(R.id.value);
		valueText.setText(appContext.getSchoolName());
		myInfoLayout.addView(linearLayout);
		
		linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.t_myinfo_item, null);
		titleText=(TextView)linearLayout.findViewById(R.id.title);
		titleText.setText("我的称呼：");
		valueText=(TextView)linearLayout.findViewById(R.id.value);
		valueText.setText(appContext.getTeacherName());
		
		myInfoLayout.addView(linearLayout);
		for(String[] r : appContext.getMbanji()){
			linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.t_myinfo_item, null);
			titleText=(TextView)linearLayout.findViewById(R.id.title);
			titleText.setText("任课班级：");
			valueText=(TextView)linearLayout.findViewById(R.id.value);
			valueText.setText(r[1]);
			myInfoLayout.addView(linearLayout);
			
			linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.t_myinfo_item, null);
			titleText=(TextView)linearLayout.findViewById(R.id.title);
			titleText.setText("教师权限：");
			valueText=(TextView)linearLayout.findViewById(R.id.value);
			valueText.setText("班主任（有添加新学生权限）");
			myInfoLayout.addView(linearLayout);
		}
		
		for(String[] r : appContext.getNbanji()){
			linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.t_myinfo_item, null);
			titleText=(TextView)linearLayout.findViewById(R.id.title);
			titleText.setText("任课班级：");
			valueText=(TextView)linearLayout.findViewById(R.id.value);
			valueText.setText(r[1]);
			myInfoLayout.addView(linearLayout);
			
			linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.t_myinfo_item, null);
			titleText=(TextView)linearLayout.findViewById(R.id.title);
			titleText.setText("教师权限：");
			valueText=(TextView)linearLayout.findViewById(R.id.value);
			valueText.setText("任课老师");
			myInfoLayout.addView(linearLayout);
		}
	}
	
	private void modifyPasswd(String oldPasswd,String newPasswd){
        //params
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap();
        paramsMap.put("s", "changePasswd");
        paramsMap.put("loginPwd", oldPasswd );
        paramsMap.put("newPwd", newPasswd );
        GKHttp http= new GKHttp(this);  
        http.requestReJSONObjectAsync("http://203.0.113.10/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
            @Override
            public void onHttpReturn(JSONObject result) {
            	// A null result and a failure from the server each show a toast; only success
            	// changes any state.
            	if (result == null) {// 后台返回值为空
    				showShortToast(R.string.toast_http_fail2);
    			} else if (HttpReturnJsonUtil.isSuccess(result)) {// 密码修改成功
    				showShortToast("密码修改成功");
    				oldpasswdET.setText("");
    				newpasswdET.setText("");
    				newpasswdrepeatET.setText("");
    				
    				// If "token" is missing, newToken stays null and the UserDB row below is
    				// written with a null token.
    				String newToken = null;
    				try {
    					ABDApplication appContext = (ABDApplication) getApplication();
	    				newToken = result.getString("token");
						appContext.setToken(newToken);
					} catch (Exception e) {
					}
    				
    				try {
    					UserDB userDB = new UserDB(TchMyInfoActivity.this);
    					User u = userDB.select();
    					if(u != null){
    						// The remember flag is kept as it was, unlike the sign-out path, which
    						// sets it to 0.
    						userDB.update(u.getId(), u.getCode(), newToken, u.getRememberPw(), u.getLastLatLng(), u.getIsTeacher());
    					}
    				} catch (Exception e) {
    					
    				}
    				
    			} else {// 获取后台返回的错误信息，提示用户
    				showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
    			}
            }
        });
	}
	
	@Override
	public void onBackPressed() {
		// Back is passed to the hosting parent, so the container decides what back does.
		this.getParent().onBackPressed();
	}
}
