/*
 * Home tab. It shows the current child, opens InfoViewDialog to switch child or terminal, and
 * sends eight tiles to feature screens. Switching is handed to the parent activity through a cast,
 * so this activity only works when hosted by MaipuMainActivity. The homework and leave tiles get a
 * badge icon when StudentNewMsgDB holds an unread newer message. The badges are checked at
 * creation and again when those screens return a result.
 */
package com.qualero.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.db.StudentNewMsg;
import com.qualero.db.StudentNewMsgDB;
import com.qualero.friend.FriendActivity;
import com.qualero.msginfoqingjia.MsgInfoQingjiaTabActivity;
import com.qualero.msginfozuoye.MsgInfoZuoyeTabActivity;
import com.qualero.widget.MenuListBoxDialog;

import org.json.JSONObject;

/**
 * 首页菜单（主界面第一个标签）：孩子状态框和各功能入口
 */
public class MenuActivity extends WaitDialogActivity {

	/**
	 * These are public static and not final. onActivityResult compares only the result code with
	 * them.
	 */
	public static int RESULT_CODE_FINISH_ZUOYE = 61;
	public static int RESULT_CODE_FINISH_QINGJIA = 62;

	private TextView zytz;
	private TextView qjgl;
	private InfoViewDialog infoViewDialog;
	/**
	 * The fields default to "", so the label and the id comparisons work even when menuinfo is
	 * missing or incomplete.
	 */
	private String stidck = "";
	private String ptidck = "";
	private String stname = "";
	private String ptterminalid = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		ABDApplication.menuActivity = this;

		// 孩子状态框
		infoViewDialog = new InfoViewDialog(this, new MenuListBoxDialog.OnDataSelectListener() {
			@Override
			public void onDataSelect(String[] data, boolean isChild) {
				// data[1] is the id that is compared with the current one. Choosing the child or
				// terminal already shown does nothing.
				if (isChild) {// 孩子
					if (!stidck.equals(data[1])) {
						((MaipuMainActivity) getParent()).changeChild(data[1]);
					}
				} else {// 终端
					if (!ptidck.equals(data[1])) {
						((MaipuMainActivity) getParent()).changeTerminal(data[1]);
					}
				}
			}
		});
		TextView bbnc = (TextView) findViewById(R.id.bbnctxt);
		try {
			// Reading stops at the first missing key. For example, a reply without "ptidck" still
			// sets stidck, but ptidck, stname and ptterminalid stay "". A missing extra throws
			// here and leaves every field at "".
			JSONObject menuinfo = new JSONObject(getIntent().getStringExtra("menuinfo"));
			infoViewDialog.setMenuInfo(menuinfo);
			stidck = menuinfo.getString("stidck");
			ptidck = menuinfo.getString("ptidck");
			stname = menuinfo.getString("stnameck");
			ptterminalid = menuinfo.getString("ptterminalidck");
		} catch (Exception e) {
		}
		// The label depends on whether stidck is empty, not on stname.
		bbnc.setText("".equals(stidck) ? "学生：空" : "学生：" + stname);
		findViewById(R.id.childinfoview).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				infoViewDialog.show();
			}
		});

		// 功能入口
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				int id = v.getId();
				if (id == R.id.kq) {// 考勤
					i.setClass(MenuActivity.this, CheckInfoActivity.class);
				} else if (id == R.id.kcb) {// 课程表
					i.setClass(MenuActivity.this, CourseInfoActivity.class);
					// Passes the screen density under the key "ratio".
					i.putExtra("ratio", getResources().getDisplayMetrics().density);
				} else if (id == R.id.gpsdw) {// 位置
					i.setClass(MenuActivity.this, PositionMapActivity.class);
					i.putExtra("terminalId", ptterminalid);
				} else if (id == R.id.yjhj) {// 安全卫士
					i.setClass(MenuActivity.this, EtwsActivity.class);
					i.putExtra("name", stname);
				} else if (id == R.id.yclt) {// 同伴
					i.setClass(MenuActivity.this, FriendActivity.class);
				} else if (id == R.id.xsksz) {// 信息中心
					i.setClass(MenuActivity.this, TerminalSyncMsgActivity.class);
				} else if (id == R.id.zytz) {// 作业
					i.setClass(MenuActivity.this, MsgInfoZuoyeTabActivity.class);
					// Homework and leave are opened for a result so their badges refresh on
					// return. The other tiles use a plain startActivity.
					startActivityForResult(i, 1);
					return;
				} else if (id == R.id.qjgl) {// 请假
					i.setClass(MenuActivity.this, MsgInfoQingjiaTabActivity.class);
					startActivityForResult(i, 1);
					return;
				}
				startActivity(i);
			}
		};
		// Every id in this array must exist in R.layout.main, or findViewById returns null and
		// setting the listener fails.
		int[] tiles = new int[] { R.id.kq, R.id.kcb, R.id.gpsdw, R.id.yjhj, R.id.yclt, R.id.xsksz, R.id.zytz, R.id.qjgl };
		for (int tile : tiles) {
			findViewById(tile).setOnClickListener(listener);
		}
		// These are the same views as two of the tiles, kept so newMsgNotice can change their
		// icons.
		zytz = (TextView) findViewById(R.id.zytz);
		qjgl = (TextView) findViewById(R.id.qjgl);

		// 作业、请假是否有新消息
		String studentId = ((ABDApplication) getApplication()).getStudentId();
		newMsgNotice(studentId, StudentNewMsgDB.TYPE_ZUOYE);
		newMsgNotice(studentId, StudentNewMsgDB.TYPE_QINGJIA);
	}

	/**
	 * 作业、请假入口的新消息提示
	 */
	public void newMsgNotice(String studentId, final int type) {
		// A database error or a missing row leaves newMsg false, so no badge shows.
		boolean newMsg = false;
		try {
			StudentNewMsg studentNewMsg = new StudentNewMsgDB(this).select(studentId, type);
			// The comparison is strict. With newMsgTime 1000 and readMsgTime 1000 there is no
			// badge; with newMsgTime 1001 the badge shows.
			if (studentNewMsg != null && studentNewMsg.getNewMsgTime() > studentNewMsg.getReadMsgTime()) {
				newMsg = true;
			}
		} catch (Exception e) {
		}
		final boolean newMsgF = newMsg;
		// The database read runs on the caller's thread. The icon change goes to the UI thread,
		// and runs at once if the caller is already on it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (type == StudentNewMsgDB.TYPE_ZUOYE) {
					// Sets only the top drawable: the first resource when there is a new message,
					// the second otherwise. The zeros clear the left, right and bottom drawables.
					zytz.setCompoundDrawablesWithIntrinsicBounds(0, newMsgF ? R.drawable.mp_m2_u_o : R.drawable.mp_m2_o, 0, 0);
				} else if (type == StudentNewMsgDB.TYPE_QINGJIA) {
					qjgl.setCompoundDrawablesWithIntrinsicBounds(0, newMsgF ? R.drawable.mp_m4_u_o : R.drawable.mp_m4_o, 0, 0);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String studentId = ((ABDApplication) getApplication()).getStudentId();
		// Both tiles use request code 1, so only the result code picks which badge to refresh.
		// Other codes are ignored.
		if (resultCode == RESULT_CODE_FINISH_ZUOYE) {
			newMsgNotice(studentId, StudentNewMsgDB.TYPE_ZUOYE);
		} else if (resultCode == RESULT_CODE_FINISH_QINGJIA) {
			newMsgNotice(studentId, StudentNewMsgDB.TYPE_QINGJIA);
		}
	}

	@Override
	public void onBackPressed() {
		// Back is handled by the hosting tab activity.
		getParent().onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Stops the dialog's timer before the activity is torn down.
		infoViewDialog.cancelTimer();
		// The field is cleared only if it still points at this instance, so a newer MenuActivity
		// that has already registered is not wiped out.
		if (ABDApplication.menuActivity == this) {
			ABDApplication.menuActivity = null;
		}
		super.onDestroy();
	}
}
