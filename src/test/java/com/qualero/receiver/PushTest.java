/*
 * Checks that a push reaches whatever is open: message lists, the message tab badge, the menu
 * tiles and a teacher's contacts. Another device is played by call, which posts form requests over
 * HTTP to the StubServer on the loopback port, so messages are stored as a real sender stores
 * them; push then delivers the matching text and the test waits for the screen to change. Each
 * push text starts with a type code and comma-separated fields, e.g. S1 carries time, student,
 * preview text and msgtype, and the preview may itself contain commas. failedPolls makes one
 * service fail for a while to check that a list whose fetch failed does not ask again too often.
 */
package com.qualero.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualero.AppTestBase;
import com.qualero.R;
import com.qualero.db.StudentNewMsgDB;
import com.qualero.main.MaipuMainActivity;
import com.qualero.msginfoqingjia.MsgInfoQingjiaTabActivity;
import com.qualero.msginfozuoye.MsgInfoZuoyeTabActivity;
import com.qualero.stub.StubServer;
import com.qualero.teacher.TchAdminMainActivity;
import com.qualero.teacher.TchMainActivity;
import com.qualero.widget.XListView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A push (the JPush broadcast to JpushReceiver as the manifest registers it) reaches the open list, badge or
 * contact row, for a message that another device put into the stand-in for real. One test per push type.
 */
public class PushTest extends AppTestBase {
	/**
	 * Parents log in with PWD; teachers send the MD5 string as loginPwd through call.
	 */
	static final String PWD = "123456", MD5 = "e10adc3949ba59abbe56e057f20f883e";

	/** a request from another device (the sender's own phone) to the stand-in; s first, then name/value pairs */
	static JSONObject call(String app, String... kv) throws Exception {
		// The body starts with a fixed pair so every real pair can follow a leading '&'; only
		// values are URL-encoded, and an odd number of strings throws
		// ArrayIndexOutOfBoundsException at kv[i + 1].
		StringBuilder b = new StringBuilder("j=j");
		for (int i = 0; i < kv.length; i += 2)
			b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		// Every service sits at /app/<app>/<app>.app, and the s pair picks the operation within
		// it.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/app/" + app + "/" + app + ".app").openConnection();
		c.setDoOutput(true);
		// The body is written and closed before getInputStream sends the request and reads the
		// answer.
		try (OutputStream o = c.getOutputStream()) {
			o.write(b.toString().getBytes(StandardCharsets.UTF_8));
		}
		JSONObject a = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		// Any non-zero errorcode fails the test, with the whole answer as the message.
		assertEquals(a.toString(), 0, a.getJSONObject("result").getInt("errorcode"));
		return a;
	}

	static String token(String app, String code, String pwd) throws Exception {
		return call(app, "s", "login", "loginName", code, "loginPwd", pwd).getString("token");
	}

	/** sends from another device in a later second than anything before (the lists compare whole seconds); returns the time */
	static long send(String app, String token, String... kv) throws Exception {
		// Sleeps to just past the next second boundary: at 12.300 s it sleeps 701 ms and sends at
		// 13.001 s, so no two sends share a whole second.
		Thread.sleep(1001 - System.currentTimeMillis() % 1000);
		String[] all = new String[kv.length + 2];
		all[0] = "token";
		all[1] = token;
		System.arraycopy(kv, 0, all, 2, kv.length);
		call(app, all);
		// The returned time is the one the caller puts into the push text.
		return lastMsg().getLong("time");
	}

	/** waits for the list's first load */
	static <T extends Activity> T loaded(T a) {
		// The list turns visible only after a successful first load, as the retry case in
		// MsgInfoTest shows.
		waitUntil(() -> list(a).getVisibility() == View.VISIBLE);
		return a;
	}

	/** the contents of a message list, top first */
	static String rows(Activity a) {
		String s = "";
		// Position 0 is the header and the last one the footer, so positions 1 to count - 2 are
		// messages; each view is built fresh, so rows off screen are included.
		for (int i = 1; i < list(a).getAdapter().getCount() - 1; i++) // without XListView's header and footer
			s += (i > 1 ? "|" : "") + text(list(a).getAdapter().getView(i, null, list(a)), R.id.msg);
		return s;
	}

	static void rows(Activity a, String expected) {
		try {
			// A timeout surfaces as AssertionError; repeating the comparison with assertEquals
			// reports expected and actual rows.
			waitUntil(() -> rows(a).equals(expected));
		} catch (AssertionError e) {
			assertEquals(expected, rows(a));
		}
	}

	/** the stand-in answers service app/s with an error for 1.5 s while a poll is pending; returns how often it was asked */
	static int failedPolls(String app, String s) throws Exception {
		AtomicInteger n = new AtomicInteger();
		// answer installs this handler and returns the one it replaced, which is put back after
		// 1.5 s; every request in between is counted and gets an error.
		StubServer.Handler real = answer(app, s, r -> {
			n.incrementAndGet();
			return StubServer.fail("服务器忙");
		});
		long end = System.currentTimeMillis() + 1500;
		waitUntil(() -> System.currentTimeMillis() > end);
		server.on(app, s, real);
		return n.get();
	}

	@Test
	public void s1NewMessage() throws Exception {
		MaipuMainActivity home = launch(MaipuMainActivity.class, login(0, "13800000003", PWD)); // 赵强, child 赵磊 (s4)
		Activity menu = home.getLocalActivityManager().getActivity("main");
		ImageView badge = (ImageView) home.getTabHost().getTabWidget().getChildTabViewAt(1).findViewById(R.id.icon);
		StudentNewMsgDB db = new StudentNewMsgDB(home);
		// t1's own token stands for the teacher's device sending below.
		String t1 = token("teacher", "13900000001", MD5);

		// no list open: the badges of the message tab and the homework tile; the text holds a comma
		long t = send("teacher", t1, "s", "sendMsg", "students", "s4", "msgtype", "1", "content", "作业：抄生字,读两遍");
		// The preview holds a comma, so the fields cannot be split at every comma: the student is
		// the third field and the msgtype the last.
		push("S1," + t + ",s4,作业：抄生字,读两遍,1");
		// New-message times are stored cut to whole seconds: t = 5678 would be stored as 5000.
		assertEquals(t / 1000 * 1000, db.select("s4", StudentNewMsgDB.TYPE_ZUOYE).getNewMsgTime());
		assertEquals(t / 1000 * 1000, db.select("s4", StudentNewMsgDB.TYPE_ALL).getNewMsgTime());
		assertEquals(R.drawable.tabs_mp_p2_u_o, res(badge, true));
		// Only the homework tile turns unread; the leave tile keeps its plain icon.
		assertEquals(R.drawable.mp_m2_u_o, tile(menu, R.id.zytz));
		assertEquals(R.drawable.mp_m4_o, tile(menu, R.id.qjgl));

		// the open leave list, empty so far; a failed poll waits before it asks again
		MsgInfoQingjiaTabActivity q = open(menu, R.id.qjgl, MsgInfoQingjiaTabActivity.class);
		Activity qr = loaded(tab(q, "receive"));
		// Two replies but only the later one is pushed; the list has to fetch both.
		send("teacher", t1, "s", "sendMsg", "students", "s4", "msgtype", "1002", "content", "回复请假：好的");
		t = send("teacher", t1, "s", "sendMsg", "students", "s4", "msgtype", "1002", "content", "回复请假：已批准");
		push("S1," + t + ",s4,回复请假：已批准,1002");
		assertEquals(t / 1000 * 1000, db.select("s4", StudentNewMsgDB.TYPE_QINGJIA).getNewMsgTime());
		// The push-started fetch meets the failing service, and at most 3 requests may reach it in
		// the 1.5 s; once it is back the list shows both replies, newest first.
		assertTrue(failedPolls("parent", "moreQingjiaRecMsg") <= 3);
		rows(qr, "回复请假：已批准|回复请假：好的");
		// Showing them stores the exact send time as read, not the cut one.
		assertEquals(t, db.select("s4", StudentNewMsgDB.TYPE_QINGJIA).getReadMsgTime());

		// the open homework list
		MsgInfoZuoyeTabActivity z = open(menu, R.id.zytz, MsgInfoZuoyeTabActivity.class);
		Activity zr = loaded(z.getLocalActivityManager().getActivity("receive"));
		rows(zr, "作业：抄生字,读两遍");
		t = send("teacher", t1, "s", "sendMsg", "students", "s4", "msgtype", "1", "content", "作业：背课文");
		push("S1," + t + ",s4,作业：背课文,1");
		assertTrue(failedPolls("parent", "moreZuoyeRecMsg") <= 3);
		rows(zr, "作业：背课文|作业：抄生字,读两遍");

		// the open inbox
		Activity in = loaded(tab(tab(home, "msg"), "receive"));
		// The inbox mixes all types, newest first, so the homework and the leave reply head it.
		waitUntil(() -> rows(in).startsWith("作业：背课文|回复请假：已批准|"));
		t = send("teacher", t1, "s", "sendMsg", "students", "s4", "msgtype", "3", "content", "在校表现：很好");
		push("S1," + t + ",s4,在校表现：很好,3");
		assertTrue(failedPolls("parent", "moreRecMsg") <= 3);
		waitUntil(() -> rows(in).startsWith("在校表现：很好|作业：背课文|"));
		assertEquals(t, db.select("s4", StudentNewMsgDB.TYPE_ALL).getReadMsgTime());
		// Reading the newest message in the inbox turns the tab badge off.
		assertEquals(R.drawable.tabs_mp_p2_o, res(badge, true));
	}

	@Test
	public void s2OwnMessage() throws Exception {
		MaipuMainActivity home = launch(MaipuMainActivity.class, login(0, "13800000002", PWD)); // 刘芳, child 刘洋 (s3), nothing sent yet
		Activity sent = loaded(tab(tab(home, "msg"), "send"));
		// A second token for the same parent acts as another phone; parents send the text as msg,
		// teachers as content.
		String p2 = token("parent", "13800000002", PWD); // her other phone

		send("parent", p2, "s", "sendMsg", "teachers", "t1", "msgtype", "3", "msg", "询问：几点放学？");
		long t = send("parent", p2, "s", "sendMsg", "teachers", "t1,t2", "msgtype", "1", "msg", "建议：多做游戏");
		// S2 carries time, student and msgtype; one push brings in both new sent messages.
		push("S2," + t + ",s3,1");
		rows(sent, "建议：多做游戏|询问：几点放学？");

		// a leave request: the open sent leave list and the sent list; a failed poll waits before it asks again
		MsgInfoQingjiaTabActivity q = open(home.getLocalActivityManager().getActivity("main"), R.id.qjgl, MsgInfoQingjiaTabActivity.class);
		Activity qs = loaded(q.getLocalActivityManager().getActivity("send"));
		t = send("parent", p2, "s", "sendMsg", "teachers", "t1", "msgtype", "2", "msg", "请假：看牙医");
		push("S2," + t + ",s3,2");
		assertTrue(failedPolls("parent", "moreSendMsg") <= 3);
		rows(qs, "请假：看牙医");
		// The general sent list shows the leave request too, on top.
		rows(sent, "请假：看牙医|建议：多做游戏|询问：几点放学？");
	}

	@Test
	public void tNewMessages() throws Exception {
		// Flagging t2's recipient entry of seeded message 5 deleted leaves t2's inbox empty, so
		// the expected rows below are exact.
		server.find("messages", "5").getJSONArray("to").getJSONObject(1).put("deleted", true); // 李老师's inbox empty
		TchMainActivity home = launch(TchMainActivity.class, login(1, "13900000002", PWD)); // 李老师 (t2), nothing sent yet
		TabActivity msg = tab(home, "msg");
		Activity in = loaded(tab(msg, "receive")), sent = loaded(tab(msg, "send"));
		String p1 = token("parent", "13800000001", PWD), t2 = token("teacher", "13900000002", MD5);

		// T1: the inbox; a failed poll waits before it asks again
		send("parent", p1, "s", "sendMsg", "teachers", "t2", "msgtype", "3", "msg", "询问：考试范围？");
		long t = send("parent", p1, "s", "sendMsg", "teachers", "t2", "msgtype", "5", "msg", "其它：谢谢老师");
		// T1 carries only the time.
		push("T1," + t);
		rows(in, "其它：谢谢老师|询问：考试范围？");
		t = send("parent", p1, "s", "sendMsg", "teachers", "t2", "msgtype", "1", "msg", "建议：少留作业");
		push("T1," + t);
		assertTrue(failedPolls("teacher", "moreRecMsg") <= 3);
		rows(in, "建议：少留作业|其它：谢谢老师|询问：考试范围？");
		// the closed inbox stops polling
		Field f = in.getClass().getDeclaredField("thread");
		f.setAccessible(true);
		Thread poll = (Thread) f.get(in);
		msg.getLocalActivityManager().destroyActivity("receive", true);
		waitUntil(() -> !poll.isAlive());

		// T2: the sent list
		send("teacher", t2, "s", "sendMsg", "students", "s1", "msgtype", "3", "content", "在校表现：认真");
		t = send("teacher", t2, "s", "sendMsg", "students", "s1,s3", "msgtype", "1", "content", "作业：口算一页");
		// T2 refreshes the teacher's sent list; a message to two students is still one row.
		push("T2," + t);
		rows(sent, "作业：口算一页|在校表现：认真");

		// T4 / T5: the admin's class and school notice lists
		TchAdminMainActivity admin = launch(TchAdminMainActivity.class, login(1, "13900000003", PWD));
		// The school list starts with one seeded notice.
		Activity banji = loaded(tab(admin, "banjimsg")), school = loaded(tab(admin, "schoolmsg"));
		rows(school, "校园通知：本周五上午举行秋季运动会");
		String t3 = token("teacher", "13900000003", MD5);
		// T4 refreshes the class notice list, which then shows both class messages, newest first.
		send("teacher", t3, "s", "sendBanjiMsg", "banjis", "b1", "content", "班级通知：周三开家长会", "isnoticemsg", "0");
		t = send("teacher", t3, "s", "sendBanjiMsg", "banjis", "b2", "content", "班级通知：周四体检", "isnoticemsg", "1");
		push("T4," + t);
		rows(banji, "班级通知：周四体检|班级通知：周三开家长会");
		// T5 refreshes the school list, with a failed poll checked as for the other lists.
		t = send("teacher", t3, "s", "sendSchoolMsg", "title", "放假", "content", "校园通知：周五放假", "isnoticemsg", "1");
		push("T5," + t);
		assertTrue(failedPolls("teacher", "moreSchoolSendMsg") <= 3);
		rows(school, "校园通知：周五放假|校园通知：本周五上午举行秋季运动会");
	}

	@Test
	public void t3Contacts() throws Exception {
		TchMainActivity home = launch(TchMainActivity.class, login(1, "13900000001", PWD)); // 王老师, heads 一年级1班
		String t1 = token("teacher", "13900000001", MD5);
		// a change pushed while the contacts have not loaded yet (the load failed): no crash, the load shows it
		String id = call("teacher", "s", "addStudent", "token", t1, "banjiId", "b1", "parentName", "孙丽", "parentPhone", "13800000009",
				"name", "孙悦", "number", "2023104", "gender", "2", "birthday", "2016-05-01").getString("id");
		// Without students the contacts load fails and shows the retry text, so the push below
		// arrives while nothing is loaded.
		Object students = server.db.remove("students");
		Activity a = tab(home, "contact");
		TextView retry = (TextView) a.findViewById(R.id.waitingFailText);
		waitUntil(() -> retry.getVisibility() == View.VISIBLE);
		// T3 then 1 for added or changed, or 0 for deleted, then the student as JSON with the
		// parent's name and phone.
		push("T3,1,{\"id\":\"" + id + "\",\"parentName\":\"孙丽\",\"parentPhone\":\"13800000009\"}");
		// Gives the receiver's handling time to run and post to the main looper, so a crash would
		// surface here, before the retry.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		server.db.put("students", students);
		retry.performClick();
		ViewGroup l = (ViewGroup) a.findViewById(R.id.contactsLayout);
		// After the retry the new student is the last child, index 7.
		waitUntil(() -> l.getChildCount() == 8); // 2 classes, 6 students
		assertEquals("孙丽", text(l.getChildAt(7), R.id.name));

		// added elsewhere: a new row after the classes
		String id2 = call("teacher", "s", "addStudent", "token", t1, "banjiId", "b1", "parentName", "周红", "parentPhone", "13800000010",
				"name", "周乐", "number", "2023105", "gender", "1", "birthday", "2016-07-01").getString("id");
		// A new id inserts a row at index 2, which moves the earlier student from index 7 to 8.
		push("T3,1,{\"id\":\"" + id2 + "\",\"parentName\":\"周红\",\"parentPhone\":\"13800000010\"}");
		waitUntil(() -> l.getChildCount() == 9);
		assertEquals("周红 13800000010", text(l.getChildAt(2), R.id.name) + " " + text(l.getChildAt(2), R.id.phone));
		// changed elsewhere: the row shows the new parent
		call("teacher", "s", "editStudent", "token", t1, "id", id, "parentName", "孙莉", "parentPhone", "13800000019",
				"name", "孙悦", "number", "2023104", "gender", "2", "birthday", "2016-05-01");
		// A known id updates that row in place rather than adding one.
		push("T3,1,{\"id\":\"" + id + "\",\"parentName\":\"孙莉\",\"parentPhone\":\"13800000019\"}");
		waitUntil(() -> text(l.getChildAt(8), R.id.name).equals("孙莉"));
		assertEquals("13800000019", text(l.getChildAt(8), R.id.phone));
		// deleted elsewhere: the row goes
		call("teacher", "s", "deleteStudent", "token", t1, "id", id2);
		// The row for id2 goes, leaving 8 children, and index 2 holds a seeded student again.
		push("T3,0,{\"id\":\"" + id2 + "\"}");
		waitUntil(() -> l.getChildCount() == 8);
		assertEquals("陈建国", text(l.getChildAt(2), R.id.name));
	}

	/** a custom message without a comma is none of the app's: it is left alone, not a crash */
	@Test
	public void pushWithoutComma() {
		push("欢迎使用");
	}

	/** the parent's sent, leave and homework lists stop polling when closed, also once a pushed message is in */
	@Test
	public void closedListsStopPolling() throws Exception {
		MaipuMainActivity home = launch(MaipuMainActivity.class, login(0, "13800000001", PWD)); // 陈小明家长, child s1
		Activity menu = home.getLocalActivityManager().getActivity("main");
		TabActivity msg = tab(home, "msg");
		Activity sent = loaded(tab(msg, "send"));
		MsgInfoQingjiaTabActivity q = open(menu, R.id.qjgl, MsgInfoQingjiaTabActivity.class);
		Activity qr = loaded(tab(q, "receive"));
		MsgInfoZuoyeTabActivity z = open(menu, R.id.zytz, MsgInfoZuoyeTabActivity.class);
		Activity zr = loaded(z.getLocalActivityManager().getActivity("receive"));
		String p1 = token("parent", "13800000001", PWD), t1 = token("teacher", "13900000001", MD5);
		// One push per list: S2 for the sent list, S1 with 1002 for the leave inbox and S1 with 1
		// for the homework inbox.
		long t = send("parent", p1, "s", "sendMsg", "teachers", "t1", "msgtype", "3", "msg", "询问：春游几点出发？");
		push("S2," + t + ",s1,3");
		t = send("teacher", t1, "s", "sendMsg", "students", "s1", "msgtype", "1002", "content", "回复请假：同意");
		push("S1," + t + ",s1,回复请假：同意,1002");
		t = send("teacher", t1, "s", "sendMsg", "students", "s1", "msgtype", "1", "content", "作业：读课文");
		push("S1," + t + ",s1,作业：读课文,1");
		// All three lists must show their pushed message before any is closed.
		waitUntil(() -> rows(sent).startsWith("询问：春游几点出发？|") && rows(qr).startsWith("回复请假：同意|") && rows(zr).startsWith("作业：读课文|"));
		// Parallel arrays: the group holding each list and its tag, matched by index.
		TabActivity[] groups = { msg, q, z };
		String[] tags = { "send", "receive", "receive" };
		for (int i = 0; i < 3; i++) {
			Activity a = groups[i].getLocalActivityManager().getActivity(tags[i]);
			// Each list keeps its polling thread in a private field named thread, which has to end
			// once the activity is destroyed.
			Field f = a.getClass().getDeclaredField("thread");
			f.setAccessible(true);
			Thread poll = (Thread) f.get(a);
			groups[i].getLocalActivityManager().destroyActivity(tags[i], true);
			waitUntil(() -> !poll.isAlive());
		}
	}
}
