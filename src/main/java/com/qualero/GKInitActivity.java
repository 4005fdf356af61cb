/*
 * Splash screen that decides where the app goes next. Three worker threads run at once: one reads
 * the stored user and, if a remembered token exists, checks it with the server and sets the shared
 * intent's target; one fetches the latest version info; one just waits a second. Each thread
 * increments a shared atomic counter, and whichever brings it to 3 calls doIntent. doIntent adds
 * the version info if it arrived and starts the chosen activity. So intent and versionInfo are
 * written on worker threads and read only after all three have finished.
 */
package com.qualero;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.qualero.app.WaitDialogActivity;
import com.qualero.db.User;
import com.qualero.db.UserDB;
import com.qualero.login.CommonLoginActivity;
import com.qualero.login.LoginChooseActivity;
import com.qualero.main.MaipuMainActivity;
import com.qualero.teacher.TchAdminMainActivity;
import com.qualero.teacher.TchMainActivity;
import com.qualero.util.HttpReturnJsonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 开屏动画
 */
public class GKInitActivity extends WaitDialogActivity {

	/**
	 * Stays null if the version request fails or the response has no "versioninfo" object; in that
	 * case no versioninfo extra is added.
	 */
	private JSONObject versionInfo = null;
	/**
	 * incrementAndGet makes sure exactly one thread sees the value 3, so doIntent runs once no
	 * matter which thread finishes last.
	 */
	private AtomicInteger threadFinishCount; // 线程结束计数器（三个线程同时加，须原子）
	/**
	 * Created on the main thread, then given its target class and extras only by the local-login
	 * thread, and started by doIntent.
	 */
	private Intent intent;


	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// When the activity is not the root of its task it finishes at once, so the splash, the
		// login check and the version check are skipped.
		if (!this.isTaskRoot()) {
			this.finish();
			return;
		}

		setContentView(R.layout.sysinit);

		// 初始化极光推送库
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);

		// 为版本控件 set 版本信息
		TextView version = (TextView)this.findViewById(R.id.version);
		// Shows the version name from the package manager, which is an empty string if the lookup
		// fails.
		String versionNm = new GKUpdate(GKInitActivity.this).getVersionName();
		version.setText("测试版"+versionNm);

		threadFinishCount = new AtomicInteger(); // 初始化计数器
		intent = new Intent();

		// thread 判断本地数据
		new Thread(){
			public void run(){
				User user = null;
				UserDB userDB = null;
				// Any failure opening or reading the local database leaves user null, which is
				// handled like a first launch; userDB can also stay null, which is why the login
				// methods check it.
				try{
					userDB = new UserDB(GKInitActivity.this);
					user = userDB.select();
				}catch(Exception e){
					
				}

				if(user==null){ // 用户首次登陆
					intent.setClass(GKInitActivity.this, LoginChooseActivity.class);
				} else {
					// 判断是否 记住密码
					if(user.getRememberPw()==1&&user.getPassword()!=null){
						// An isTeacher value of 0 selects the parent flow; any other value selects
						// the teacher flow.
						if(user.getIsTeacher()==0){
							loginParent(userDB, user);
						}else{
							loginTeacher(userDB, user);
						}
					} else {
						// If the password is not remembered, the login screen opens with the
						// stored user passed in.
						intent.setClass(GKInitActivity.this, CommonLoginActivity.class);
						intent.putExtra("isteacher", user.getIsTeacher());
						intent.putExtra("user", user);
					}
				}
				// 结束计数器
				if(threadFinishCount.incrementAndGet() == 3)
					doIntent();
			}
		}.start();

		// thread 请求服务器获取最新版本信息
		new Thread(){
			public void run(){
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("s", "version");
				paramsMap.put("j", "j");

				// Sends s=version; versionInfo is set only when the response counts as a success.
				JSONObject result = new GKHttp(GKInitActivity.this).postReJSONObject("http://203.0.113.1/app/parent/parent.app", paramsMap);
				if(result != null && HttpReturnJsonUtil.isSuccess(result)){ // 获取 最新版本信息
					try {
						versionInfo = result.getJSONObject("versioninfo");
					} catch (Exception e) {}
				}
				// 结束计数器
				if(threadFinishCount.incrementAndGet() == 3)
					doIntent();
			}
		}.start();

		// 开屏停留一秒
		new Thread(){
			public void run(){
				try {
					// Keeps the splash visible for at least one second: if both other threads
					// finish at 300 ms, the switch still happens at about 1000 ms.
					Thread.sleep(1000);
				} catch (Exception e) {}
				// 结束计数器
				if(threadFinishCount.incrementAndGet() == 3)
					doIntent();
			}
		}.start();

	}
	
	// 家长用户 登陆流程
	private void loginParent(UserDB userDB, User user){
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("s", "verifyLogin");
		paramsMap.put("j", "1");
		// The stored password field is sent as the login token.
		paramsMap.put("token", user.getPassword());
		
		JSONObject result = new GKHttp(GKInitActivity.this).postReJSONObject("http://203.0.113.1/app/parent/parent.app", paramsMap);
		// A null or failed response sends the user to the login screen with isteacher set to 0.
		if(result!=null&&HttpReturnJsonUtil.isSuccess(result)){
			// 保存主页面数据 并在登陆主页面时解析
			try {
				ABDApplication app = (ABDApplication)getApplication();
				// 请求表验证成功 刷新token并更新数据库
				String token = result.getString("token"); // token更新为最新
				app.setToken(token);
				app.setHastrack(result.getBoolean("htrack"));
				app.setIsgps(result.getInt("isgps"));
				app.setStudentId(result.getString("stidck"));
				String pId = result.getString("pid");
				JPushInterface.setAliasAndTags(GKInitActivity.this, "s_"+pId, null);
				
				if(userDB!=null){
					// Saves the refreshed token in the user's password slot; the last argument is
					// 0 for parents, while the teacher flow passes 1.
					userDB.update(user.getId(), user.getCode(), token, user.getRememberPw(), user.getLastLatLng(), 0);
				}
			} catch (Exception e) {
				intent.setClass(GKInitActivity.this, CommonLoginActivity.class);
				intent.putExtra("isteacher", 0);
				intent.putExtra("user", user);
				return;
			}
			
			intent.setClass(GKInitActivity.this, MaipuMainActivity.class);
			// The whole verify response is passed on as a string for the main page to parse.
			intent.putExtra("menuinfo", result.toString()); // 预置数据 数据包直接传递
		} else {
			intent.setClass(GKInitActivity.this, CommonLoginActivity.class);
			intent.putExtra("isteacher", 0);
			intent.putExtra("user", user);
		}
	}
	// 老师用户 登陆流程
	private void loginTeacher(UserDB userDB, User user){
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("s", "verifyLogin");
		paramsMap.put("j", "1");
		paramsMap.put("token", user.getPassword());
		
		JSONObject result = new GKHttp(GKInitActivity.this).postReJSONObject("http://203.0.113.1/app/teacher/teacher.app", paramsMap);
		if(result!=null&&HttpReturnJsonUtil.isSuccess(result)){
			// 保存主页面数据 并在登陆主页面时解析
			try {
				ABDApplication app = (ABDApplication)getApplication();
				// 请求表验证成功 刷新token并更新数据库
				String token = result.getString("token"); // token更新为最新
				app.setToken(token);
				app.setTeacherName(result.getString("name"));
				app.setSchoolName(result.getString("school"));
				// 清空当前班级
				app.setAbanji(null);
				app.setStudents(null);
				
				JSONArray mJa = result.getJSONArray("mbanji");
				JSONArray nJa = result.getJSONArray("nbanji");
				// 管理班级id 和 名称
				app.getMbanji().clear();
				app.getNbanji().clear();
				for(int i=0, l=mJa.length(); i<l; i++){
					JSONObject jo = mJa.getJSONObject(i);
					app.getMbanji().add(new String[]{jo.getString("id"), jo.getString("name")});
				}
				for(int i=0, l=nJa.length(); i<l; i++){
					JSONObject jo = nJa.getJSONObject(i);
					app.getNbanji().add(new String[]{jo.getString("id"), jo.getString("name")});
				}
				JPushInterface.setAliasAndTags(GKInitActivity.this, "t_"+result.getString("userId"), null);
				
				if(userDB!=null){
					userDB.update(user.getId(), user.getCode(), token, user.getRememberPw(), user.getLastLatLng(), 1);
				}
				// 管理员 或老师  登陆至不同UI入口
				String role = result.getString("role"); // 1管理员 其余老师
				// A role of "1" opens the admin UI; any other value, or a missing role (which
				// throws into the catch), leads elsewhere.
				if("1".equals(role))
					intent.setClass(GKInitActivity.this, TchAdminMainActivity.class);
				else
					intent.setClass(GKInitActivity.this, TchMainActivity.class);
			} catch (Exception e) {
				// Nothing follows the try block, so no return is needed here for the login-screen
				// fallback to take effect.
				intent.setClass(GKInitActivity.this, CommonLoginActivity.class);
				intent.putExtra("isteacher", 1);
				intent.putExtra("user", user);
			}
		} else {
			intent.setClass(GKInitActivity.this, CommonLoginActivity.class);
			intent.putExtra("isteacher", 1);
			intent.putExtra("user", user);
		}
	}

	// 执行活动跳转
	private void doIntent(){
		// Adds the version info as a JSON string extra for the next screen.
		if(versionInfo!=null)
			intent.putExtra("versioninfo", versionInfo.toString());
		// Called on whichever worker thread finished last, not on the main thread.
		startActivity(intent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tells the push library when the activity resumes; onPause below does the same when it
		// pauses.
		JPushInterface.onResume(this);	
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, the whole process is ended.
		System.exit(0);
	}
	
}
