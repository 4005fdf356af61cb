/*
 * Drives the school administrator's screens end to end under Robolectric: home tabs, school-wide
 * and class notices, school attendance, and the phone-setting list with its editor. Each test logs
 * in as the admin and reads results from the screens and from the JSON tables in server.db. The
 * methods are named step1 to step8 and run in name order. step5 puts back the phonesets array it
 * empties, step7 adds settings until no target is left, and step8 then finds several settings in
 * the list. Screens started by the home or by a list are launched by hand from the started intent,
 * and their results are returned through shadows.
 */
package com.qualero.teacher.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.AppTestBase;
import com.qualero.R;
import com.qualero.teacher.TchAdminMainActivity;
import com.qualero.teacher.TchMyInfoActivity;
import com.qualero.teacher.admin.checkinfo.TchSchoolCheckInfoActivity;
import com.qualero.teacher.admin.msg.TchBanjiMsgSendInfoActivity;
import com.qualero.teacher.admin.msg.TchSchoolMsgSendInfoActivity;
import com.qualero.teacher.admin.phoneset.TchPhoneSetActivity;
import com.qualero.widget.XListView;
import com.qualero.widget.time.DatePickerDialog;
import com.qualero.widget.time.FromToHourMinuteTimePickerDialog;
import com.qualero.widget.time.HourMinuteTimePickerDialog;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The school admin's screens from TchAdminMainActivity (as the admin login starts it) against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminTest extends AppTestBase {

	/**
	 * Logs in with the admin's phone code. The login must route to TchAdminMainActivity, not to
	 * the teacher home, before that activity is launched.
	 */
	static TchAdminMainActivity home() {
		Intent i = login(1, "13900000003", "123456");
		assertEquals(TchAdminMainActivity.class.getName(), i.getComponent().getClassName());
		return launch(TchAdminMainActivity.class, i);
	}

	/**
	 * The list wraps its adapter in a HeaderViewListAdapter once headers or footers are added.
	 * Unwrapping makes counts and positions cover only data rows, so position 0 is the first
	 * notice.
	 */
	static ListAdapter rows(Activity list) {
		ListAdapter a = ((XListView) list.findViewById(R.id.xListView)).getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/**
	 * Builds the view with no parent, which is enough for reading its texts and icon.
	 */
	static View row(Activity list, int i) {
		return rows(list).getView(i, null, null);
	}

	/** picks the date in the open date dialog, as the wheels would */
	static void pickDate(int daysAgo) {
		// Counts back daysAgo days from now. The month comes straight from Calendar, so it is
		// zero-based, and hour and minute are zeroed before ok accepts the dialog.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -daysAgo);
		DatePickerDialog d = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		d.updateDateTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0);
		ok(d);
	}

	/**
	 * Some confirmations are PopupWindows rather than dialogs; this returns the content of the
	 * latest popup the application showed.
	 */
	static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void step1Home() {
		TchAdminMainActivity h = home();
		String[] tags = { "schoolmsg", "banjimsg", "check", "phoneset", "my" };
		String[] titles = { "校园通知", "班级通知", "考勤", "学生管理", "个人中心" };
		Class<?>[] screens = { TchSchoolMsgSendInfoActivity.class, TchBanjiMsgSendInfoActivity.class,
				TchSchoolCheckInfoActivity.class, TchPhoneSetActivity.class, TchMyInfoActivity.class };
		// Opens the tabs from last to first, checking each tab's screen class and the header title
		// it sets.
		for (int i = 4; i >= 0; i--) {
			assertEquals(screens[i], tab(h, tags[i]).getClass());
			assertEquals(titles[i], text(h, R.id.headtitle));
		}
		// The my tab was opened in the loop, so the LocalActivityManager already holds it. Rows 0
		// and 1 show the school and how the admin is addressed.
		ViewGroup my = (ViewGroup) h.getLocalActivityManager().getActivity("my").findViewById(R.id.myInfoLayout);
		assertEquals("阳光实验小学", text(my.getChildAt(0), R.id.value));
		assertEquals("张校长", text(my.getChildAt(1), R.id.value));
	}

	@Test
	public void step2SchoolNotices() throws Exception {
		TchAdminMainActivity h = home();
		Activity list = tab(h, "schoolmsg");
		// The list screen registers itself in a static field of ABDApplication, and the check pins
		// that field to this instance.
		assertTrue(ABDApplication.tchSchoolMsgSendInfoActivity == list);
		waitUntil(() -> rows(list).getCount() == 1); // the seed's notice from this admin
		list.findViewById(R.id.addTxt).performClick();
		Activity send = open(list);
		// The title is checked before the content.
		send.findViewById(R.id.submit).performClick();
		toast("请输入发送标题");
		type(send, R.id.msgtitle, "期末考试安排");
		send.findViewById(R.id.submit).performClick();
		toast("请输入发送内容");
		type(send, R.id.msgcontent, "下周一开始期末考试");
		send.findViewById(R.id.chkLL).performClick();
		send.findViewById(R.id.submit).performClick();
		toast("通知发送成功");
		assertEquals("", text(send, R.id.msgtitle));
		JSONObject m = lastMsg();
		// A school notice has type 2007 and one recipient entry per student, in the order of the
		// students table.
		assertEquals(2007, m.getInt("msgtype"));
		assertEquals("期末考试安排", m.getString("title"));
		assertEquals("校园通知：下周一开始期末考试", m.getString("content"));
		assertTrue(m.getBoolean("notice"));
		JSONArray to = m.getJSONArray("to"), sts = server.db.getJSONArray("students");
		assertEquals(sts.length(), to.length()); // every child, so every parent of the school
		for (int i = 0; i < sts.length(); i++)
			assertEquals(sts.getJSONObject(i).getString("id"), to.getJSONObject(i).getString("id"));

		((TchSchoolMsgSendInfoActivity) list).onRefresh();
		// Refresh brings the new notice to the top, and its name reads as the whole school.
		waitUntil(() -> rows(list).getCount() == 2);
		View r = row(list, 0);
		assertEquals("全校", text(r, R.id.name));
		assertEquals("校园通知：下周一开始期末考试", text(r, R.id.msg));
		assertEquals(R.drawable.msg_t_xxtz_gly, icon(r));
		// detail, delete there, and the list drops the row
		r.performClick();
		// The detail is started through the host activity, so its intent is taken from the home.
		Intent di = startedActivity(h);
		Activity d = launch(Class.forName(di.getComponent().getClassName()).asSubclass(Activity.class), di);
		assertEquals("发送给全校的信息", text(d, R.id.headtitle2));
		d.findViewById(R.id.delete).performClick();
		// The confirm button lives in a popup window. Deletion sets senderDeleted on the same
		// object that lastMsg returned.
		popup().findViewById(R.id.submit).performClick();
		toast("信息删除成功");
		assertTrue(m.getBoolean("senderDeleted"));
		// Returning the result to the home removes the row at once, leaving the seed's one notice.
		shadowOf((Activity) h).receiveResult(di, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		assertEquals(1, rows(list).getCount());
	}

	@Test
	public void step3BanjiNotices() throws Exception {
		// Eleven class notices from this admin to class b3, one minute apart and older than
		// anything sent in this test. The first page takes ten, and the eleventh comes with load
		// more.
		JSONArray ms = server.db.getJSONArray("messages");
		for (int i = 0; i < 11; i++) // older class notices of this admin, for the paging
			ms.put(new JSONObject().put("id", "90" + i).put("time", 1600000000000L + i * 60000).put("msgtype", 2006)
					.put("content", "班级通知：旧通知" + i).put("kind", "banji").put("banjis", new JSONArray().put("b3"))
					.put("from", new JSONObject().put("type", "teacher").put("id", "t3").put("name", "张校长"))
					.put("to", new JSONArray()).put("senderDeleted", false));
		TchAdminMainActivity h = home();
		TchBanjiMsgSendInfoActivity list = tab(h, "banjimsg");
		waitUntil(() -> rows(list).getCount() == 10);
		assertEquals("班级通知：旧通知10", text(row(list, 0), R.id.msg));
		list.onLoadMore();
		waitUntil(() -> rows(list).getCount() == 11);
		assertEquals("二年级1班", text(row(list, 10), R.id.name));

		list.findViewById(R.id.addTxt).performClick();
		Activity send = open(list);
		send.findViewById(R.id.submit).performClick();
		toast("请输入发送内容");
		type(send, R.id.msgcontent, "周五家长会");
		send.findViewById(R.id.submit).performClick();
		toast("请选择通知班级");
		send.findViewById(R.id.add).performClick();
		Intent ci = startedActivity(send);
		Activity c = launch(Class.forName(ci.getComponent().getClassName()).asSubclass(Activity.class), ci);
		ViewGroup choose = (ViewGroup) c.findViewById(R.id.chooseLayout);
		// The chooser lists the school's three classes; confirming with none ticked only shows a
		// toast.
		waitUntil(() -> choose.getChildCount() == 3);
		c.findViewById(R.id.headbutton2).performClick();
		toast("请选择收信人");
		choose.getChildAt(0).performClick();
		choose.getChildAt(1).performClick();
		c.findViewById(R.id.headbutton2).performClick();
		assertTrue(c.isFinishing());
		shadowOf(send).receiveResult(ci, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		ViewGroup chips = (ViewGroup) send.findViewById(R.id.msgto);
		assertEquals(2, chips.getChildCount());
		// Removing the second chip works, but the remaining chip refuses removal.
		chips.getChildAt(1).performClick();
		chips.getChildAt(0).performClick();
		toast("至少保留一个班级");
		assertEquals("一年级1班", ((TextView) chips.getChildAt(0)).getText().toString());
		send.findViewById(R.id.submit).performClick();
		toast("通知发送成功");
		JSONObject m = lastMsg();
		assertEquals(2006, m.getInt("msgtype"));
		assertEquals("班级通知：周五家长会", m.getString("content"));
		assertEquals("[\"b1\"]", m.getJSONArray("banjis").toString());
		JSONArray to = m.getJSONArray("to");
		// Sending to class b1 expands to its three students.
		assertEquals(3, to.length()); // the children of 一年级1班
		assertEquals("s1 s3 s4", to.getJSONObject(0).getString("id") + " " + to.getJSONObject(1).getString("id") + " "
				+ to.getJSONObject(2).getString("id"));
		// the school's classes are cached: the chooser fills without a request
		send.findViewById(R.id.add).performClick();
		// No wait here: the chooser fills at once from the cached class list.
		Activity c2 = open(send);
		assertEquals(3, ((ViewGroup) c2.findViewById(R.id.chooseLayout)).getChildCount());

		list.onRefresh();
		// Refresh shows the eleven older notices plus the new one at the top, with the admin's
		// class-notice icon.
		waitUntil(() -> rows(list).getCount() == 12);
		assertEquals("一年级1班", text(row(list, 0), R.id.name));
		assertEquals(R.drawable.msg_t_bjtz_gly, icon(row(list, 0)));
	}

	@Test
	public void step4SchoolAttendance() throws Exception {
		TchAdminMainActivity h = home();
		Activity c = tab(h, "check");
		ViewGroup rows = (ViewGroup) c.findViewById(R.id.checkInfoLayout);
		// Four rows: the whole-school summary first, then one row per class.
		waitUntil(() -> rows.getChildCount() == 4);
		assertEquals(date(0), ((com.qualero.teacher.widget.TchSelectDateView) c.findViewById(R.id.dateck)).getText());
		assertEquals("全校", text(rows.getChildAt(0), R.id.name));
		assertEquals("5人", text(rows.getChildAt(0), R.id.studentCount));
		assertEquals("考勤异常：0人", text(rows.getChildAt(0), R.id.warnCount));
		// two days ago 陈小明 came late
		c.findViewById(R.id.dateck).performClick();
		// Picking a date reloads the summaries. The wait is on the text because the row count does
		// not change.
		pickDate(2);
		waitUntil(() -> "考勤异常：1人".equals(text(rows.getChildAt(0), R.id.warnCount)));
		View b1 = rows.getChildAt(1);
		assertEquals("一年级1班", text(b1, R.id.name));
		assertEquals("3人", text(b1, R.id.studentCount));
		assertEquals("考勤异常：1人", text(b1, R.id.warnCount));
		// Tapping a class row starts its detail through the host, so open(h) takes the intent from
		// the home.
		b1.performClick();
		Activity d = open(h);
		ViewGroup recs = (ViewGroup) d.findViewById(R.id.checkInfoLayout);
		waitUntil(() -> d.findViewById(R.id.showLayout).getVisibility() == View.VISIBLE);
		assertEquals("一年级1班", text(d, R.id.banjiTxt));
		assertEquals("学生人数：3人", text(d, R.id.totalCount));
		assertEquals("考勤异常：1人", text(d, R.id.warnCount));
		TextView warn = (TextView) recs.getChildAt(0).findViewById(R.id.warn);
		assertEquals("陈小明", text(recs.getChildAt(0), R.id.name));
		assertEquals("迟到", warn.getText().toString());
		assertEquals(Color.RED, warn.getCurrentTextColor());
		// today: nothing recorded
		d.findViewById(R.id.dateck).performClick();
		// Today has no records, so the list is replaced by one text row.
		pickDate(0);
		waitUntil(() -> recs.getChildCount() == 1 && recs.getChildAt(0) instanceof TextView
				&& "无考勤记录".equals(((TextView) recs.getChildAt(0)).getText().toString()));
	}

	@Test
	public void step5PhoneSetList() throws Exception {
		TchAdminMainActivity h = home();
		Activity p = tab(h, "phoneset");
		ViewGroup bt = (ViewGroup) p.findViewById(R.id.btLayout);
		waitUntil(() -> bt.getChildCount() == 1);
		assertEquals("可同步", text(p, R.id.tip));
		View r = bt.getChildAt(0);
		assertEquals("一年级1班", text(r, R.id.txt1));
		// An enabled setting shows the close button and hides the open button.
		assertEquals(View.VISIBLE, r.findViewById(R.id.close).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.open).getVisibility());
		JSONArray sets = server.db.getJSONArray("phonesets");
		// With the table emptied, refresh shows the placeholder that invites adding a setting. The
		// array is then put back so later steps see the seed's setting.
		server.db.put("phonesets", new JSONArray());
		p.findViewById(R.id.refresh).performClick();
		waitUntil(() -> bt.getChildAt(0) instanceof TextView
				&& "还未进行设置，请点击新增进行设置".equals(((TextView) bt.getChildAt(0)).getText().toString()));
		server.db.put("phonesets", sets);
	}

	@Test
	public void step6EnableAndSync() throws Exception {
		TchAdminMainActivity h = home();
		Activity p = tab(h, "phoneset");
		ViewGroup bt = (ViewGroup) p.findViewById(R.id.btLayout);
		waitUntil(() -> bt.getChildCount() == 1);
		View r = bt.getChildAt(0);
		// Close disables the setting on the server (enabled 0) and changes the name's text colour;
		// open turns it back on. Each toggle goes through a request, so it is awaited.
		r.findViewById(R.id.close).performClick();
		waitUntil(() -> r.findViewById(R.id.open).getVisibility() == View.VISIBLE);
		assertEquals(0xFF888888, ((TextView) r.findViewById(R.id.txt1)).getCurrentTextColor());
		assertEquals(0, server.find("phonesets", "1").getInt("enabled"));
		r.findViewById(R.id.open).performClick();
		waitUntil(() -> r.findViewById(R.id.close).getVisibility() == View.VISIBLE);
		assertEquals(1, server.find("phonesets", "1").getInt("enabled"));

		p.findViewById(R.id.sync).performClick();
		assertEquals("同步", text(popup(), R.id.titleTxt));
		assertEquals("确定将设置同步给学生设备吗？", text(popup(), R.id.msg));
		// Confirming sync in the popup records a sync request that names the admin t3 and the ids
		// of the settings.
		popup().findViewById(R.id.submit).performClick();
		toast("同步开始成功");
		assertEquals("同步中", text(p, R.id.tip));
		JSONObject sync = server.db.getJSONArray("phonesyncs").getJSONObject(0);
		assertEquals("t3", sync.getString("teacher"));
		assertEquals("[1]", sync.getJSONArray("phonesets").toString());
		// the list's own query now tells the same
		((TextView) p.findViewById(R.id.tip)).setText("");
		// Blanking the tip and refreshing shows that the syncing state comes from the list's own
		// query, not from the button that started it.
		p.findViewById(R.id.refresh).performClick();
		waitUntil(() -> "同步中".equals(text(p, R.id.tip)));
	}

	@Test
	public void step7AddPhoneSet() throws Exception {
		TchAdminMainActivity h = home();
		Activity p = tab(h, "phoneset");
		ViewGroup bt = (ViewGroup) p.findViewById(R.id.btLayout);
		waitUntil(() -> bt.getChildCount() == 1);
		p.findViewById(R.id.add).performClick();
		Intent ai = startedActivity(p);
		Activity s = launch(Class.forName(ai.getComponent().getClassName()).asSubclass(Activity.class), ai);
		// the class picker offers 全校 and the classes without a setting
		s.findViewById(R.id.banjiS).performClick();
		// Three choices: the whole school plus the two classes without a setting. Class b1 already
		// has one, so position 1 is the second class.
		ListView lv = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listbox_listview);
		assertEquals(3, lv.getAdapter().getCount());
		lv.performItemClick(null, 1, 0);
		assertEquals("一年级2班", ((com.qualero.teacher.widget.TchContactSelectTextView) s.findViewById(R.id.banjiS)).getText());
		s.findViewById(R.id.autoTurnOnSwitch1).performClick();
		s.findViewById(R.id.autoTurnOnLL1).performClick();
		HourMinuteTimePickerDialog t = (HourMinuteTimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Only the hour and minute (6 and 30) show in the field.
		t.updateDateTime(1, 2, 3, 6, 30);
		ok(t);
		assertEquals("06:30", text(s, R.id.autoTurnOnTxt1));
		s.findViewById(R.id.studyForbiddenKeySwitch).performClick();
		// Monday's first lesson, also for Tuesday; a reversed range is refused
		s.findViewById(R.id.schoolTimeRangeLL1).performClick();
		View st = popup();
		// First a reversed range (9:00 to 8:00), which is refused and leaves the slot at
		// 00:00-00:00, then a valid 8:00 to 8:45.
		for (int[] hm : new int[][] { { 9, 0, 8, 0 }, { 8, 0, 8, 45 } }) {
			st.findViewById(R.id.schoolTimeRangeLL1).performClick();
			FromToHourMinuteTimePickerDialog ft = (FromToHourMinuteTimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
			ft.updateDateTime(hm[0], hm[1], hm[2], hm[3]);
			ok(ft);
			if (hm[0] == 9) {
				toast("开始时间不能大于结束时间");
				assertEquals("00:00-00:00", text(st, R.id.schoolTimeRangeTxt1));
			}
		}
		assertEquals("08:00-08:45", text(st, R.id.schoolTimeRangeTxt1));
		// Tapping Tuesday applies the range to that weekday as well before the popup is submitted.
		st.findViewById(R.id.weekDayTxt2).performClick();
		st.findViewById(R.id.submit).performClick();
		s.findViewById(R.id.submit).performClick();
		toast("保存成功");
		assertEquals(TchPhoneSetActivity.RESULT_CODE_REFRESH, shadowOf(s).getResultCode());
		JSONArray sets = server.db.getJSONArray("phonesets");
		JSONObject set = sets.getJSONObject(sets.length() - 1);
		assertEquals("b2", set.getString("toid"));
		assertEquals(1, set.getInt("studyforbiddenkey"));
		// autotrunoffon holds four entries split by |. Each entry is an enabled flag, 0 for turn
		// on or 1 for turn off, and a time; only the first turn-on was switched on and set to
		// 06:30.
		assertEquals("1,0,06:30|0,0,14:00|0,1,12:00|0,1,21:00", set.getString("autotrunoffon"));
		String[] ranges = set.getString("schooltimerange").split(",");
		// The time ranges are 56 comma-separated slots, eight per weekday. Index 8 is Tuesday's
		// first slot and index 16 is Wednesday's, which stayed at the default.
		assertEquals(56, ranges.length);
		assertEquals("08:00-08:45 08:00-08:45 00:00-00:00", ranges[0] + " " + ranges[8] + " " + ranges[16]);
		shadowOf(p).receiveResult(ai, shadowOf(s).getResultCode(), null);
		waitUntil(() -> bt.getChildCount() == 2);

		// 全校 and 二年级1班 take the rest; then nothing is left to add
		for (String to : new String[] { "", "b3" }) {
			// Each further add preselects the next free target: first the whole school (empty
			// toid), then class b3. Clearing the toast record makes sure the success toast checked
			// belongs to this save.
			p.findViewById(R.id.add).performClick();
			ai = startedActivity(p);
			s = launch(Class.forName(ai.getComponent().getClassName()).asSubclass(Activity.class), ai);
			ShadowToast.reset();
			s.findViewById(R.id.submit).performClick();
			toast("保存成功");
			assertEquals(to, sets.getJSONObject(sets.length() - 1).getString("toid"));
			// n is read before the result is returned, so the wait targets the count that includes
			// the new setting.
			int n = sets.length();
			shadowOf(p).receiveResult(ai, shadowOf(s).getResultCode(), null);
			waitUntil(() -> bt.getChildCount() == n);
		}
		// With every target taken, add refuses with a toast instead of opening the editor.
		p.findViewById(R.id.add).performClick();
		toast("没有可供新增的班级");
	}

	@Test
	public void step8EditPhoneSet() throws Exception {
		TchAdminMainActivity h = home();
		Activity p = tab(h, "phoneset");
		ViewGroup bt = (ViewGroup) p.findViewById(R.id.btLayout);
		// After step7 there are several settings, so the test waits until row 0 is the seed's
		// class setting.
		waitUntil(() -> bt.getChildCount() > 0 && "一年级1班".equals(text(bt.getChildAt(0), R.id.txt1)));
		bt.getChildAt(0).findViewById(R.id.modify).performClick();
		Activity s = open(p);
		assertEquals("一年级1班", text(s, R.id.banjiT));
		// The editor preloads the stored times in this order: turn-on 1, turn-on 2, turn-off 1,
		// turn-off 2.
		assertEquals("07:00 14:00 21:30 12:00", text(s, R.id.autoTurnOnTxt1) + " " + text(s, R.id.autoTurnOnTxt2) + " "
				+ text(s, R.id.autoTurnOffTxt1) + " " + text(s, R.id.autoTurnOffTxt2));
		s.findViewById(R.id.studyForbiddenKeySwitch).performClick();
		// Switching the forbidden-key option off and the second turn-off on changes only those
		// fields; the time ranges are kept.
		s.findViewById(R.id.autoTurnOffSwitch2).performClick();
		s.findViewById(R.id.submit).performClick();
		toast("保存成功");
		assertTrue(s.isFinishing());
		JSONObject set = server.find("phonesets", "1");
		assertEquals(0, set.getInt("studyforbiddenkey"));
		assertEquals("1,0,07:00|0,0,14:00|1,1,21:30|1,1,12:00", set.getString("autotrunoffon"));
		assertTrue(set.getString("schooltimerange").startsWith("08:00-08:45,08:55-09:40,"));
	}
}
