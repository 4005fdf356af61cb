/*
 * Exercises the parent's message tab through Robolectric: the inbox with its failed-load retry,
 * paging, pull-to-refresh and push-driven fetches, then the received detail, long-press delete,
 * the sent list with per-recipient read status, and the composer. Test messages are written
 * straight into server.db by add and sent in the shape the server stores them, and are checked
 * back through to and server.find. Screens that a tab group would start are launched by hand from
 * the captured Intent, and result hands their outcome back so the list updates. The helpers are
 * static because MsgSectionTest imports them, and each step relies on the server state that
 * earlier steps leave behind.
 */
package com.qualero.msginfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualero.AppTestBase;
import com.qualero.R;
import com.qualero.db.StudentNewMsgDB;
import com.qualero.main.MaipuMainActivity;
import com.qualero.msgsend.MsgSendActivity;
import com.qualero.msgsend.MsgSendToChooseActivity;
import com.qualero.widget.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowDialog;

/** The parent's 消息 tab (inbox, detail, sent, compose) against the stand-in; tests share the server, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MsgInfoTest extends AppTestBase {
	/**
	 * Times in the steps are millisecond offsets from this: T + 36000000 is ten hours later, so
	 * those messages are newer than the seeded ones, while step4's T - 3600000 * (i + 1) puts its
	 * messages before them.
	 */
	static final long T = 1717372800000L; // the seed's first message

	static MaipuMainActivity home(String code) {
		return launch(MaipuMainActivity.class, login(0, code, "123456"));
	}

	/** row i as the list shows it (built anew if it is off screen) */
	public static View row(Activity a, int i) {
		// Background loads post their adapter changes to the main looper, so idling it first makes
		// the children show the latest data.
		shadowOf(Looper.getMainLooper()).idle(); // the list redraws
		XListView l = list(a);
		// XListView keeps a header at adapter position 0, so message i sits at position i + 1, and
		// the child index subtracts the first visible position: with the list scrolled to position
		// 5, row 7 is child 3.
		View v = l.getChildAt(i + 1 - l.getFirstVisiblePosition());
		// When that child is missing or has no R.id.msg (a header, a footer or not laid out yet),
		// the adapter builds a detached view for the position from the same data.
		return v != null && v.findViewById(R.id.msg) != null ? v : l.getAdapter().getView(i + 1, null, l);
	}

	/** a teacher's message to student s, stored as the teacher side stores it */
	public static void add(String id, long time, int msgtype, String tid, String tname, String content, String s) throws JSONException {
		// The single recipient starts unread (read 0) and not deleted, the state that the badge,
		// the detail's read marking and deletes change.
		JSONObject to = new JSONObject().put("type", "student").put("id", s).put("name", "").put("read", 0).put("deleted", false);
		// Ids must stay distinct from the seeded ones, since server.find and to look messages up
		// by id alone.
		server.db.getJSONArray("messages").put(new JSONObject().put("id", id).put("time", time).put("msgtype", msgtype)
				.put("content", content).put("kind", "msg").put("from", new JSONObject().put("type", "teacher").put("id", tid).put("name", tname))
				.put("to", new JSONArray().put(to)).put("senderDeleted", false));
	}

	/** the recipient entry of message id for (student or teacher) id */
	public static JSONObject to(String msgid, String id) {
		// Scans the message's recipient array in order; the first entry with a matching id wins,
		// and null comes back when none matches, so a caller chaining getBoolean or optInt fails
		// with a NullPointerException.
		JSONArray to = server.find("messages", msgid).optJSONArray("to");
		for (int i = 0; i < to.length(); i++)
			if (id.equals(to.optJSONObject(i).optString("id")))
				return to.optJSONObject(i);
		return null;
	}

	/** long-press on row i and 删除该信息 */
	public static void longDelete(Activity a, int i) {
		// The long press opens a dialog whose list holds the delete choice at position 0;
		// performItemClick with a null view still fires the list's item listener.
		row(a, i).performLongClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listbox_listview)).performItemClick(null, 0, 0);
	}

	/** a screen's result, handed to the tab screen that started it (as its group does) */
	public static void result(Activity tabs, Activity done) {
		// Request code 1 with the finished screen's result code and Intent goes straight to the
		// tab screen's onActivityResult, which is how a list learns of a delete or a read change
		// made in a detail screen launched on its own.
		shadowOf(tabs).callOnActivityResult(1, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** chooser: waits for the teachers, taps rows, 确定; the composer gets the result */
	public static void choose(Activity composer, int... rows) {
		// The captured Intent is used twice: to launch the chooser and, below, as the key that
		// receiveResult matches.
		composer.findViewById(R.id.add).performClick();
		Intent i = startedActivity(composer);
		MsgSendToChooseActivity c = launch(MsgSendToChooseActivity.class, i);
		ViewGroup l = (ViewGroup) c.findViewById(R.id.chooseLayout);
		// Teacher rows arrive from an asynchronous server call, so tapping before they exist would
		// hit a null child.
		waitUntil(() -> l.getChildCount() > 0);
		for (int r : rows)
			l.getChildAt(r).performClick();
		// With nothing tapped this confirm only shows a toast (see step5Compose), so rows must
		// hold at least one index.
		c.findViewById(R.id.headbutton2).performClick();
		shadowOf(composer).receiveResult(i, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	/** types content and sends; returns the message the stand-in stored */
	public static JSONObject send(Activity composer, String content) throws JSONException {
		// Counting first lets the new message be read at index n afterwards, provided the send
		// appends exactly one entry.
		int n = server.db.getJSONArray("messages").length();
		((EditText) composer.findViewById(R.id.msgcontent)).setText(content);
		composer.findViewById(R.id.submit).performClick();
		toast("信息发送成功");
		assertTrue(composer.isFinishing());
		return server.db.getJSONArray("messages").getJSONObject(n);
	}

	@Test
	public void step1Inbox() throws Exception {
		// no child chosen: the tab says so
		server.find("parents", "p2").put("stidck", "");
		// With stidck empty the tab shows noStudentText instead of a list; s3 is written back
		// right after so later tests find a child chosen.
		assertEquals(View.VISIBLE, tab(home("13800000002"), "msg").findViewById(R.id.noStudentText).getVisibility());
		server.find("parents", "p2").put("stidck", "s3");

		// Eleven messages one minute apart, ids 10 to 110, the newest (i = 10) at T + 36600000;
		// with the three seeded messages for s1 that is 14, of which the first page shows 10.
		for (int i = 0; i < 11; i++)
			add("1" + i, T + 36000000 + i * 60000, 3, "t2", "李老师", "在校表现：第" + i + "条", "s1");
		MaipuMainActivity home = home("13800000001");
		// The message tab's icon, at tab index 1, doubles as the unread badge.
		ImageView badge = (ImageView) home.getTabHost().getTabWidget().getChildTabViewAt(1).findViewById(R.id.icon);
		// The push carries the newest message's time, later than the read time stored for s1, so
		// the icon switches to its unread variant.
		push("S1," + (T + 36600000) + ",s1,x,3");
		assertEquals(R.drawable.tabs_mp_p2_u_o, res(badge, true));

		// a failed load offers a retry
		Object messages = server.db.remove("messages");
		MsgReceiveInfoActivity a = (MsgReceiveInfoActivity) tab((TabActivity) tab(home, "msg"), "receive");
		TextView retry = (TextView) a.findViewById(R.id.waitingFailText);
		waitUntil(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals("点击屏幕　重新加载", retry.getText().toString());
		server.db.put("messages", messages);
		retry.performClick();
		waitUntil(() -> count(a) == 10);
		assertEquals(View.VISIBLE, list(a).getVisibility());
		assertEquals("李老师", text(row(a, 0), R.id.name));
		assertEquals("在校表现：第10条", text(row(a, 0), R.id.msg));
		assertEquals(R.drawable.msg_t_3_u, res((ImageView) row(a, 0).findViewById(R.id.icon), false));
		// newest read: kept in StudentNewMsgDB, badge off
		assertEquals(T + 36600000, new StudentNewMsgDB(a).select("s1", StudentNewMsgDB.TYPE_ALL).getReadMsgTime());
		assertEquals(R.drawable.tabs_mp_p2_o, res(badge, true));

		// Paging reaches the three seeded messages at rows 11 to 13, each icon chosen by its
		// msgtype, e.g. homework (msgtype 1) at row 13.
		a.onLoadMore(); // pull up
		waitUntil(() -> count(a) == 14);
		assertEquals("作业：语文第三课生字抄写两遍", text(row(a, 13), R.id.msg));
		assertEquals(R.drawable.msg_t_1_u, res((ImageView) row(a, 13).findViewById(R.id.icon), false));
		assertEquals(R.drawable.msg_t_xxtz_gly_u, res((ImageView) row(a, 12).findViewById(R.id.icon), false));

		// Dated after everything else, so a pull-down puts it on top and the count goes from 14 to
		// 15.
		add("20", T + 40000000, 4, "t1", "王老师", "其他通知：新的", "s1");
		a.onRefresh(); // pull down
		waitUntil(() -> count(a) == 15);
		assertEquals("其他通知：新的", text(row(a, 0), R.id.msg));

		// a push makes the list fetch what is new
		add("21", T + 41000000, 4, "t1", "王老师", "其他通知：甲", "s1");
		add("22", T + 42000000, 4, "t1", "王老师", "其他通知：乙", "s1");
		push("S1," + (T + 42000000) + ",s1,x,4");
		waitUntil(() -> count(a) == 17);
		assertEquals("其他通知：乙", text(row(a, 0), R.id.msg));
		assertEquals("其他通知：甲", text(row(a, 1), R.id.msg));
	}

	/** a message parent p1 sent for s1 to 李老师 */
	static void sent(String id, long time, String content) throws JSONException {
		JSONObject to = new JSONObject().put("type", "teacher").put("id", "t2").put("name", "李老师").put("read", 0).put("deleted", false);
		server.db.getJSONArray("messages").put(new JSONObject().put("id", id).put("time", time).put("msgtype", 3).put("content", content)
				.put("kind", "msg").put("from", new JSONObject().put("type", "parent").put("id", "p1").put("name", "陈小明家长").put("student", "s1"))
				.put("to", new JSONArray().put(to)).put("senderDeleted", false));
	}

	@Test
	public void step2Detail() throws Exception {
		// Later than all step1 messages, so it becomes row 0 of s1's inbox.
		add("30", T + 50000000, 4, "t1", "王老师", "其他通知：请带伞", "s1");
		MaipuMainActivity home = home("13800000001");
		Activity tabs = tab(home, "msg");
		MsgReceiveInfoActivity a = (MsgReceiveInfoActivity) tab((TabActivity) tabs, "receive");
		waitUntil(() -> count(a) > 0);
		// The count before the delete, which the result hand-off must lower by exactly one.
		int n = count(a);
		row(a, 0).performClick();
		Intent i = startedActivity(tabs);
		assertEquals("30", i.getStringExtra("msgid"));
		MsgReceiveInfoDetailActivity d = launch(MsgReceiveInfoDetailActivity.class, i);
		assertEquals("王老师发来的信息", ((TextView) d.findViewById(R.id.headtitle2)).getText().toString());
		assertEquals("其他通知：请带伞", ((TextView) d.findViewById(R.id.msg)).getText().toString());
		// Opening the detail marks s1's recipient entry read on the server in the background,
		// hence the wait.
		waitUntil(() -> to("30", "s1").optInt("read") == 1);

		// 回复: the composer addressed to the sender, with the message's type
		d.findViewById(R.id.headbutton2_1).performClick();
		MsgSendActivity c = launch(MsgSendActivity.class, startedActivity(d));
		assertEquals("王老师", ((TextView) ((ViewGroup) c.findViewById(R.id.msgto)).getChildAt(0)).getText().toString());
		assertEquals("信息类别: 其他通知", ((TextView) c.findViewById(R.id.showText)).getText().toString());

		// The delete flags s1's recipient entry instead of removing the message, and only the
		// forwarded result takes the row out of the list.
		d.findViewById(R.id.delete).performClick();
		confirm();
		toast("信息删除成功");
		assertTrue(to("30", "s1").getBoolean("deleted"));
		result(tabs, d);
		assertEquals(n - 1, count(a));
		assertFalse("其他通知：请带伞".equals(text(row(a, 0), R.id.msg)));
	}

	@Test
	public void step3LongPressDelete() throws Exception {
		// This parent's child s4 has exactly one seeded message, id 2.
		MsgReceiveInfoActivity a = (MsgReceiveInfoActivity) tab((TabActivity) tab(home("13800000003"), "msg"), "receive");
		waitUntil(() -> count(a) == 1);
		longDelete(a, 0);
		// Long-press delete updates the list by itself, with no result hand-off.
		waitUntil(() -> count(a) == 0);
		assertTrue(to("2", "s4").getBoolean("deleted"));

		// two messages then come into the empty list by push: newest on top, newest read
		add("40", T + 60000000, 1, "t1", "王老师", "作业：甲", "s4");
		add("41", T + 61000000, 1, "t1", "王老师", "作业：乙", "s4");
		// One push with the newer time fills the empty list with both, and reading moves s4's read
		// time to that push time.
		push("S1," + (T + 61000000) + ",s4,x,1");
		waitUntil(() -> count(a) == 2);
		assertEquals("作业：乙", text(row(a, 0), R.id.msg));
		assertEquals(T + 61000000, new StudentNewMsgDB(a).select("s4", StudentNewMsgDB.TYPE_ALL).getReadMsgTime());
	}

	@Test
	public void step4Sent() throws Exception {
		// Nine sent messages from T - 1 h back to T - 9 h, ids 50 to 58; with seeded messages 5
		// and 3 that is 11, so paging adds one row, the oldest (i = 8).
		for (int i = 0; i < 9; i++)
			sent("5" + i, T - 3600000 * (i + 1), "询问：旧" + i);
		MaipuMainActivity home = home("13800000001");
		Activity tabs = tab(home, "msg");
		MsgSendInfoActivity a = (MsgSendInfoActivity) tab((TabActivity) tabs, "send");
		waitUntil(() -> count(a) == 10);
		a.onLoadMore();
		waitUntil(() -> count(a) == 11);
		assertEquals("询问：旧8", text(row(a, 10), R.id.msg));
		// Row 0 is seeded message 5, sent to t1 and t2, whose names are joined by a comma.
		assertEquals("王老师,李老师", text(row(a, 0), R.id.name));
		assertEquals(R.drawable.msg_p_3, res((ImageView) row(a, 0).findViewById(R.id.icon), false));

		// open: who has read it; 王老师 reads it meanwhile
		row(a, 0).performClick();
		// readst comes from the row's data, one HTML line per recipient: here t1 unread and t2
		// read.
		Intent i = startedActivity(tabs);
		assertEquals("王老师  未读<br/>李老师  已读<br/>", i.getStringExtra("readst"));
		// t1 reads it on the server after the Intent is built, so the detail has to fetch status
		// afresh rather than rely on readst.
		to("5", "t1").put("read", 1);
		MsgSendInfoDetailActivity d = launch(MsgSendInfoDetailActivity.class, i);
		assertEquals("发送给王老师,李老师的信息", ((TextView) d.findViewById(R.id.headtitle2)).getText().toString());
		TextView sendto = (TextView) d.findViewById(R.id.sendto);
		waitUntil(() -> sendto.getText().toString().contains("王老师 已读"));
		d.findViewById(R.id.headback).performClick();
		// The forwarded result stores the refreshed status in the row, so the next click's readst
		// already shows both read.
		result(tabs, d);
		// the row keeps the new status
		row(a, 0).performClick();
		i = startedActivity(tabs);
		assertEquals("王老师  已读<br/>李老师  已读<br/>", i.getStringExtra("readst"));

		d = launch(MsgSendInfoDetailActivity.class, i);
		// Deleting from the detail sets senderDeleted on message 5, and the forwarded result drops
		// the row, 11 to 10.
		d.findViewById(R.id.delete).performClick();
		confirm();
		toast("信息删除成功");
		result(tabs, d);
		assertEquals(10, count(a));
		assertTrue(server.find("messages", "5").getBoolean("senderDeleted"));
		// Row 0 is now seeded message 3; long-press flags it the same way and the list drops to 9
		// without a result.
		longDelete(a, 0);
		waitUntil(() -> count(a) == 9);
		assertTrue(server.find("messages", "3").getBoolean("senderDeleted"));
	}

	@Test
	public void step5Compose() throws Exception {
		// With the message tab shown, the header button starts the composer, which begins with the
		// suggestion type.
		MaipuMainActivity home = home("13800000001");
		tab(home, "msg");
		home.findViewById(R.id.headexist).performClick();
		MsgSendActivity c = launch(MsgSendActivity.class, startedActivity(home));
		TextView type = (TextView) c.findViewById(R.id.showText);
		assertEquals("信息类别: 建议", type.getText().toString());
		// Empty content is rejected first, then a missing recipient.
		c.findViewById(R.id.submit).performClick();
		toast("请输入发送内容");
		((EditText) c.findViewById(R.id.msgcontent)).setText("下周几点放学？");
		c.findViewById(R.id.submit).performClick();
		toast("请选择收信人");

		// chooser: the class's teachers; 确定 with none chosen
		c.findViewById(R.id.add).performClick();
		MsgSendToChooseActivity ch = launch(MsgSendToChooseActivity.class, startedActivity(c));
		ViewGroup l = (ViewGroup) ch.findViewById(R.id.chooseLayout);
		waitUntil(() -> l.getChildCount() == 2);
		assertEquals("王老师 语文", text(l.getChildAt(0), R.id.name) + " " + text(l.getChildAt(0), R.id.course));
		ch.findViewById(R.id.headbutton2).performClick();
		toast("请选择收信人");
		// Picks both teachers; the chips follow the chooser's order, t1 then t2.
		choose(c, 0, 1);
		ViewGroup to = (ViewGroup) c.findViewById(R.id.msgto);
		assertEquals(2, to.getChildCount());
		// Tapping a chip removes that recipient, leaving t2; with one left, a tap is refused and
		// the chip stays.
		to.getChildAt(0).performClick();
		assertEquals("李老师", ((TextView) to.getChildAt(0)).getText().toString());
		to.getChildAt(0).performClick();
		toast("至少保留一个收信人");
		assertEquals(1, to.getChildCount());

		// Item 2 of the type dialog is the inquiry type, stored as msgtype 3 and prefixed to the
		// content with its label.
		c.findViewById(R.id.msgtype).performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.itemLL)).getChildAt(2).performClick();
		assertEquals("信息类别: 询问", type.getText().toString());
		JSONObject m = send(c, "下周几点放学？");
		assertEquals(3, m.getInt("msgtype"));
		assertEquals("询问：下周几点放学？", m.getString("content"));
		assertEquals("s1", m.getJSONObject("from").getString("student"));
		assertEquals(1, m.getJSONArray("to").length());
		assertEquals(0, to(m.getString("id"), "t2").getInt("read"));
	}
}
