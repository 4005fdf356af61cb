/*
 * Hosts the parent-side main screen as a tab host with three tabs: menu, messages and personal
 * center. The tabs are built from the "menuinfo" JSON passed in the launching intent. initTab
 * parses that JSON into a child list and a parent terminal list. It then gives each tab an intent
 * that carries one shared MainTabListener, so the tab activities can call back into changeSelect,
 * verifyLogin and newMsgNotice here. Verifying login or switching child or terminal each sends a
 * request, stores the returned token and flags on the application and in the user table, then
 * relaunches this activity with CLEAR_TOP and the response as the new menuinfo, so every tab is
 * rebuilt from that data.
 */
package com.qualero.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.GKUpdate;
import com.qualero.R;
import com.qualero.app.WaitDialogTabActivity;
import com.qualero.db.StudentNewMsg;
import com.qualero.db.StudentNewMsgDB;
import com.qualero.db.User;
import com.qualero.db.UserDB;
import com.qualero.msginfo.MsgInfoTabActivity;
import com.qualero.msgsend.MsgSendActivity;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.MenuListBoxDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MaipuMainActivity extends WaitDialogTabActivity {

	private LinearLayout mainlayout;
	private TextView headtitle;
	private Button headexist;
	private TabHost tabHost;
	private ImageView msgTabIV;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; it starts at zero,
	 * so the first press only warns.
	 */
	private long exitTime = 0;
	private MenuListBoxDialog parentsTerminalList;
	/**
	 * Parent terminals that remain selectable after removing any terminal used by a child; each
	 * entry is {terminal ID, parent terminal ID, software version}.
	 */
	private List<String[]> parentsTerminals = new ArrayList<String[]>();
	/**
	 * Children parsed from menuinfo; each entry is {name, ID, class, terminal ID}, and index 3 is
	 * what filters parentsTerminals.
	 */
	private List<String[]> childs = new ArrayList<String[]>();
	/**
	 * The current parent terminal and student IDs come from "ptidck" and "stidck"; an empty
	 * student ID tells the personal center tab the user is not a student.
	 */
	private String menuParentsTerminalId = "";
	private String menuStudentId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads only the optional "versioninfo" intent extra, so it does not depend on the views
		// created below.
		versionCheck();
		setContentView(R.layout.maipu_main);
		// Registers this instance for other code; onDestroy clears the reference only if it still
		// points here, so a newer relaunched instance stays registered.
		ABDApplication.maipuMainActivity = this;
		mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
		mainlayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the background hides the soft keyboard; returning false leaves the
				// event to normal handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});

		headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText(R.string.title_name);
		headexist = (Button) findViewById(R.id.headexist);
		// The header button opens the message composer; the tab change listener shows it only
		// while the message tab is current.
		headexist.setBackgroundResource(R.drawable.newmsgbutton_o);
		headexist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MaipuMainActivity.this, MsgSendActivity.class);
				startActivity(intent);
			}
		});

		initTab();
	}

	// 消息传递接口
	public static interface MainTabListener extends Serializable {
		/**
		 * The listener is Serializable because it travels to each tab activity as an intent extra;
		 * the anonymous implementation in initTab forwards every call to this activity.
		 */
		void changeSelect();

		void verifyLogin();

		void newMsgNotice(String studentId); // 通知有新消息
	}

	// 初始化
	@SuppressWarnings("deprecation")
	private void initTab() {
		tabHost = getTabHost();
		// Removes any existing tabs before the three below are added.
		tabHost.clearAllTabs();
		MainTabListener listener = new MainTabListener() {

			@Override
			public void verifyLogin() {
				MaipuMainActivity.this.verifyLogin();
			}

			@Override
			public void changeSelect() {
				MaipuMainActivity.this.changeSelect();
			}

			@Override
			public void newMsgNotice(String studentId) {
				MaipuMainActivity.this.newMsgNotice(studentId);
			}
		};
		// 菜单Menu
		String menuInfo = getIntent().getStringExtra("menuinfo");
		// A missing key or malformed JSON stops parsing at that point, and the tabs are still
		// built with whatever lists and IDs were parsed.
		try {
			JSONObject menuinfo = new JSONObject(menuInfo);
			// 设置当前号码学生
			menuStudentId = menuinfo.getString("stidck");
			menuParentsTerminalId = menuinfo.getString("ptidck");
			// 初始化学生
			JSONArray stuJa = menuinfo.getJSONArray("sts");
			childs.clear();
			for (int i = 0, l = stuJa.length(); i < l; i++) {
				JSONObject stuJo = (JSONObject) stuJa.get(i);
				childs.add(new String[] { stuJo.getString("stname"), stuJo.getString("stid"), stuJo.getString("stclass"), stuJo.getString("stterminalid") });// 0-姓名，1-ID，2-班级，3-终端ID
			}
			// 初始化家长终端，去除学生使用的终端
			JSONArray ptJa = menuinfo.getJSONArray("pts");
			parentsTerminals.clear();
			for (int i = 0, l = ptJa.length(); i < l; i++) {
				JSONObject ptJo = (JSONObject) ptJa.get(i);
				String terminalid = ptJo.getString("ptterminalid");
				// Example: if a child uses terminal "T1" and pts lists "T1" and "T2", only "T2"
				// becomes a selectable parent terminal.
				boolean isListen = true;
				// 若终端是学生终端，则不监听
				for (String[] st : childs) {
					if (terminalid.equals(st[3])) {
						isListen = false;
						break;
					}
				}
				if (isListen) {
					parentsTerminals.add(new String[] { terminalid, ptJo.getString("ptid"), ptJo.getString("ptsoftversion") });// 0-家长终端的终端ID，1-家长终端ID，2-家长终端软件版本
				}
			}
		} catch (Exception e) {
		}
		// 菜单
		Intent intent = new Intent(this, MenuActivity.class);
		// The raw menuinfo string is passed on unchanged so the menu tab can parse it itself.
		intent.putExtra("menuinfo", menuInfo);
		intent.putExtra("listener", listener);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		LinearLayout ll = (LinearLayout) layoutInflater.inflate(R.layout.t_tabheader_main, null);
		ll.findViewById(R.id.icon).setBackgroundResource(R.drawable.tabs_mp_p1_o);
		TabHost.TabSpec spec = tabHost.newTabSpec("main").setIndicator(ll).setContent(intent);
		tabHost.addTab(spec);

		// 消息
		Intent msgIntent = new Intent(this, MsgInfoTabActivity.class);
		msgIntent.putExtra("listener", listener);
		ll = (LinearLayout) layoutInflater.inflate(R.layout.t_tabheader_main, null);
		// The message tab icon is kept in a field so newMsgNotice and the tab listener can switch
		// between its two drawables later.
		msgTabIV = (ImageView) ll.findViewById(R.id.icon);
		msgTabIV.setBackgroundResource(R.drawable.tabs_mp_p2_o);
		spec = tabHost.newTabSpec("msg").setIndicator(ll).setContent(msgIntent);
		tabHost.addTab(spec);

		// 个人中心
		Intent myIntent = new Intent(this, PersonalCenterActivity.class);
		myIntent.putExtra("listener", listener);
		// True whenever a current student ID was parsed; PersonalCenterActivity uses it to choose
		// the head picture.
		myIntent.putExtra("isstudent", !"".equals(menuStudentId));
		ll = (LinearLayout) layoutInflater.inflate(R.layout.t_tabheader_main, null);
		ll.findViewById(R.id.icon).setBackgroundResource(R.drawable.tabs_mp_p3_o);
		spec = tabHost.newTabSpec("my").setIndicator(ll).setContent(myIntent);
		tabHost.addTab(spec);

		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if ("msg".equals(tabId)) {
					headexist.setVisibility(View.VISIBLE);
					// Entering the message tab resets the icon only once the message page has
					// initialized; otherwise the new-message icon stays.
					if (ABDApplication.msgReceiveInfoActivity != null && ABDApplication.msgReceiveInfoActivity.isHasInit()) {
						msgTabIV.setBackgroundResource(R.drawable.tabs_mp_p2_o);
					}
				} else {
					headexist.setVisibility(View.INVISIBLE);
				}
				// 更新标题
				if ("main".equals(tabId)) {
					headtitle.setText(R.string.title_name);
				} else if ("msg".equals(tabId)) {
					headtitle.setText("消息");
				} else if ("my".equals(tabId)) {
					headtitle.setText("个人中心");
				}
				// 关闭软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mainlayout.getWindowToken(), 0);
			}
		});

		// 验证是否有新消息
		newMsgNotice(menuStudentId);
	}

	// 切换孩子和终端
	private void changeSelect() {
		// The picker opens only when there is at least one child or one selectable terminal.
		if (parentsTerminals.size() == 0 && childs.size() == 0) {
			showShortToast("没有可选孩子或设备，请联系老师添加孩子或进入设备管理添加设备");
		} else {
			// 切换弹框
			if (parentsTerminalList == null) {
				parentsTerminalList = new MenuListBoxDialog(MaipuMainActivity.this, new MenuListBoxDialog.OnDataSelectListener() {

					@Override
					public void onDataSelect(String[] selectedData, boolean isChild) {
						if (isChild) {// 孩子
							// Index 1 is the ID in both entry layouts, so choosing the child or
							// terminal that is already current sends no request.
							if (!menuStudentId.equals(selectedData[1])) {
								changeChild(selectedData[1]);
							}
						} else {// 终端
							if (!menuParentsTerminalId.equals(selectedData[1])) {
								changeTerminal(selectedData[1]);
							}
						}
					}

				}, parentsTerminals, childs);
			} else {
				parentsTerminalList.setParentsTerminalsList(parentsTerminals, childs);
			}
			parentsTerminalList.show();
		}
	}

	// 验证登录
	private void verifyLogin() {
		// Parameters start from the application's token map, and "s" selects the server action.
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap();
		paramsMap.put("s", "verifyLogin");
		paramsMap.put("j", "j");

		GKHttp gkHttp = new GKHttp(this);
		gkHttp.requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				// On success the token, track flag, GPS flag and current student are stored on the
				// application, and the token is saved to the stored user row. This activity then
				// restarts with the response as menuinfo. A null or failed result changes nothing.
				if (result != null && HttpReturnJsonUtil.isSuccess(result)) {
					try {
						ABDApplication app = (ABDApplication) getApplication();
						String token = result.getString("token");
						app.setToken(token);
						app.setHastrack(result.getBoolean("htrack"));
						app.setIsgps(result.getInt("isgps"));
						// 设置当前的号码
						app.setStudentId(result.getString("stidck"));

						UserDB userDB = new UserDB(MaipuMainActivity.this);
						User user = userDB.select();
						if (user != null) {
							userDB.update(user.getId(), user.getCode(), token, user.getRememberPw(), user.getLastLatLng(), user.getIsTeacher());
						}
						Intent intent = new Intent();
						intent.setClass(MaipuMainActivity.this, MaipuMainActivity.class);
						intent.putExtra("menuinfo", result.toString());
						// CLEAR_TOP returns to this activity class with the new intent, so the
						// tabs are built again from the server's data.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} catch (Exception e) {
					}
				}
			}
		});
	}

	/**
	 * Follows the same flow as verifyLogin and sends the selected student ID as "studentId".
	 */
	void changeChild(String studentId) {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap();
		paramsMap.put("s", "changeStudent");
		paramsMap.put("j", "j");
		paramsMap.put("studentId", studentId);

		GKHttp gkHttp = new GKHttp(this);
		gkHttp.requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result != null && HttpReturnJsonUtil.isSuccess(result)) {
					try {
						ABDApplication app = (ABDApplication) getApplication();
						String token = result.getString("token");
						app.setToken(token);
						app.setHastrack(result.getBoolean("htrack"));
						app.setIsgps(result.getInt("isgps"));
						// 设置当前的号码
						app.setStudentId(result.getString("stidck"));

						UserDB userDB = new UserDB(MaipuMainActivity.this);
						User user = userDB.select();
						if (user != null) {
							userDB.update(user.getId(), user.getCode(), token, user.getRememberPw(), user.getLastLatLng(), user.getIsTeacher());
						}
						Intent intent = new Intent();
						intent.setClass(MaipuMainActivity.this, MaipuMainActivity.class);
						intent.putExtra("menuinfo", result.toString());
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} catch (Exception e) {
					}
				}
			}
		});
	}

	/**
	 * Follows the same flow as verifyLogin and sends the selected parent terminal ID as
	 * "parentsTerminalId".
	 */
	void changeTerminal(String ptId) {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap();
		paramsMap.put("s", "changeTerminal");
		paramsMap.put("j", "j");
		paramsMap.put("parentsTerminalId", ptId);

		GKHttp gkHttp = new GKHttp(this);
		gkHttp.requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result != null && HttpReturnJsonUtil.isSuccess(result)) {
					try {
						ABDApplication app = (ABDApplication) getApplication();
						String token = result.getString("token");
						app.setToken(token);
						app.setHastrack(result.getBoolean("htrack"));
						app.setIsgps(result.getInt("isgps"));
						// 设置当前的号码
						app.setStudentId(result.getString("stidck"));

						UserDB userDB = new UserDB(MaipuMainActivity.this);
						User user = userDB.select();
						if (user != null) {
							userDB.update(user.getId(), user.getCode(), token, user.getRememberPw(), user.getLastLatLng(), user.getIsTeacher());
						}
						Intent intent = new Intent();
						intent.setClass(MaipuMainActivity.this, MaipuMainActivity.class);
						intent.putExtra("menuinfo", result.toString());
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} catch (Exception e) {
					}
				}
			}
		});
	}

	/**
	 * 检测版本检测
	 */
	private void versionCheck() {
		String versionInfo = getIntent().getStringExtra("versioninfo");
		try {
			// With no extra there is no update check; malformed JSON is ignored.
			if (versionInfo != null) {
				new GKUpdate(this).showVersionUpdate(new JSONObject(versionInfo), false);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 监听是否有新消息
	 * 
	 * @param studentId
	 */
	public void newMsgNotice(String studentId) {
		// Notices for any student other than the current one are ignored.
		if (menuStudentId.equals(studentId)) {
			boolean newMsg = false;
			// When the message page is live, the result depends only on which tab is showing.
			// Otherwise it compares the stored times, e.g. a new-message time of 1500 after a read
			// time of 1200 marks unread, and equal times do not.
			if (ABDApplication.msgReceiveInfoActivity != null && ABDApplication.msgReceiveInfoActivity.isHasInit()) {
				if ("msg".equals(tabHost.getCurrentTabTag())) {
					newMsg = false;// 如果消息页面已经初始化完成并是当前显示页，则默认没有新消息
				} else {
					newMsg = true;// 如果消息页面已经初始化完成并不是当前显示页，则默认有新消息
				}
			} else {
				try {
					StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(this);
					StudentNewMsg studentNewMsg = studentNewMsgDB.select(studentId, StudentNewMsgDB.TYPE_ALL);
					if (studentNewMsg != null && studentNewMsg.getNewMsgTime() > studentNewMsg.getReadMsgTime()) {
						newMsg = true;
					}
				} catch (Exception e) {
				}
			}
			final boolean newMsgF = newMsg;
			// The icon change is posted to the UI thread so callers need not be on it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (newMsgF) {
						msgTabIV.setBackgroundResource(R.drawable.tabs_mp_p2_u_o);
					} else {
						msgTabIV.setBackgroundResource(R.drawable.tabs_mp_p2_o);
					}
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// Example: presses at 10000 and 11500 ms exit; presses at 10000 and 12500 ms only warn
		// again and reset the timer.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			showShortToast("再按一次退出" + getResources().getString(R.string.title_name));
			exitTime = System.currentTimeMillis();
		} else {
			exitSystem();
		}
	}

	private void exitSystem() {
		super.onBackPressed();
		System.exit(0);
	}

	@Override
	protected void onDestroy() {
		if (ABDApplication.maipuMainActivity == this) ABDApplication.maipuMainActivity = null;
		super.onDestroy();
	}

}
