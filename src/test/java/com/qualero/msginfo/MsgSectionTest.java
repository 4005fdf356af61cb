/*
 * Opens the leave and homework sections from the home menu's tiles and checks their sent and
 * received lists, detail screens, replies and deletes, then how the tile badges follow pushes and
 * reading. It reuses MsgInfoTest's static helpers, so rows, sends, choosers and result hand-offs
 * behave the same here. Screens a section's tab group would start are launched by hand from the
 * captured Intent, and result passes their outcome back to the section or the menu.
 */
package com.qualero.msginfo;

import static com.qualero.msginfo.MsgInfoTest.T;
import static com.qualero.msginfo.MsgInfoTest.add;
import static com.qualero.msginfo.MsgInfoTest.choose;
import static com.qualero.msginfo.MsgInfoTest.longDelete;
import static com.qualero.msginfo.MsgInfoTest.result;
import static com.qualero.msginfo.MsgInfoTest.row;
import static com.qualero.msginfo.MsgInfoTest.send;
import static com.qualero.msginfo.MsgInfoTest.to;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qualero.AppTestBase;
import com.qualero.R;
import com.qualero.main.MaipuMainActivity;
import com.qualero.msginfoqingjia.MsgInfoQingjiaTabActivity;
import com.qualero.msginfoqingjia.MsgQingjiaReceiveInfoDetailActivity;
import com.qualero.msginfoqingjia.MsgQingjiaSendInfoDetailActivity;
import com.qualero.msginfozuoye.MsgInfoZuoyeTabActivity;
import com.qualero.msginfozuoye.MsgZuoyeReceiveInfoDetailActivity;
import com.qualero.msgsendqingjia.MsgQingjiaSendActivity;
import com.qualero.msgsendzuoye.MsgZuoyeSendActivity;
import com.qualero.widget.XListView;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The 请假 and 作业 sections from their home tiles against the stand-in; tests share the server, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MsgSectionTest extends AppTestBase {

	/** the home's first tab (MenuActivity) of parent p1 */
	static Activity menu() {
		// The menu with the tiles runs as local activity "main" inside the main tab screen.
		return launch(MaipuMainActivity.class, login(0, "13800000001", "123456")).getLocalActivityManager().getActivity("main");
	}

	@Test
	public void step1Leave() throws Exception {
		// The leave section's sent list starts with one seeded request, message 3.
		MsgInfoQingjiaTabActivity q = open(menu(), R.id.qjgl, MsgInfoQingjiaTabActivity.class);
		Activity sent = q.getLocalActivityManager().getActivity("send");
		waitUntil(() -> count(sent) == 1);
		assertEquals("请假：陈小明发烧，明天请假一天", text(row(sent, 0), R.id.msg));
		row(sent, 0).performClick();
		Intent i = startedActivity(q);
		MsgQingjiaSendInfoDetailActivity d = launch(MsgQingjiaSendInfoDetailActivity.class, i);
		// The detail loads each recipient's read status in the background.
		waitUntil(() -> ((TextView) d.findViewById(R.id.sendto)).getText().toString().contains("王老师 已读"));
		d.findViewById(R.id.delete).performClick();
		confirm();
		toast("信息删除成功");
		result(q, d);
		assertEquals(0, count(sent));
		// Deleting on the sender side sets senderDeleted, and the forwarded result empties the
		// list.
		assertTrue(server.find("messages", "3").getBoolean("senderDeleted"));

		// a new request from the header button
		q.findViewById(R.id.headexist).performClick();
		MsgQingjiaSendActivity c = launch(MsgQingjiaSendActivity.class, startedActivity(q));
		c.findViewById(R.id.submit).performClick();
		toast("请输入发送内容");
		((EditText) c.findViewById(R.id.msgcontent)).setText("明天请假半天");
		c.findViewById(R.id.submit).performClick();
		toast("请选择收信人");
		// Chooser row 0 is t1, the recipient checked below.
		choose(c, 0);
		JSONObject m = send(c, "明天请假半天");
		// A leave request is msgtype 2, its content prefixed with the leave label.
		assertEquals(2, m.getInt("msgtype"));
		assertEquals("请假：明天请假半天", m.getString("content"));
		assertEquals(0, to(m.getString("id"), "t1").getInt("read"));
		((XListView.IXListViewListener) sent).onRefresh(); // pull down
		waitUntil(() -> count(sent) == 1);

		// 老师回复: the teacher's answer; reply to it
		Activity rec = tab(q, "receive");
		waitUntil(() -> count(rec) == 1);
		assertEquals("回复请假：好的，注意休息", text(row(rec, 0), R.id.msg));
		row(rec, 0).performClick();
		MsgQingjiaReceiveInfoDetailActivity rd = launch(MsgQingjiaReceiveInfoDetailActivity.class, startedActivity(q));
		// The reply composer comes preset with the sender as its only recipient, and that chip
		// cannot be removed.
		rd.findViewById(R.id.headbutton2_1).performClick();
		MsgQingjiaSendActivity r = launch(MsgQingjiaSendActivity.class, startedActivity(rd));
		ViewGroup chips = (ViewGroup) r.findViewById(R.id.msgto);
		chips.getChildAt(0).performClick();
		toast("至少保留一个收信人");
		assertEquals("王老师", ((TextView) chips.getChildAt(0)).getText().toString());
		m = send(r, "谢谢老师");
		// Replies get their own type, 1002 here and 2001 for homework, and a reply label in front
		// of the text.
		assertEquals(1002, m.getInt("msgtype"));
		assertEquals("回复请假：谢谢老师", m.getString("content"));
		assertEquals("t1", m.getJSONArray("to").getJSONObject(0).getString("id"));
	}

	@Test
	public void step2Homework() throws Exception {
		MsgInfoZuoyeTabActivity z = open(menu(), R.id.zytz, MsgInfoZuoyeTabActivity.class);
		Activity rec = z.getLocalActivityManager().getActivity("receive");
		waitUntil(() -> count(rec) == 1);
		assertEquals("作业：语文第三课生字抄写两遍", text(row(rec, 0), R.id.msg));
		row(rec, 0).performClick();
		MsgZuoyeReceiveInfoDetailActivity d = launch(MsgZuoyeReceiveInfoDetailActivity.class, startedActivity(z));
		d.findViewById(R.id.headbutton2_1).performClick();
		MsgZuoyeSendActivity r = launch(MsgZuoyeSendActivity.class, startedActivity(d));
		JSONObject m = send(r, "已经完成");
		assertEquals(2001, m.getInt("msgtype"));
		assertEquals("回复作业：已经完成", m.getString("content"));
		assertEquals("t1", m.getJSONArray("to").getJSONObject(0).getString("id"));

		// Long-press flags s1's recipient entry of seeded message 1.
		longDelete(rec, 0);
		waitUntil(() -> count(rec) == 0);
		assertTrue(to("1", "s1").getBoolean("deleted"));
	}

	@Test
	public void step3TileBadges() throws Exception {
		Activity menu = menu();
		assertEquals(R.drawable.mp_m4_o, tile(menu, R.id.qjgl));
		add("60", T + 70000000, 1002, "t1", "王老师", "回复请假：已批准", "s1");
		add("61", T + 71000000, 1, "t1", "王老师", "作业：预习第四课", "s1");
		// Each push carries its message's time and type, so 1002 marks the leave tile and 1 the
		// homework tile.
		push("S1," + (T + 70000000) + ",s1,x,1002");
		push("S1," + (T + 71000000) + ",s1,x,1");
		assertEquals(R.drawable.mp_m4_u_o, tile(menu, R.id.qjgl));
		assertEquals(R.drawable.mp_m2_u_o, tile(menu, R.id.zytz));

		MsgInfoQingjiaTabActivity q = open(menu, R.id.qjgl, MsgInfoQingjiaTabActivity.class);
		Activity rec = tab(q, "receive");
		waitUntil(() -> count(rec) > 0);
		// Leaving finishes the section, and the forwarded result makes the menu redraw the leave
		// tile as read.
		q.findViewById(R.id.headback).performClick();
		assertTrue(q.isFinishing());
		result(menu, q);
		assertEquals(R.drawable.mp_m4_o, tile(menu, R.id.qjgl));

		MsgInfoZuoyeTabActivity z = open(menu, R.id.zytz, MsgInfoZuoyeTabActivity.class);
		Activity zr = z.getLocalActivityManager().getActivity("receive");
		waitUntil(() -> count(zr) > 0);
		// The back key clears the homework tile the same way the header back button cleared the
		// leave tile.
		z.onBackPressed();
		result(menu, z);
		assertEquals(R.drawable.mp_m2_o, tile(menu, R.id.zytz));
	}
}
