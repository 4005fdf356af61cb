/*
 * Shows one login screen for either parents or teachers, chosen by the "isteacher" extra, and
 * sends the account and password to the matching server action through GKHttp. On success the
 * callback copies session values from the JSON reply into the shared ABDApplication, registers a
 * JPush alias, saves the account and token through UserDB, then starts the role's main activity
 * and finishes. The User passed in by the caller is used both to prefill the account field and to
 * decide between inserting and updating the stored row. Register and forgot-password screens are
 * started with request code 1, so a finish code they send back closes this screen too.
 */
package com.qualero.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.GKUpdate;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.db.User;
import com.qualero.db.UserDB;
import com.qualero.main.MaipuMainActivity;
import com.qualero.teacher.TchAdminMainActivity;
import com.qualero.teacher.TchMainActivity;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.util.MD5Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonLoginActivity extends WaitDialogActivity{
	/**
	 * Result code that a child started with request code 1 can return to make this screen finish
	 * as well; ForgetStep2Activity sets it after a successful reset.
	 */
	public static int RESULT_CODE_FINISH_ACTIVITY=31;
	
	private TextView headtitle;
	private EditText userCodeET;//用户手机号码
	private EditText userPasswordET;//密码
	private User user;//数据库中数据
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; 0 means there has
	 * been none yet.
	 */
	private long exitTime=0;
	private TextView registerB;//注册
	private TextView forgetB;//忘记密码
	/**
	 * Read once from the intent in onCreate; 0 picks the parent path and any other value the
	 * teacher path.
	 */
	private int isTeacher=0;//是否教师，默认不是老师
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView; whether an update dialog appears depends only on the
        // "versioninfo" extra.
        versionCheck();
        setContentView(R.layout.commonlogin);
        // Returning false lets the touch still reach other handlers after the keyboard is hidden.
        findViewById(R.id.mainlayout).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){//隐藏软键盘
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
        headtitle=(TextView)findViewById(R.id.headtitle);
        userCodeET=(EditText)findViewById(R.id.userCode);//用户手机号码
		userPasswordET=(EditText)findViewById(R.id.userPassword);//密码
		//若不是当前模式，则不填充数据库中的数据
		isTeacher=getIntent().getIntExtra("isteacher", 0);
		user=(User)getIntent().getSerializableExtra("user");
        // The account is prefilled only when the stored user has the same role, so a saved teacher
        // account is not offered on the parent screen.
        if(user!=null&&isTeacher==user.getIsTeacher()){//若已有登录用户，则填写登录帐号
        	userCodeET.setText(user.getCode());
            //edittext 光标移到最后
            CharSequence text = userCodeET.getText();
            // Moving the cursor to the end lets the user keep typing after the prefilled account.
            if (text instanceof Spannable) {
            	Spannable spanText = (Spannable)text;
            	Selection.setSelection(spanText, text.length());
            }
        }
        
        
        Button loginB=(Button)findViewById(R.id.login);
        loginB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The account is trimmed but the password is taken as typed, so spaces in a
				// password count.
				String code=userCodeET.getText().toString().trim();
				if(code.length()<1){//手机号
    					showShortToast("请输入账户");
    					return ;
    			}
				String password=userPasswordET.getText().toString();
				if(password.length()<1){//密码
    					showShortToast(R.string.toast_need_user_pw);
    					return ;
    			}
				if(isTeacher==0){
					loginParent(code,password);
				}else{
					loginTeacher(code,password);
				}
			}
		});
        registerB=(TextView)findViewById(R.id.register);
        registerB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(CommonLoginActivity.this, RegisterActivity.class);
				// Request code 1 is the one onActivityResult checks.
				startActivityForResult(i, 1);
			}
		});
        forgetB=(TextView)findViewById(R.id.forgetPasswd);
        forgetB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(CommonLoginActivity.this, ForgetStep1Activity.class);
				startActivityForResult(i, 1);
			}
		});
        // Returning to the role chooser passes the same User along so the next login screen can
        // prefill it again.
        findViewById(R.id.changeLogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(CommonLoginActivity.this, LoginChooseActivity.class);
				i.putExtra("user", user);
				startActivity(i);
				finish();
			}
		});
        // Must run after the views above are found and isTeacher is read, because it uses both.
        resetView();
    }
    private void resetView(){
    	if(isTeacher==0){
    		headtitle.setText("家长登录");
    		registerB.setVisibility(View.VISIBLE);
        	forgetB.setVisibility(View.VISIBLE);
    	}else{
    		headtitle.setText("教师登录");
    		// INVISIBLE keeps the space of the links, so the layout does not shift between roles.
    		registerB.setVisibility(View.INVISIBLE);
        	forgetB.setVisibility(View.INVISIBLE);
    	}
    }
    /**
     * 版本更新检测
     */
    private void versionCheck(){
    	// The extra is JSON text; parse or update errors are swallowed, so a bad value simply
    	// shows no dialog.
    	String versionInfo=getIntent().getStringExtra("versioninfo");
        if(versionInfo!=null){
        	try{
        		new GKUpdate(this).showVersionUpdate(new JSONObject(versionInfo),false);
        	}catch(Exception e){}
        }
    }
    /**
     * 家长请求登录
     * @param userCode
     * @param userPassword
     */
    private void loginParent(final String userCode,final String userPassword){
    	//url参数
		String url="http://203.0.113.10/app/parent/parent.app";
		// Parameter s selects the server action; the parent password is sent as entered, while
		// loginTeacher sends a hash.
		Map<String,String> paramsMap=new HashMap<String,String>();
		paramsMap.put("s", "login");
		paramsMap.put("j", "j");
		paramsMap.put("loginName", userCode);
		paramsMap.put("loginPwd", userPassword);
		
		// The callback receives null when the server side failed; otherwise HttpReturnJsonUtil
		// reads the success flag of the parsed reply.
		new GKHttp(this).requestReJSONObjectAsync(url, false,1,paramsMap,new GKHttp.AsyncCallBack<JSONObject>() {
			public void onHttpReturn(JSONObject result) {
				if(result==null){//代表服务端异常
					showShortToast(R.string.toast_http_fail2);
				}else{//服务正常返回
					if(HttpReturnJsonUtil.isSuccess(result)){//判断是否成功
						showShortToast("登录成功");
						String token=null;
						// Any missing or mistyped key here aborts the login with an error toast
						// before anything is stored or any screen is started.
						try{//数据存入全局变量
    						ABDApplication abdapplication=(ABDApplication)getApplication();
    						token=result.getString("token");
        					abdapplication.setToken(token);
        					abdapplication.setHastrack(result.getBoolean("htrack"));
        					abdapplication.setIsgps(result.getInt("isgps"));
        					abdapplication.setStudentId(result.getString("stidck"));
            				//注册推送别名，形式固定：家长为s_家长id,教师为t_教师id
            				String pId=result.getString("pid");
            				// The prefix s_ marks a parent alias and t_ a teacher alias, so pushes
            				// can be aimed by role.
            				JPushInterface.setAliasAndTags(CommonLoginActivity.this,"s_"+pId,null);
						}catch(Exception e){showShortToast(R.string.toast_http_fail2);return;}
						// Storage errors are ignored here, so a local database problem does not
						// stop the user from entering the app.
						try{//数据库存储用户数据,isTeacher固定值,0家长,1老师
							UserDB userDB=new UserDB(CommonLoginActivity.this);
							if(user==null){//新加
								userDB.insert(userCode, token, 1, null, 0);
							}else{
								// The saved last location is kept only when the same account logs
								// in again; a different account clears it.
								userDB.update(user.getId(), userCode, token, 1, userCode.equals(user.getCode())?user.getLastLatLng():null, 0);
							}
						}catch(Exception e){}//数据数据库存储异常
						//跳转至主界面
						Intent i=new Intent();
						i.setClass(CommonLoginActivity.this, MaipuMainActivity.class);
						// The whole login reply is handed to the main screen as text.
						i.putExtra("menuinfo", result.toString());
						startActivity(i);
						finish();
					}else{
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}	
			}
		});
    }
    /**
     * 教师请求登录
     * @param userCode
     * @param userPassword
     */
    private void loginTeacher(final String userCode,final String userPassword){
    	//url参数
		String url="http://203.0.113.10/app/teacher/teacher.app";
		Map<String,String> paramsMap=new HashMap<String,String>();
		paramsMap.put("s", "login");
		paramsMap.put("j", "j");
		paramsMap.put("loginName", userCode);
		// Teachers send an MD5 hash of the password instead of the plain text.
		paramsMap.put("loginPwd", MD5Util.MD5(userPassword));
		
		new GKHttp(this).requestReJSONObjectAsync(url, false,1,paramsMap,new GKHttp.AsyncCallBack<JSONObject>() {
			public void onHttpReturn(JSONObject result) {
				if(result==null){//代表服务端异常
					showShortToast(R.string.toast_http_fail2);
				}else{//服务正常返回
					if(HttpReturnJsonUtil.isSuccess(result)){//判断是否成功
						showShortToast("登录成功");
						try{
    						ABDApplication abdapplication=(ABDApplication)getApplication();
    						String token=result.getString("token");
    						abdapplication.setToken(token);
    						abdapplication.setTeacherName(result.getString("name"));
    						abdapplication.setSchoolName(result.getString("school"));
    						// Clearing these cached values and the two class lists below removes
    						// data left from an earlier session before the new lists are filled.
    						abdapplication.setAbanji(null);
    						abdapplication.setStudents(null);
    						//班级信息存储
    						JSONArray mJa=result.getJSONArray("mbanji");
    						JSONArray nJa=result.getJSONArray("nbanji");
    						abdapplication.getMbanji().clear();
    						abdapplication.getNbanji().clear();
    						JSONObject jo;
    						// Each class becomes a two-element array {id, name}; a reply with 2
    						// entries in mbanji leaves 2 arrays in getMbanji.
    						for(int i=0,l=mJa.length();i<l;i++){
    							jo=mJa.getJSONObject(i);
    							abdapplication.getMbanji().add(new String[]{jo.getString("id"),jo.getString("name")});
    						}
    						for(int i=0,l=nJa.length();i<l;i++){
    							jo=nJa.getJSONObject(i);
    							abdapplication.getNbanji().add(new String[]{jo.getString("id"),jo.getString("name")});
    						}
    						
    						//注册推送，形式固定：家长为s_家长id,教师为t_教师id
            				JPushInterface.setAliasAndTags(CommonLoginActivity.this,"t_"+result.getString("userId"),null);
							// Unlike the parent path, the database write is inside the same try,
							// so a storage error shows the failure toast and stops navigation.
							UserDB userDB=new UserDB(CommonLoginActivity.this);
							if(user==null){//新加
								userDB.insert(userCode, token, 1, null, 1);
							}else{
								userDB.update(user.getId(), userCode, token, 1, userCode.equals(user.getCode())?user.getLastLatLng():null, 1);
							}
						
							//判断登录人是管理员还是老师
							String role = result.getString("role");
							Intent i=new Intent();
							// Only the string "1" opens the admin screen; any other role value
							// opens the ordinary teacher screen.
							if("1".equals(role))
								i.setClass(CommonLoginActivity.this, TchAdminMainActivity.class);//管理员主界面
							else
								i.setClass(CommonLoginActivity.this, TchMainActivity.class);//老师主界面
							startActivity(i);
							finish();
						}catch(Exception e){showShortToast(R.string.toast_http_fail2);}
					}else{
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
		});
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closes this screen only when a child started with request code 1 returned
		// RESULT_CODE_FINISH_ACTIVITY; other results are ignored.
		if(requestCode==1&&resultCode==RESULT_CODE_FINISH_ACTIVITY){
			finish();
		}
	}
    public void onBackPressed(){
    	// A second back press within 2000 ms of the toast exits; a slower one only shows the toast
    	// again and restarts the window.
    	if(System.currentTimeMillis()-exitTime>2000){
    		showShortToast("再按一次退出"+getResources().getString(R.string.title_name));
        	exitTime=System.currentTimeMillis();
    	}else{
    		super.onBackPressed();
    	}
    }
}
