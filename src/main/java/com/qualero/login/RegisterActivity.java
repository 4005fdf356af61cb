/*
 * Runs parent registration in two steps inside one activity. The first layout takes the phone
 * number and then an image-check dialog. A successful "code" request switches to the second layout
 * through initStep2View, where the user enters the SMS code and a password and "register" is
 * posted. codeET also marks the step: it is null until step two is built. A Timer drives a
 * 60-second countdown on the get-code button and is cancelled in onDestroy.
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

/**
 * 家长注册：第一步手机号+图片验证码，第二步短信验证码+密码
 */
public class RegisterActivity extends WaitDialogActivity{
	/**
	 * Set once, trimmed, when step one is submitted. The resend, the notice text and the register
	 * request all reuse this value.
	 */
	private String phone;
	private EditText phoneET;
	private EditText codeET;
	private Button getCodeB;
	/**
	 * Created on the first countdown and reused by later ones.
	 */
	private Timer timer;
	private EditText passwdET;
	private EditText passwdRepeatET;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView(R.layout.register);
		phoneET=(EditText)findViewById(R.id.phone);
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				phone=phoneET.getText().toString().trim();
				if(phone.length()<1){//手机号
					showShortToast("请输入手机号码");
					return ;
				}
				showValidateImg();
			}
		});
    }
	
	/**
	 * setContentView replaces the whole view tree, so each step must look up its own views after
	 * calling this.
	 */
	private void initView(int layout){
		setContentView(layout);
        findViewById(R.id.mainlayout).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){//隐藏软键盘
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		((TextView)findViewById(R.id.headtitle)).setText("注册");
	}
	
	/**
	 * 第二步：短信验证码与密码
	 */
	private void initStep2View(){
		// The new layout brings its own submit button. The step-one listener on the old button no
		// longer applies.
		initView(R.layout.register_step2);
		((TextView)findViewById(R.id.notice)).setText("请输入手机"+phone+"接收到的六位数字验证码");
		codeET=(EditText)findViewById(R.id.code);
		getCodeB=(Button)findViewById(R.id.getcode);
		getCodeB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A resend goes through the image check again and uses the phone number stored in
				// step one.
				showValidateImg();
			}
		});
		passwdET=(EditText)findViewById(R.id.passwd);
		passwdRepeatET=(EditText)findViewById(R.id.passwdrepeat);
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String code=codeET.getText().toString().trim();
				if(code.length()<1){//验证码
					showShortToast("请输入验证码");
					return ;
				}
				String passwd=passwdET.getText().toString();
				if(passwd.length()<1){//密码
					showShortToast("请填写密码");
					return ;
				}
				if(!passwd.equals(passwdRepeatET.getText().toString())){
					showShortToast("两次输入的密码不一致");
					return ;
				}
				register(code, passwd);
			}
		});
	}

	/**
	 * 使用图片输入框
	 */
	private void showValidateImg(){
		final ValidateImgDialog dlg = new ValidateImgDialog(RegisterActivity.this);
		dlg.setSubmitListener(new View.OnClickListener() {
			public void onClick(View v) {
				String imgCode = dlg.getImgCode();
				// An empty entry keeps the dialog open without sending a request.
				if(imgCode.length()<1) showShortToast("请输入图片内容");
				else getCode(imgCode, dlg);
			}
		});
		dlg.show();
	}

	/**
	 * 获取验证码，并把Dlg传过去，手动关闭该Dialog
	 */
	private void getCode(String imgCode,final ValidateImgDialog dlg){
		String url="http://203.0.113.10/app/parent/parent.app";
		Map<String,String> paramsMap=new HashMap<String,String>();
		paramsMap.put("s", "code");
		paramsMap.put("phone", phone);
		paramsMap.put("type", "1");
		paramsMap.put("imgCode", imgCode);

		new GKHttp(RegisterActivity.this).requestReJSONObjectAsync(url, false,1,paramsMap,new GKHttp.AsyncCallBack<JSONObject>() {
			public void onHttpReturn(JSONObject result) {
				if(result==null){//代表服务端异常
					showShortToast(R.string.toast_http_fail2);
				}else{//服务正常返回
					if(HttpReturnJsonUtil.isSuccess(result)){//判断是否成功
						showShortToast("成功发送验证码");
						// The dialog closes only on success. On failure createImg runs on the same
						// dialog, so the user retries there.
						dlg.dismiss();
						// codeET is null only during step one, so the first successful request
						// moves to step two. Later resends keep the current layout and whatever
						// the user has typed.
						if(codeET==null){
							initStep2View();
						}
						// getCodeB exists only after initStep2View has run, which is why this call
						// comes after the step change.
						enableGetCodeButton();
					}else{
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						dlg.createImg();
					}
				}
			}
		});
	}
	
	/**
	 * The task runs at once and then every 1000 ms. At time 60 it shows "(60s)", then counts down
	 * to "(1s)". On the 61st run, about 60 s later, time is 0, so it restores the button text,
	 * enables the button and cancels itself.
	 */
	private void enableGetCodeButton(){
		getCodeB.setEnabled(false);
		if(timer==null){
			timer=new Timer();
		}
		timer.schedule(new TimerTask() {
			int time=60;
			@Override
			public void run() {
				if(time==0){
					runOnUiThread(new Runnable() {
						public void run() {
							getCodeB.setText("重新获取");
							getCodeB.setEnabled(true);
						}
					});
					// Only this task is cancelled, not the Timer, so a later countdown can reuse
					// the Timer.
					this.cancel();
				}else{
					runOnUiThread(new Runnable() {
						public void run() {
							getCodeB.setText("重新获取("+time+"s)");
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
		// Cancelling the Timer drops any pending countdown, so no button updates run after the
		// activity is destroyed.
		if(timer!=null) timer.cancel();
	}
    /**
     * There is no session yet, so the parameters are built here without a token, and "j" is added
     * by hand.
     */
    private void register(final String code,final String passwd){
    	String url="http://203.0.113.10/app/parent/parent.app";
		Map<String,String> paramsMap=new HashMap<String,String>();
		paramsMap.put("s", "register");
		paramsMap.put("j","j");
		paramsMap.put("phone", phone);
		paramsMap.put("passwd", passwd);
		paramsMap.put("code", code);
		
		new GKHttp(this).requestReJSONObjectAsync(url, false,1,paramsMap,new GKHttp.AsyncCallBack<JSONObject>() {
			public void onHttpReturn(JSONObject result) {
				if(result==null){//代表服务端异常
					showShortToast(R.string.toast_http_fail2);
				}else{//服务正常返回
					if(HttpReturnJsonUtil.isSuccess(result)){//判断是否成功
						showShortToast("注册成功");
						String token=null;
						// If any of token, htrack, isgps, stidck or pid is missing, the failure
						// toast shows and the method returns. Nothing is saved and nothing opens,
						// but setters that already ran keep their values.
						try{//数据存入全局变量
    						ABDApplication abdapplication=(ABDApplication)getApplication();
    						token=result.getString("token");
    						abdapplication.setToken(token);
    						abdapplication.setHastrack(result.getBoolean("htrack"));
    						abdapplication.setIsgps(result.getInt("isgps"));
    						abdapplication.setStudentId(result.getString("stidck"));
    						//注册推送别名，形式固定：家长为s_家长id,教师为t_教师id
            				String pId=result.getString("pid");
            				// Sets the push alias in the form the comment above gives, "s_" plus
            				// the pid from the reply, with no tags.
            				JPushInterface.setAliasAndTags(RegisterActivity.this,"s_"+pId,null);
						}catch(Exception e){showShortToast(R.string.toast_http_fail2);return;}
						try{//数据库存储用户数据,isTeacher固定值,0家长,1老师
							UserDB userDB=new UserDB(RegisterActivity.this);
							User user=userDB.select();
							if(user==null){//新加
								// A new row is stored with no last position. The 0 is the parent
								// value named in the comment above.
								userDB.insert(phone, token, 1, null, 0);
							}else{
								// The stored last position is kept only when the saved code equals
								// this phone. For example, if a different account was saved
								// before, the position becomes null.
								userDB.update(user.getId(), phone, token, 1, phone.equals(user.getCode())?user.getLastLatLng():null, 0);
							}
						}catch(Exception e){}//数据数据库存储异常
						//跳转至主界面
						Intent i=new Intent();
						i.setClass(RegisterActivity.this, MaipuMainActivity.class);
						// Passes the whole reply as the "menuinfo" extra, the same key
						// MenuActivity parses for stidck, ptidck and the names.
						i.putExtra("menuinfo", result.toString());
						// The result is set before finish, so the screen that started this one
						// receives RESULT_CODE_FINISH_ACTIVITY.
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
