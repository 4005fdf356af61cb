/*
 * Second step of a parent password reset for the phone number given in the "phone" extra. Asking
 * for an SMS code first opens an image-code dialog; a correct image code makes the server send the
 * SMS and starts a 60 second countdown that keeps the request button disabled. Submitting the code
 * and a new password calls the reset action, whose success reply is handled like a parent login:
 * session values go into ABDApplication, a JPush alias is set, the user row is saved and the main
 * screen opens. Before finishing it sets CommonLoginActivity.RESULT_CODE_FINISH_ACTIVITY so the
 * activity that started it for result can close too.
 */
package com.qualero.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.db.User;
import com.qualero.db.UserDB;
import com.qualero.main.MaipuMainActivity;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.ValidateImgDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ForgetStep2Activity extends WaitDialogActivity{
	private String phone;
	private EditText codeET;
	private Button getCodeB;
	/**
	 * Created on the first successful code request and cancelled in onDestroy.
	 */
	private Timer timer;
	/**
	 * Label used after the first send; the countdown appends the seconds left to it.
	 */
	private String getCodeButtonString;
	private EditText newPasswdET;
	private Button submitB;
	private TextView sendedSmsNoticeTV;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_step2);
        findViewById(R.id.mainlayout).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){//隐藏软键盘
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		// Used as given in the notice text and in both requests.
		phone=getIntent().getStringExtra("phone");
		((TextView)findViewById(R.id.headtitle)).setText("忘记密码");
		codeET=(EditText)findViewById(R.id.code);
		getCodeB=(Button)findViewById(R.id.getcode);
		getCodeButtonString="重新获取";
		getCodeB.setText("获取验证码");
		sendedSmsNoticeTV=(TextView)findViewById(R.id.notice);
		String message="请输入手机"+phone+"接收到的六位数字验证码";
		sendedSmsNoticeTV.setText(message);
		newPasswdET=(EditText)findViewById(R.id.newpasswd);
		submitB=(Button)findViewById(R.id.submit);
		submitB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String code=codeET.getText().toString().trim();
				if(code.length()<1){//验证码
					showShortToast("请输入验证码");
					return ;
				}
				String newPasswd=newPasswdET.getText().toString();
				if(newPasswd.length()<1){//密码
					showShortToast("请填写新密码");
					return ;
				}
				resetPasswd(code, newPasswd);
			}
		});

		/**
		 * 使用图片输入框
		 */
		getCodeB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final ValidateImgDialog dlg = new ValidateImgDialog(ForgetStep2Activity.this);
				// The dialog stays open until getCode succeeds; an empty image code only shows a
				// toast.
				dlg.setSubmitListener(new View.OnClickListener() {
					public void onClick(View v) {
						String imgCode = dlg.getImgCode();
						if(imgCode.length()<1) showShortToast("请输入图片内容");
						else getCode(imgCode, dlg);
					}
				});
				dlg.show();
			}
		});
    }

	/**
	 * 获取验证码，并把Dlg传过去，手动关闭该Dialog
	 * @param imgCode
	 * @param dlg
	 */
	private void getCode(String imgCode,final ValidateImgDialog dlg){
		String url="http://203.0.113.10/app/parent/parent.app";
		Map<String,String> paramsMap=new HashMap<String,String>();
		paramsMap.put("s", "code");
		paramsMap.put("phone", phone);
		paramsMap.put("type", "2");
		paramsMap.put("imgCode", imgCode);

		new GKHttp(ForgetStep2Activity.this).requestReJSONObjectAsync(url, false,1,paramsMap,new GKHttp.AsyncCallBack<JSONObject>() {
			public void onHttpReturn(JSONObject result) {
				if(result==null){//代表服务端异常
					showShortToast(R.string.toast_http_fail2);
				}else{//服务正常返回
					if(HttpReturnJsonUtil.isSuccess(result)){//判断是否成功
						showShortToast("成功发送验证码");
						// The dialog is closed only on success; on failure createImg is called so
						// the user can try a new image.
						dlg.dismiss();
						enableGetCodeButton();
					}else{
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						dlg.createImg();
					}
				}
			}
		});
	}
	
	private void enableGetCodeButton(){
		// Disabling first stops a second request while the countdown runs.
		getCodeB.setEnabled(false);
		if(timer==null){
			timer=new Timer();
		}
		// Runs on the Timer thread every 1000 ms starting at once, so view changes go through
		// runOnUiThread. Trace: the first tick shows (60s), then 59 down to 1, and the 61st tick,
		// about 60 s later, sees 0, restores the label, re-enables the button and cancels only
		// this task, leaving the Timer usable for the next send.
		timer.schedule(new TimerTask() {
			int time=60;
			@Override
			public void run() {
				if(time==0){
					runOnUiThread(new Runnable() {
						public void run() {
							getCodeB.setText(getCodeButtonString);
							getCodeB.setEnabled(true);
						}
					});
					this.cancel();
				}else{
					runOnUiThread(new Runnable() {
						public void run() {
							getCodeB.setText(getCodeButtonString+"("+time+"s)");
						}
					});
					time--;
				}
			}
		}, 0,1000);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any running countdown so no task touches the views after the screen is gone.
		if(timer!=null) timer.cancel();
	}
    private void resetPasswd(final String code,final String newPasswd){
    	String url="http://203.0.113.10/app/parent/parent.app";
		Map<String,String> paramsMap=new HashMap<String,String>();
		paramsMap.put("s", "resetPasswd");
		paramsMap.put("j","j");
		paramsMap.put("phone", phone);
		// The new password is sent as typed, together with the SMS code.
		paramsMap.put("passwd", newPasswd);
		paramsMap.put("code", code);
		
		new GKHttp(this).requestReJSONObjectAsync(url, false,1,paramsMap,new GKHttp.AsyncCallBack<JSONObject>() {
			public void onHttpReturn(JSONObject result) {
				if(result==null){//代表服务端异常
					showShortToast(R.string.toast_http_fail2);
				}else{//服务正常返回
					if(HttpReturnJsonUtil.isSuccess(result)){//判断是否成功
						showShortToast("重置密码成功");
						String token=null;
						try{//数据存入全局变量
    						ABDApplication abdapplication=(ABDApplication)getApplication();
    						token=result.getString("token");
    						abdapplication.setToken(token);
    						abdapplication.setHastrack(result.getBoolean("htrack"));
    						abdapplication.setIsgps(result.getInt("isgps"));
    						abdapplication.setStudentId(result.getString("stidck"));
    						//注册推送别名，形式固定：家长为s_家长id,教师为t_教师id
            				String pId=result.getString("pid");
            				JPushInterface.setAliasAndTags(ForgetStep2Activity.this,"s_"+pId,null);
						}catch(Exception e){showShortToast(R.string.toast_http_fail2);return;}
						try{//数据库存储用户数据,isTeacher固定值,0家长,1老师
							UserDB userDB=new UserDB(ForgetStep2Activity.this);
							// The stored row is read here because this screen gets no User in its
							// intent; its last location is kept only when its code equals the
							// phone.
							User user=userDB.select();
							if(user==null){//新加
								userDB.insert(phone, token, 1, null, 0);
							}else{
								userDB.update(user.getId(), phone, token, 1, phone.equals(user.getCode())?user.getLastLatLng():null, 0);
							}
						}catch(Exception e){}//数据数据库存储异常
						//跳转至主界面
						Intent i=new Intent();
						i.setClass(ForgetStep2Activity.this, MaipuMainActivity.class);
						i.putExtra("menuinfo", result.toString());
						// Set before finish so the caller receives this code.
						setResult(CommonLoginActivity.RESULT_CODE_FINISH_ACTIVITY);//设置返回码
						startActivity(i);
						finish();
					}else{
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}	
			}
		});
    }
    
}
