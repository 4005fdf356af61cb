/*
 * Read-only tests of the parent's home: the three tabs and their header, the menu tab's child
 * summary box and tiles, and the screens those tiles open for attendance, timetable and terminal
 * messages. They also check the reload offered after an incomplete reply and that the summary
 * box's polling thread ends with the home. home logs in and drains the main looper so the menu tab
 * is filled before use. menu, shown, rows and drawable are static helpers, shared with
 * HomeSwitchTest, for reaching the menu activity and reading texts and tile icons. StudentNewMsgDB
 * is seeded directly for the badge check.
 */
package com.qualero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.AppTestBase;
import com.qualero.R;
import com.qualero.db.StudentNewMsgDB;
import com.qualero.friend.FriendActivity;
import com.qualero.msginfozuoye.MsgInfoZuoyeTabActivity;
import com.qualero.msginfoqingjia.MsgInfoQingjiaTabActivity;
import com.qualero.msgsend.MsgSendActivity;
import com.qualero.stub.StubServer;
import com.qualero.widget.time.WheelView;

import java.util.Calendar;
import java.util.Set;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The parent's home and the screens its tiles open, against the stand-in (read only). */
public class HomeTest extends AppTestBase {

	static MaipuMainActivity home(String code) {
		MaipuMainActivity home = launch(MaipuMainActivity.class, login(0, code, "123456"));
		// Idling the main looper runs the work posted during launch, so the menu tab's views are
		// filled before a test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	static MenuActivity menu(MaipuMainActivity home) {
		// The tab tagged main is hosted as an embedded activity in the LocalActivityManager.
		return (MenuActivity) home.getLocalActivityManager().getActivity("main");
	}

	/** the text at id in an activity, dialog or view (a select box shows it in its showText) */
	static String shown(Object o, int id) {
		// Accepts an Activity, a Dialog or a View; any other object ends in a ClassCastException.
		View v = o instanceof Activity ? ((Activity) o).findViewById(id) : o instanceof Dialog ? ((Dialog) o).findViewById(id) : ((View) o).findViewById(id);
		// A select box is a container, so its text is read from its showText child; an id that
		// isn't found ends in a NullPointerException.
		return ((TextView) (v instanceof TextView ? v : v.findViewById(R.id.showText))).getText().toString();
	}

	static ViewGroup rows(Activity a, int id) {
		return (ViewGroup) a.findViewById(id);
	}

	static int drawable(TextView tile) {
		// Index 1 of getCompoundDrawables is the top drawable, and the shadow reports the resource
		// it came from, which is how badge states are compared.
		return shadowOf(tile.getCompoundDrawables()[1]).getCreatedFromResId();
	}

	@Test
	public void homeTabs() {
		MaipuMainActivity home = home("13800000001");
		assertEquals(home, ABDApplication.maipuMainActivity);
		assertEquals(3, home.getTabWidget().getTabCount());
		String app = home.getString(R.string.title_name);
		View exist = home.findViewById(R.id.headexist);
		assertEquals(app, shown(home, R.id.headtitle));
		// The header's extra button is visible only on the msg tab, where it opens
		// MsgSendActivity.
		assertTrue(exist.getVisibility() != View.VISIBLE);
		home.getTabHost().setCurrentTabByTag("msg");
		assertEquals("消息", shown(home, R.id.headtitle));
		assertEquals(View.VISIBLE, exist.getVisibility());
		exist.performClick();
		assertEquals(MsgSendActivity.class.getName(), startedActivity(home).getComponent().getClassName());
		home.getTabHost().setCurrentTabByTag("my");
		assertEquals("个人中心", shown(home, R.id.headtitle));
		assertTrue(exist.getVisibility() != View.VISIBLE);
		home.getTabHost().setCurrentTabByTag("main");
		assertEquals(app, shown(home, R.id.headtitle));
		// The first back press only warns with a toast and does not leave.
		home.onBackPressed();
		assertEquals("再按一次退出" + app, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuTabChildBoxAndTiles() {
		// An unread homework entry for s1 is stored before login, so the homework tile starts with
		// its badge drawable mp_m2_u_o.
		new StudentNewMsgDB(RuntimeEnvironment.getApplication()).insert("s1", StudentNewMsgDB.TYPE_ZUOYE, 1717372800000L, 0);
		MenuActivity menu = menu(home("13800000001"));
		assertEquals(menu, ABDApplication.menuActivity);
		assertEquals("学生：陈小明", shown(menu, R.id.bbnctxt));
		TextView zytz = (TextView) menu.findViewById(R.id.zytz), qjgl = (TextView) menu.findViewById(R.id.qjgl);
		assertEquals(R.drawable.mp_m2_u_o, drawable(zytz));
		assertEquals(R.drawable.mp_m4_o, drawable(qjgl));
		// the child summary box: menuinfo, then userInfo
		menu.findViewById(R.id.childinfoview).performClick();
		Dialog box = ShadowDialog.getLatestDialog();
		assertTrue(box instanceof InfoViewDialog && box.isShowing());
		// The box is shown before its texts are filled, so the test waits for the address field.
		waitUntil(() -> shown(box, R.id.zxwztxt).length() > 0);
		assertEquals("学生：陈小明（86001003）", shown(box, R.id.bbnctxt));
		assertEquals("一年级1班", shown(box, R.id.bbbjtxt));
		assertEquals("离线", shown(box, R.id.dqzttxt));
		assertEquals("深圳市福田区景田北路", shown(box, R.id.zxwztxt));
		assertEquals(date(1) + " 18:05:00　基站定位", shown(box, R.id.zxwz2txt));
		box.dismiss();
		// the tiles
		int[] tiles = { R.id.kq, R.id.kcb, R.id.gpsdw, R.id.yjhj, R.id.yclt, R.id.xsksz, R.id.qjgl };
		Class<?>[] screens = { CheckInfoActivity.class, CourseInfoActivity.class, PositionMapActivity.class, EtwsActivity.class,
				FriendActivity.class, TerminalSyncMsgActivity.class, MsgInfoQingjiaTabActivity.class };
		// Each tile records a start intent on the menu; the map tile must also pass the terminal
		// id and the safety tile the child's name.
		for (int i = 0; i < tiles.length; i++) {
			menu.findViewById(tiles[i]).performClick();
			Intent in = startedActivity(menu);
			assertEquals(screens[i].getName(), in.getComponent().getClassName());
			if (tiles[i] == R.id.gpsdw)
				assertEquals("86001003", in.getStringExtra("terminalId"));
			if (tiles[i] == R.id.yjhj)
				assertEquals("陈小明", in.getStringExtra("name"));
		}
		// homework: reading it and coming back clears the badge
		menu.findViewById(R.id.zytz).performClick();
		Intent in = startedActivity(menu);
		MsgInfoZuoyeTabActivity zuoye = launch(MsgInfoZuoyeTabActivity.class, in);
		// Opening the homework screen records the read time in the local database, but the badge
		// stays until the result returns to the menu.
		waitUntil(() -> new StudentNewMsgDB(menu).select("s1", StudentNewMsgDB.TYPE_ZUOYE).getReadMsgTime() == 1717372800000L);
		assertEquals(R.drawable.mp_m2_u_o, drawable(zytz));
		zuoye.finish();
		// The result is delivered by hand, and receiving it makes the menu redraw the tile without
		// the badge.
		shadowOf(menu).receiveResult(in, shadowOf((Activity) zuoye).getResultCode(), null);
		assertEquals(R.drawable.mp_m2_o, drawable(zytz));
	}

	@Test
	public void attendance() {
		Activity ck = tap(menu(home("13800000001")), R.id.kq);
		// The default range runs from six days back to today, which is seven days inclusive.
		assertEquals(date(6), shown(ck, R.id.dateckS));
		assertEquals(date(0), shown(ck, R.id.dateckE));
		waitUntil(() -> ck.findViewById(R.id.showLayout).getVisibility() == View.VISIBLE);
		ViewGroup list = rows(ck, R.id.checkInfoLayout);
		assertEquals(2, list.getChildCount());
		// Rows come newest first: yesterday, then the day before with a late arrival marked.
		assertEquals(date(1) + " 07:52 到校　16:31 离校", shown(list.getChildAt(0), R.id.date) + " " + shown(list.getChildAt(0), R.id.warn));
		assertEquals(date(2) + " 08:12 到校（迟到）　16:30 离校", shown(list.getChildAt(1), R.id.date) + " " + shown(list.getChildAt(1), R.id.warn));
		// start date one year back (with the wheels): over 31 days is refused
		pickYearBack(ck, R.id.dateckS);
		ck.findViewById(R.id.search).performClick();
		assertEquals("查询起止日期不能超过31天", ShadowToast.getTextOfLatestToast());
		// end date one year back as well: a week with no records
		pickYearBack(ck, R.id.dateckE);
		// Comparing from the fifth character on checks that only the leading year part changed.
		assertEquals(date(0).substring(4), shown(ck, R.id.dateckE).substring(4));
		ck.findViewById(R.id.search).performClick();
		waitUntil(() -> list.getChildCount() == 1 && ck.findViewById(R.id.showLayout).getVisibility() == View.VISIBLE);
		// A range with no records yields a single plain TextView row instead of record rows.
		assertEquals("无考勤记录", ((TextView) list.getChildAt(0)).getText().toString());
	}

	static void pickYearBack(Activity ck, int view) {
		// The date field opens an AlertDialog of wheels; moving the year wheel back one item and
		// confirming keeps the day and month.
		ck.findViewById(view).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		WheelView year = (WheelView) d.findViewById(R.id.year);
		year.setCurrentItem(year.getCurrentItem() - 1);
		ok(d);
	}

	@Test
	public void timetable() {
		Activity ci = tap(menu(home("13800000001")), R.id.kcb);
		waitUntil(() -> ci.findViewById(R.id.showLayout).getVisibility() == View.VISIBLE);
		assertEquals("一年级1班", shown(ci, R.id.banjiName));
		String[] days = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes the
		// days array, which starts with Sunday; the screen opens on today.
		assertEquals(days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1], shown(ci, R.id.weekdayck));
		ViewGroup list = rows(ci, R.id.courseInfoLayout);
		// 周一 = day1
		weekday(ci, R.id.wd1);
		assertEquals("周一", shown(ci, R.id.weekdayck));
		assertEquals(3, list.getChildCount());
		View first = list.getChildAt(0);
		assertEquals("第一节 08:00-08:40 语文 王老师", String.join(" ", shown(first, R.id.name), shown(first, R.id.time),
				shown(first, R.id.courseName), shown(first, R.id.teacherName)));
		assertEquals("数学 李老师", shown(list.getChildAt(1), R.id.courseName) + " " + shown(list.getChildAt(1), R.id.teacherName));
		first.performClick();
		Intent send = startedActivity(ci);
		assertEquals(MsgSendActivity.class.getName(), send.getComponent().getClassName());
		// Clicking a lesson opens the message composer addressed to that lesson's teacher, with
		// msgtype -1.
		assertEquals("王老师 t1 -1", send.getStringExtra("toname") + " " + send.getStringExtra("toid") + " " + send.getIntExtra("msgtype", 0));
		// 周五 = day5: a lesson without a teacher; 周日 = day7: nothing
		weekday(ci, R.id.wd5);
		assertEquals("班会", shown(list.getChildAt(1), R.id.courseName));
		list.getChildAt(1).performClick();
		// A lesson without a teacher and an empty day both refuse with the same toast instead of
		// opening the composer.
		assertEquals("未安排课程", ShadowToast.getTextOfLatestToast());
		weekday(ci, R.id.wd7);
		assertEquals("", shown(list.getChildAt(0), R.id.courseName));
		list.getChildAt(0).performClick();
		assertEquals("未安排课程", ShadowToast.getTextOfLatestToast());
	}

	/** a reply missing a field: the timetable and the attendance offer their reload, which shows the page once */
	@Test
	public void replyMissingAFieldOffersReload() throws Exception {
		MenuActivity menu = menu(home("13800000001"));
		// answer returns the handler it replaces; the array lets each lambda call that handler,
		// since a plain local assigned afterwards could not be captured.
		StubServer.Handler[] real = new StubServer.Handler[2];
		real[0] = answer("parent", "getCourses", r -> {
			JSONObject o = real[0].handle(r);
			// Each wrapped reply comes from the real handler with one field removed, which makes
			// the screen show its failure text.
			o.getJSONArray("courses").getJSONObject(2).remove("day7tid");
			return o;
		});
		real[1] = answer("parent", "attendance", r -> {
			JSONObject o = real[1].handle(r);
			o.getJSONArray("attendance").getJSONObject(1).remove("inschool");
			return o;
		});
		Activity ci, ck;
		try {
			ci = tap(menu, R.id.kcb);
			ck = tap(menu, R.id.kq);
			waitUntil(() -> ci.findViewById(R.id.waitingFailText).isShown() && ck.findViewById(R.id.waitingFailText).isShown());
		} finally {
			server.on("parent", "getCourses", real[0]);
			server.on("parent", "attendance", real[1]);
		}
		// Clicking the failure text reloads, and the restored handlers now answer in full, so each
		// page shows its usual rows.
		ci.findViewById(R.id.waitingFailText).performClick();
		ck.findViewById(R.id.waitingFailText).performClick();
		waitUntil(() -> ci.findViewById(R.id.showLayout).isShown() && ck.findViewById(R.id.showLayout).isShown());
		weekday(ci, R.id.wd1);
		assertEquals(3, rows(ci, R.id.courseInfoLayout).getChildCount());
		assertEquals(2, rows(ck, R.id.checkInfoLayout).getChildCount());
	}

	/** the child box's minute poll ends with the home */
	@Test
	public void childBoxPollEndsWithHome() {
		Intent in = login(0, "13800000001", "123456");
		// Threads alive before the launch are recorded so that the poll can be found as the new
		// thread named Timer-, the default name of java.util.Timer threads.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<MaipuMainActivity> home = Robolectric.buildActivity(MaipuMainActivity.class, in).setup();
		Thread[] poll = new Thread[1];
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Timer-"))
				poll[0] = t;
		assertTrue(poll[0].isAlive());
		// Taking the home through pause, stop and destroy must end the timer, after which its
		// thread exits.
		home.pause().stop().destroy();
		waitUntil(() -> !poll[0].isAlive());
	}

	static void weekday(Activity ci, int wd) {
		// The weekday selector is a PopupWindow; wd1 through wd7 stand for Monday through Sunday,
		// as the timetable test uses them.
		ci.findViewById(R.id.weekdayck).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(wd).performClick();
	}

	@Test
	public void terminalMessages() {
		Activity sm = tap(menu(home("13800000001")), R.id.xsksz);
		assertEquals("信息中心", shown(sm, R.id.headtitle));
		ViewGroup list = rows(sm, R.id.msgLayout);
		waitUntil(() -> list.getChildCount() > 0);
		assertEquals(1, list.getChildCount());
		assertEquals("低电量 17:40 电量低于15%", shown(list.getChildAt(0), R.id.title) + " " + shown(list.getChildAt(0), R.id.info));
		assertEquals(R.drawable.synctype5, icon(list.getChildAt(0)));
		// a parent without a terminal
		Activity none = tap(menu(home("13800000003")), R.id.xsksz);
		ViewGroup empty = rows(none, R.id.msgLayout);
		waitUntil(() -> empty.getChildCount() > 0);
		assertEquals("无消息记录", ((TextView) empty.getChildAt(0)).getText().toString());
	}
}
