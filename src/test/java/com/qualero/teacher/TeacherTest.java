/*
 * Drives the teacher side of the app end to end under Robolectric. Each test logs in by phone
 * code, launches the tabbed home and works its screens: inbox, sent box, composer with its
 * recipient chooser, contacts and contact cards, attendance and the profile. Data goes in through
 * the JSON tables in server.db or through the UI, comes back as rendered rows, and every write the
 * UI makes is then checked in server.db. Screens that another screen starts are launched by hand
 * from the intent it started. Their results go back either to the caller's shadow or, for tab
 * screens, through the home's dispatchActivityResult.
 */
package com.qualero.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.qualero.ABDApplication;
import com.qualero.AppTestBase;
import com.qualero.R;
import com.qualero.login.CommonLoginActivity;
import com.qualero.teacher.contact.TchContactAddActivity;
import com.qualero.teacher.contact.TchContactInfoActivity;
import com.qualero.teacher.msginfo.TchMsgReceiveInfoDetailActivity;
import com.qualero.teacher.msginfo.TchMsgSendInfoDetailActivity;
import com.qualero.teacher.msgsend.TchMsgSendActivity;
import com.qualero.teacher.msgsend.TchMsgSendToChooseActivity;
import com.qualero.teacher.widget.TchContactSelectDateView;
import com.qualero.teacher.widget.TchContactSelectTextView;
import com.qualero.util.DateUtil;
import com.qualero.widget.MsgSendSelectView;
import com.qualero.widget.XListView;
import com.qualero.widget.time.DatePickerDialog;
import com.qualero.widget.time.WheelView;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The teacher's home (TchMainActivity, as the login starts it) and its four tabs against the stand-in. */
public class TeacherTest extends AppTestBase {
	/**
	 * Base time for messages the tests add. Offsets are whole minutes (i * 60000), so in a batch
	 * of ten the one at index 9 is T + 540000, the newest, and it shows as row 0 of a newest-first
	 * list.
	 */
	static final long T = 1717390000000L; // after the seed's messages
	/**
	 * JSON text of server.db, taken the first time reset runs. Being static, it is kept for every
	 * later test in this class and parsed again each time.
	 */
	static String seed;

	/** every test starts from the seed */
	@Before
	public void reset() throws JSONException {
		// Captured only once, before the first test has changed anything.
		if (seed == null)
			seed = server.db.toString();
		// Parsing the text again gives fresh objects, so arrays a test appends to or edits
		// (messages, students, tokens) are replaced rather than shared with the next test.
		JSONObject s = new JSONObject(seed);
		// Only top-level keys present in the seed are put back; each one overwrites the table of
		// the same name.
		for (Iterator<String> k = s.keys(); k.hasNext();) {
			String n = k.next();
			server.db.put(n, s.get(n));
		}
	}

	/**
	 * Logs in with 1 as the first argument and the shared password 123456, then launches
	 * TchMainActivity with the intent the login returned. The two codes used here differ:
	 * 13900000001 heads one class and teaches another, while 13900000002 heads none.
	 */
	static TchMainActivity home(String code) {
		return launch(TchMainActivity.class, login(1, code, "123456"));
	}

	/**
	 * getAdapter includes the list's header at position 0, so i + 1 maps row 0 to the first
	 * message.
	 */
	static View row(Activity a, int i) {
		return list(a).getAdapter().getView(i + 1, null, list(a));
	}

	/**
	 * Participant object in the shape the message table stores for from and to; the inbox tests
	 * add a student field to a parent sender.
	 */
	static JSONObject who(String type, String id, String name) throws JSONException {
		return new JSONObject().put("type", type).put("id", id).put("name", name);
	}

	/**
	 * Appends one message with a single recipient. The recipient object is changed in place to
	 * unread (read 0) and not deleted, and the sender side starts undeleted, so the message counts
	 * as fresh on both sides.
	 */
	static void add(String id, long time, int msgtype, String content, JSONObject from, JSONObject to) throws JSONException {
		server.db.getJSONArray("messages").put(new JSONObject().put("id", id).put("time", time).put("msgtype", msgtype).put("content", content)
				.put("kind", "msg").put("from", from).put("to", new JSONArray().put(to.put("read", 0).put("deleted", false))).put("senderDeleted", false));
	}

	/**
	 * Returns the i-th recipient entry of message m; the opt getters give null instead of throwing
	 * when the array or index is missing.
	 */
	static JSONObject to(JSONObject m, int i) {
		return m.optJSONArray("to").optJSONObject(i);
	}

	/** a screen's result as the framework hands it to the home for its tab screen "who" (ActivityGroup passes it on) */
	static void result(TabActivity home, String who, Activity done) {
		// Tab screens live inside the home's ActivityGroup, so their results must reach the home,
		// which routes them by the embedded id ("msg", "contact"). The protected framework method
		// is called by reflection with request code 1 and with the finished screen's result code
		// and intent, read from its shadow. Callers check counts right after this call without
		// waiting.
		ReflectionHelpers.callInstanceMethod(home, "dispatchActivityResult", from(String.class, who), from(int.class, 1),
				from(int.class, shadowOf(done).getResultCode()), from(Intent.class, shadowOf(done).getResultIntent()),
				from(ComponentCaller.class, null), from(String.class, "ACTIVITY_RESULT"));
	}

	/**
	 * A long press opens a list dialog whose first item is the delete choice; the deleted flags
	 * checked afterwards confirm this. Deletion finishes asynchronously, so callers wait for the
	 * count to drop.
	 */
	static void longDelete(Activity a, int i) {
		row(a, i).performLongClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listbox_listview)).performItemClick(null, 0, 0);
	}

	/** the chooser the composer's 添加 opens: rows tapped, 确定, result back to the composer */
	static void choose(TchMsgSendActivity composer, int... rows) {
		// Opens the chooser from the composer's add button; the started intent is kept so the
		// result later goes back under the same request.
		composer.findViewById(R.id.add).performClick();
		Intent i = startedActivity(composer);
		TchMsgSendToChooseActivity c = launch(TchMsgSendToChooseActivity.class, i);
		ViewGroup l = (ViewGroup) c.findViewById(R.id.chooseLayout);
		// The chooser fills its rows after loading, so the helper waits for at least one before
		// tapping.
		waitUntil(() -> l.getChildCount() > 0);
		// With nothing ticked, confirm only shows the choose-a-recipient toast and delivers no
		// result, so the composer's chips stay as they were.
		if (rows.length == 0) {
			click(c, R.id.headbutton2, "请选择收信人");
			return;
		}
		// Each tap toggles a row; the numbers are positions in the chooser's row order, not ids.
		for (int r : rows)
			l.getChildAt(r).performClick();
		c.findViewById(R.id.headbutton2).performClick();
		// Feeds the chooser's result code and intent back to the composer, as the framework would
		// for intent i.
		shadowOf(composer).receiveResult(i, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	/**
	 * Types the content, submits and requires the success toast. A successful send clears the text
	 * box and appends exactly one record to messages, which lastMsg then returns.
	 */
	static JSONObject send(Activity composer, String content) throws JSONException {
		int n = server.db.getJSONArray("messages").length();
		type(composer, R.id.msgcontent, content);
		click(composer, R.id.submit, "信息发送成功");
		assertEquals("", text(composer, R.id.msgcontent));
		assertEquals(n + 1, server.db.getJSONArray("messages").length());
		return lastMsg();
	}

	/**
	 * Waits for exactly n children rather than at least n, so a list that overshoots never
	 * satisfies the wait.
	 */
	static ViewGroup rows(Activity a, int id, int n) {
		ViewGroup l = (ViewGroup) a.findViewById(id);
		waitUntil(() -> l.getChildCount() == n);
		return l;
	}

	@Test
	public void homeTabsAndExit() {
		TchMainActivity home = home("13900000001");
		Button compose = (Button) home.findViewById(R.id.headexist);
		assertEquals(4, home.getTabHost().getTabWidget().getTabCount());
		// Each pair holds a tab tag and the header title that tab must set.
		String[][] tabs = { { "contact", "通讯录" }, { "check", "考勤" }, { "my", "个人中心" }, { "msg", "消息" } };
		for (String[] t : tabs) {
			tab(home, t[0]);
			assertEquals(t[1], text(home, R.id.headtitle));
			// The compose button is shown only on the message tab. Elsewhere it is INVISIBLE, not
			// GONE, so it keeps its space in the header.
			assertEquals("msg".equals(t[0]) ? View.VISIBLE : View.INVISIBLE, compose.getVisibility());
		}
		compose.performClick();
		assertEquals(TchMsgSendActivity.class.getName(), startedActivity(home).getComponent().getClassName());

		// Back is a two-step exit. The first press only toasts and keeps the activity open; the
		// second must report exit status 0 and finish it.
		home.onBackPressed();
		assertEquals("再按一次退出" + home.getString(R.string.title_name), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		assertEquals(0, exitStatus(() -> home.onBackPressed()));
		assertTrue(home.isFinishing());
	}

	@Test
	public void inbox() throws Exception {
		// Ten unread type-5 messages from one parent to this teacher, one minute apart. Ten fills
		// the first page exactly, so the seed's older messages arrive only with the next page.
		for (int i = 0; i < 10; i++)
			add("10" + i, T + i * 60000, 5, "其它：第" + i + "条", who("parent", "p3", "赵磊家长").put("student", "s4"), who("teacher", "t1", "王老师"));
		TchMainActivity home = home("13900000001");
		TabActivity msgTab = (TabActivity) tab(home, "msg");
		Activity a = tab(msgTab, "receive");
		waitUntil(() -> count(a) == 10);
		assertEquals("赵磊家长", text(row(a, 0), R.id.name));
		assertEquals("其它：第9条", text(row(a, 0), R.id.msg));
		// Icon names combine sender kind, message type and a _u suffix while unread; here that is
		// a parent, type 5, unread.
		assertEquals(R.drawable.msg_p_5_u, icon(row(a, 0)));
		((XListView.IXListViewListener) a).onLoadMore(); // pull up: the seed's two, the older read
		waitUntil(() -> count(a) == 12);
		assertEquals("询问：下周数学考试的范围是什么？", text(row(a, 10), R.id.msg));
		assertEquals(R.drawable.msg_p_3_u, icon(row(a, 10)));
		assertEquals(R.drawable.msg_p_2, icon(row(a, 11)));
		add("110", T + 3600000, 1, "建议：多布置阅读", who("parent", "p2", "刘洋家长").put("student", "s3"), who("teacher", "t1", "王老师"));
		((XListView.IXListViewListener) a).onRefresh(); // pull down
		// Refresh puts the newly added message at the top and moves every earlier row down one, so
		// the seed's unread question becomes row 11.
		waitUntil(() -> count(a) == 13);
		assertEquals("建议：多布置阅读", text(row(a, 0), R.id.msg));

		// open: marked read; reply to that parent with the message's type
		row(a, 11).performClick();
		TchMsgReceiveInfoDetailActivity d = launch(TchMsgReceiveInfoDetailActivity.class, startedActivity(a));
		assertEquals("陈小明家长发来的信息", text(d, R.id.headtitle2));
		assertEquals(DateUtil.formatTimestampToStr1(new Timestamp(1717387200000L)), text(d, R.id.time));
		assertEquals("询问：下周数学考试的范围是什么？", text(d, R.id.msg));
		// Opening the detail marks the recipient entry read in the background, and the list row's
		// icon loses its _u suffix without a refresh.
		waitUntil(() -> to(server.find("messages", "5"), 0).optInt("read") == 1);
		assertEquals(R.drawable.msg_p_3, icon(row(a, 11)));
		d.findViewById(R.id.headbutton2_1).performClick();
		TchMsgSendActivity reply = launch(TchMsgSendActivity.class, startedActivity(d));
		assertEquals("陈小明家长", ((TextView) ((ViewGroup) reply.findViewById(R.id.msgto)).getChildAt(0)).getText().toString());
		JSONObject m = send(reply, "第三单元");
		// A reply keeps the original type shifted: the type-3 question comes back as 1003, and its
		// content gains the reply prefix before the type label.
		assertEquals(1003, m.getInt("msgtype"));
		assertEquals("回复询问：第三单元", m.getString("content"));
		assertEquals("s1", to(m, 0).getString("id")); // the parent's inbox for 陈小明

		// delete from the detail, and by a long press
		row(a, 0).performClick();
		// Row 0 is the message that refresh added (id 110).
		d = launch(TchMsgReceiveInfoDetailActivity.class, startedActivity(a));
		d.findViewById(R.id.delete).performClick();
		confirm();
		toast("信息删除成功");
		assertTrue(d.isFinishing());
		// The detail finished with a result, and dispatching it to the home removes the row at
		// once, so the count is checked without waiting.
		result(home, "msg", d);
		assertEquals(12, count(a));
		// Deleting on the receiving side only flags this teacher's recipient entry; the message
		// itself stays in the table.
		assertTrue(to(server.find("messages", "110"), 0).getBoolean("deleted"));
		// After the detail delete, row 0 is message 109, the newest of the ten.
		longDelete(a, 0);
		waitUntil(() -> count(a) == 11);
		assertTrue(to(server.find("messages", "109"), 0).getBoolean("deleted"));
	}

	@Test
	public void sentMessages() throws Exception {
		// Nine messages sent to one student, plus the seed's two sent ones. The first page shows
		// ten, so one seed message waits for the next page.
		for (int i = 0; i < 9; i++)
			add("20" + i, T + i * 60000, 3, "在校表现：第" + i + "条", who("teacher", "t1", "王老师"), who("student", "s3", "刘洋"));
		TchMainActivity home = home("13900000001");
		Activity a = tab((TabActivity) tab(home, "msg"), "send");
		waitUntil(() -> count(a) == 10);
		// The name shown is not the one stored in the recipient entry, so the sent list does not
		// display that field.
		assertEquals("刘芳", text(row(a, 0), R.id.name));
		// Sent icons use the t prefix with the message type, here 3, and carry no unread suffix.
		assertEquals(R.drawable.msg_t_3, icon(row(a, 0)));
		((XListView.IXListViewListener) a).onLoadMore();
		waitUntil(() -> count(a) == 11);
		assertEquals("陈建国", text(row(a, 10), R.id.name));
		assertEquals(R.drawable.msg_t_1, icon(row(a, 10)));
		assertEquals(R.drawable.msg_p_2, icon(row(a, 9))); // the reply to a leave request

		row(a, 0).performClick();
		TchMsgSendInfoDetailActivity d = launch(TchMsgSendInfoDetailActivity.class, startedActivity(a));
		assertEquals("发送给刘芳的信息", text(d, R.id.headtitle2));
		assertEquals("接收人：刘芳", text(d, R.id.sendto));
		assertEquals("在校表现：第8条", text(d, R.id.msg));
		d.findViewById(R.id.delete).performClick();
		confirm();
		toast("信息删除成功");
		result(home, "msg", d);
		// The detail's delete result drops the row straight away, from 11 to 10.
		assertEquals(10, count(a));
		// On the sending side, deletion sets senderDeleted on the message and leaves recipient
		// entries untouched.
		assertTrue(server.find("messages", "208").getBoolean("senderDeleted"));
		longDelete(a, 0);
		waitUntil(() -> count(a) == 9);
		assertTrue(server.find("messages", "207").getBoolean("senderDeleted"));
	}

	@Test
	public void sendToStudents() throws Exception {
		TchMainActivity home = home("13900000001");
		home.findViewById(R.id.headexist).performClick();
		TchMsgSendActivity c = launch(TchMsgSendActivity.class, startedActivity(home));
		ViewGroup chips = (ViewGroup) c.findViewById(R.id.msgto);
		// Content is checked before recipients, so an empty form reports missing content first.
		click(c, R.id.submit, "请输入发送内容");
		type(c, R.id.msgcontent, "明天带水彩笔");
		click(c, R.id.submit, "请选择收信人");
		choose(c); // nothing ticked
		choose(c, 0, 2); // 陈建国 (陈小明), 刘芳 (刘洋) of 一年级1班
		assertEquals(2, chips.getChildCount());
		assertEquals("刘芳", ((TextView) chips.getChildAt(1)).getText().toString());
		// Tapping a chip removes that recipient, but the last remaining chip refuses removal with
		// a toast.
		chips.getChildAt(1).performClick();
		assertEquals(1, chips.getChildCount());
		tap(chips.getChildAt(0), "至少保留一个收信人");
		// Choosing again adds to the chips already there: one left plus two chosen gives three.
		choose(c, 2, 3); // 刘芳 again, 赵强 (赵磊)
		assertEquals(3, chips.getChildCount());

		// Position 2 of the type dialog is type 3, which also sets the content prefix.
		c.findViewById(R.id.msgtype).performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.itemLL)).getChildAt(2).performClick(); // 在校表现
		JSONObject m = send(c, "本周表现很好");
		assertEquals(3, m.getInt("msgtype"));
		assertEquals("在校表现：本周表现很好", m.getString("content"));
		// Recipient entries follow the chip order and carry student ids.
		assertEquals("s1", to(m, 0).getString("id"));
		assertEquals("s3", to(m, 1).getString("id"));
		assertEquals("s4", to(m, 2).getString("id"));
	}

	@Test
	public void sendToClasses() throws Exception {
		TchMainActivity home = home("13900000001");
		Activity contacts = tab(home, "contact");
		// Seven rows: the two classes first, then the five students.
		ViewGroup l = rows(contacts, R.id.contactsLayout, 7);
		assertEquals("一年级1班", text(l.getChildAt(0), R.id.name));
		// Tapping a class row opens the composer addressed to that class.
		l.getChildAt(0).performClick();
		TchMsgSendActivity c = launch(TchMsgSendActivity.class, startedActivity(contacts));
		assertEquals("信息类别: 作业", ((MsgSendSelectView) c.findViewById(R.id.msgtype)).getText()); // a new message, not a reply
		choose(c, 1); // 一年级2班
		JSONObject m = send(c, "背诵第五课");
		assertEquals(1, m.getInt("msgtype"));
		assertEquals("作业：背诵第五课", m.getString("content"));
		// A class message records its classes in banjis and still expands to one recipient entry
		// per student.
		assertEquals("[\"b1\",\"b2\"]", m.getJSONArray("banjis").toString());
		assertEquals(5, m.getJSONArray("to").length()); // every student of both classes
		Activity sent = tab((TabActivity) tab(home, "msg"), "send");
		// The sent list holds the seed's two plus this one. A multi-class message is named by its
		// class names joined with 、.
		waitUntil(() -> count(sent) == 3);
		assertEquals("一年级1班、一年级2班", text(row(sent, 0), R.id.name));
	}

	@Test
	public void contacts() {
		Activity a = tab(home("13900000001"), "contact");
		ViewGroup l = rows(a, R.id.contactsLayout, 7);
		// The add-student button is visible only for a teacher who heads a class; the second login
		// heads none and gets GONE.
		assertEquals(View.VISIBLE, a.findViewById(R.id.newContact).getVisibility());
		assertEquals("一年级2班", text(l.getChildAt(1), R.id.name));
		assertEquals("陈建国", text(l.getChildAt(2), R.id.name));
		assertEquals("13800000001", text(l.getChildAt(2), R.id.phone));
		assertEquals("赵强", text(l.getChildAt(6), R.id.name));

		TchMainActivity home = home("13900000002"); // subject teacher of both classes
		a = tab(home, "contact");
		l = rows(a, R.id.contactsLayout, 7);
		assertEquals(View.GONE, a.findViewById(R.id.newContact).getVisibility());
		assertEquals("一年级1班", text(l.getChildAt(0), R.id.name));
		// closed, with no change queued: the worker that applies pushed changes ends
		Thread worker = ReflectionHelpers.getField(a, "thread");
		// The contacts screen keeps a worker thread in its field thread. Destroying the embedded
		// activity through the home's LocalActivityManager must let that thread end.
		home.getLocalActivityManager().destroyActivity("contact", true);
		waitUntil(() -> !worker.isAlive());
	}

	@Test
	public void addStudent() throws Exception {
		TchMainActivity home = home("13900000001");
		Activity contacts = tab(home, "contact");
		ViewGroup l = rows(contacts, R.id.contactsLayout, 7);
		contacts.findViewById(R.id.newContact).performClick();
		TchContactAddActivity a = launch(TchContactAddActivity.class, startedActivity(contacts));
		// The class field defaults to the class this teacher heads.
		assertEquals("一年级1班", ((TchContactSelectTextView) a.findViewById(R.id.className)).getText());
		// Each submit stops at the first empty or invalid field, in this order: parent name,
		// parent phone, phone format, student name, birthday, number.
		click(a, R.id.submit, "请输入家长昵称");
		type(a, R.id.parentName, "孙丽");
		click(a, R.id.submit, "请输入家长手机");
		type(a, R.id.parentPhone, "1380000009");
		// Ten digits fail the 11-digit check.
		click(a, R.id.submit, "请输入有效的11位手机号码");
		type(a, R.id.parentPhone, "17700000009"); // any mobile prefix 13x to 19x
		click(a, R.id.submit, "请输入学生姓名");
		type(a, R.id.name, "孙悦");
		click(a, R.id.submit, "请输入学生生日");
		a.findViewById(R.id.genderFemale).performClick();
		a.findViewById(R.id.birthday).performClick();
		// Accepting the date dialog unchanged stores today's date.
		ok((AlertDialog) ShadowDialog.getLatestDialog()); // today
		click(a, R.id.submit, "请输入学生学号");
		type(a, R.id.number, "2023104");
		a.findViewById(R.id.className).performClick(); // the classes the teacher heads
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listbox_listview)).performItemClick(null, 0, 0);
		click(a, R.id.submit, "学生家长添加成功");
		assertTrue(a.isFinishing());
		// Replaying the add screen's result to the home refreshes the contacts, which now have
		// eight rows.
		result(home, "contact", a);
		assertEquals(8, l.getChildCount());
		assertEquals("孙丽", text(l.getChildAt(2), R.id.name)); // first student row
		JSONArray sts = server.db.getJSONArray("students");
		JSONObject st = sts.getJSONObject(sts.length() - 1), p = server.find("parents", st.getString("parent"));
		// Female is stored as gender 2, and the student is linked to class b1 and to a new parent
		// record.
		assertEquals("孙悦 b1 2023104 2", st.getString("name") + " " + st.getString("banji") + " " + st.getString("number") + " " + st.getInt("gender"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), st.getString("birthday"));
		assertEquals("孙丽 17700000009", p.getString("name") + " " + p.getString("phone"));
	}

	@Test
	public void contactCard() throws Exception {
		TchMainActivity home = home("13900000001");
		Activity contacts = tab(home, "contact");
		ViewGroup l = rows(contacts, R.id.contactsLayout, 7);

		// back on a card that did not load leaves the row as it is
		Object tokens = server.db.remove("tokens");
		// With the tokens table removed, the card's request fails and the failure text shows. The
		// table is put back before going back so that later requests work.
		l.getChildAt(2).performClick();
		TchContactInfoActivity card = launch(TchContactInfoActivity.class, startedActivity(contacts));
		waitUntil(() -> card.findViewById(R.id.waitingFailText).getVisibility() == View.VISIBLE);
		server.db.put("tokens", tokens);
		card.onBackPressed();
		result(home, "contact", card);
		// A card that never loaded returns no change, so the row keeps its old name.
		assertEquals("陈建国", text(l.getChildAt(2), R.id.name));

		// own class: edit form
		l.getChildAt(2).performClick();
		TchContactInfoActivity e = launch(TchContactInfoActivity.class, startedActivity(contacts));
		waitUntil(() -> e.findViewById(R.id.editlayout).getVisibility() == View.VISIBLE);
		assertEquals("陈小明", text(e, R.id.nameE));
		// The form shows the birthday as year年month月day日, while the server keeps yyyy-MM-dd.
		assertEquals("2016年03月12日", ((TchContactSelectDateView) e.findViewById(R.id.birthdayE)).getText());
		assertEquals("一年级1班", text(e, R.id.classNameE));
		type(e, R.id.parentPhoneE, "");
		click(e, R.id.submitE, "请输入家长手机");
		// Prefix 12 is refused even with eleven digits; prefix 166 is accepted.
		type(e, R.id.parentPhoneE, "12800000001");
		click(e, R.id.submitE, "请输入有效的11位手机号码");
		type(e, R.id.parentPhoneE, "16600000011");
		type(e, R.id.parentNameE, "陈国");
		type(e, R.id.numberE, "2023109");
		click(e, R.id.submitE, "学生家长保存成功");
		assertEquals("陈国 16600000011", server.find("parents", "p1").getString("name") + " " + server.find("parents", "p1").getString("phone"));
		assertEquals("2023109 2016-03-12", server.find("students", "s1").getString("number") + " " + server.find("students", "s1").getString("birthday"));
		e.onBackPressed();
		result(home, "contact", e);
		// Going back after saving returns the edit, so the row shows the new parent name and
		// phone.
		assertEquals("陈国", text(l.getChildAt(2), R.id.name));
		assertEquals("16600000011", text(l.getChildAt(2), R.id.phone));

		// a birthday the form cannot read: asked for again, not saved as today
		server.find("students", "s3").put("birthday", "2016/09/20");
		// A birthday in another format is left blank in the form, so saving asks for it instead of
		// writing a default.
		l.getChildAt(4).performClick();
		TchContactInfoActivity b = launch(TchContactInfoActivity.class, startedActivity(contacts));
		waitUntil(() -> b.findViewById(R.id.editlayout).getVisibility() == View.VISIBLE);
		click(b, R.id.submitE, "请输入学生生日");
		b.findViewById(R.id.birthdayE).performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's month is zero-based like Calendar's: 8 is September, which is stored as
		// 2016-09-20.
		dp.updateDateTime(2016, 8, 20, 0, 0);
		ok(dp);
		click(b, R.id.submitE, "学生家长保存成功");
		assertEquals("2016-09-20", server.find("students", "s3").getString("birthday"));

		// taught class: read-only card; message the parent as a new message
		l.getChildAt(3).performClick();
		// Row 3 is a student in a class this teacher only teaches, so the card is read-only.
		TchContactInfoActivity v = launch(TchContactInfoActivity.class, startedActivity(contacts));
		waitUntil(() -> v.findViewById(R.id.viewlayout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, v.findViewById(R.id.editlayout).getVisibility());
		assertEquals("陈小红 女 一年级2班", text(v, R.id.nameV) + " " + text(v, R.id.genderV) + " " + text(v, R.id.classNameV));
		v.findViewById(R.id.contactV).performClick();
		TchMsgSendActivity c = launch(TchMsgSendActivity.class, startedActivity(v));
		JSONObject m = send(c, "请签字");
		// Contacting from the card starts a new message: the default type 1 with its label,
		// addressed to student s2.
		assertEquals("1 作业：请签字 s2", m.getInt("msgtype") + " " + m.getString("content") + " " + to(m, 0).getString("id"));

		// delete after the confirm
		l.getChildAt(5).performClick();
		TchContactInfoActivity d = launch(TchContactInfoActivity.class, startedActivity(contacts));
		waitUntil(() -> d.findViewById(R.id.editlayout).getVisibility() == View.VISIBLE);
		d.findViewById(R.id.deleteE).performClick();
		confirm();
		toast("学生家长删除成功");
		result(home, "contact", d);
		// Deleting removes the student and its row (seven to six) and unlinks the student from its
		// parent's list.
		assertEquals(6, l.getChildCount());
		assertNull(server.find("students", "s4"));
		assertEquals("[\"s5\"]", server.find("parents", "p3").getJSONArray("students").toString());

		// gone meanwhile: the card says so and the row goes
		server.db.getJSONArray("students").remove(2); // s3
		// Index 2 of the students array (s3) was removed directly on the server, without the list
		// knowing.
		l.getChildAt(4).performClick();
		TchContactInfoActivity g = launch(TchContactInfoActivity.class, startedActivity(contacts));
		// Opening a contact that the server no longer has shows a toast and returns a result that
		// drops the row.
		toast("学生家长信息不存在");
		result(home, "contact", g);
		assertEquals(5, l.getChildCount());
	}

	@Test
	public void attendance() throws Exception {
		Activity a = tab(home("13900000001"), "check");
		// With no records for today, the list holds a single text row instead of record rows.
		ViewGroup l = rows(a, R.id.checkInfoLayout, 1);
		assertEquals("无考勤记录", ((TextView) l.getChildAt(0)).getText().toString()); // today
		assertEquals("学生人数：3人", text(a, R.id.totalCount));
		a.findViewById(R.id.banjick).performClick();
		// The class picker offers only the one class this teacher heads.
		assertEquals(1, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listbox_listview)).getCount());

		Calendar c = Calendar.getInstance(), d = Calendar.getInstance(); // the seed's day 2: 迟到
		d.add(Calendar.DAY_OF_YEAR, -2);
		a.findViewById(R.id.dateck).performClick();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		WheelView y = (WheelView) dlg.findViewById(R.id.year);
		// The year wheel's index is not the year, so it is moved by the year difference from its
		// current position. The month and day wheels are zero-based: for a date two days before 1
		// January, the year moves back one, the month index is 11 and the day index is 30 − 1 =
		// 29.
		y.setCurrentItem(y.getCurrentItem() + d.get(Calendar.YEAR) - c.get(Calendar.YEAR));
		((WheelView) dlg.findViewById(R.id.month)).setCurrentItem(d.get(Calendar.MONTH));
		((WheelView) dlg.findViewById(R.id.day)).setCurrentItem(d.get(Calendar.DAY_OF_MONTH) - 1);
		ok(dlg);
		a.findViewById(R.id.search).performClick();
		// The search returns two records. Only the late one counts as an exception and shows red;
		// leaving school shows blue.
		waitUntil(() -> l.getChildCount() == 2);
		assertEquals("考勤异常：1人", text(a, R.id.warnCount));
		assertEquals("陈小明 08:12 迟到", text(l.getChildAt(0), R.id.name) + " " + text(l.getChildAt(0), R.id.time) + " " + text(l.getChildAt(0), R.id.warn));
		assertEquals(Color.RED, ((TextView) l.getChildAt(0).findViewById(R.id.warn)).getCurrentTextColor());
		assertEquals("离校", text(l.getChildAt(1), R.id.warn));
		assertEquals(Color.BLUE, ((TextView) l.getChildAt(1).findViewById(R.id.warn)).getCurrentTextColor());

		a = tab(home("13900000002"), "check"); // heads no class
		// A teacher who heads no class gets the same refusal toast from the search and from the
		// class picker.
		click(a, R.id.search, "您不是班主任");
		click(a, R.id.banjick, "您不是班主任");
	}

	@Test
	public void myInfo() throws Exception {
		TchMainActivity home = home("13900000001");
		Activity a = tab(home, "my");
		ViewGroup l = (ViewGroup) a.findViewById(R.id.myInfoLayout);
		StringBuilder s = new StringBuilder();
		// Joins each info row's title and value and ends each with |, so the whole layout is
		// compared as one string, one row pair per class taught.
		for (int i = 0; i < l.getChildCount(); i++)
			s.append(text(l.getChildAt(i), R.id.title)).append(text(l.getChildAt(i), R.id.value)).append("|");
		assertEquals("所属学校：阳光实验小学|我的称呼：王老师|任课班级：一年级1班|教师权限：班主任（有添加新学生权限）|任课班级：一年级2班|教师权限：任课老师|", s.toString());

		// Local checks run first, in order: old password, new password, confirmation, then match.
		// A wrong old password is caught only after the request.
		click(a, R.id.submit, "请输入旧密码");
		type(a, R.id.oldpasswd, "111111");
		click(a, R.id.submit, "请输入新密码");
		type(a, R.id.newpasswd, "654321");
		click(a, R.id.submit, "请确认新密码");
		type(a, R.id.newpasswdrepeat, "654320");
		click(a, R.id.submit, "新密码和确认新密码不一致");
		type(a, R.id.newpasswdrepeat, "654321");
		click(a, R.id.submit, "旧密码错误");
		type(a, R.id.oldpasswd, "123456");
		// The token is kept from before the change, because a successful change replaces the
		// session token.
		String token = ((ABDApplication) a.getApplication()).getJsonTokenMap().get("token");
		click(a, R.id.submit, "密码修改成功");
		assertEquals("", text(a, R.id.oldpasswd));
		assertEquals("c3a5d5e3db1f84500ea96e43e1d80fe1", server.find("teachers", "t1").getString("password")); // MD5 of 654321
		assertFalse(token.equals(((ABDApplication) a.getApplication()).getJsonTokenMap().get("token")));

		// Switching user opens the teacher login (isteacher 1), resets the push alias and finishes
		// the home; the new password then logs in.
		a.findViewById(R.id.changeuser).performClick();
		Intent i = startedActivity(a);
		assertEquals(CommonLoginActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("isteacher", 0));
		assertEquals("logout", JPushInterface.alias);
		assertTrue(home.isFinishing());
		assertEquals(TchMainActivity.class.getName(), login(1, "13900000001", "654321").getComponent().getClassName());
	}
}
