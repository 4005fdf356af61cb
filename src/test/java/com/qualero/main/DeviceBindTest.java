/*
 * Tests the child management page under 我的 for two parents, covering the terminal,
 * student-terminal and student-card areas, each a ViewGroup of rows. The tests change the shared
 * server and rely on running in name order: step2 gives parent p3 terminal 86001004, step4 assigns
 * it, and step3 and step5 edit p1's data after step1 has read it. Helpers read rows by index
 * within an area, so indexes below refer to the page as each step leaves it.
 */
package com.qualero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualero.AppTestBase;
import com.qualero.R;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowDialog;

/** 我的 → 管理孩子 (TerminalBindActivity) against the stand-in. Tests share the server, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceBindTest extends AppTestBase {

	/** logs in, opens 我的 → 管理孩子 and waits for the page */
	static TerminalBindActivity open(String code) {
		// Every test starts from a fresh login and navigation, so state carries between tests only
		// through the server.
		MaipuMainActivity home = launch(MaipuMainActivity.class, login(0, code, "123456"));
		home.getTabHost().setCurrentTabByTag("my");
		Activity my = home.getLocalActivityManager().getActivity("my");
		my.findViewById(R.id.glhz).performClick();
		TerminalBindActivity a = launch(TerminalBindActivity.class, startedActivity(my));
		// The student area fills asynchronously; one row there means the page has loaded.
		waitUntil(() -> rows(a, R.id.bstLayout) > 0);
		return a;
	}

	static int rows(Activity a, int layout) {
		return ((ViewGroup) a.findViewById(layout)).getChildCount();
	}

	/** texts of row i of the given area */
	static String row(Activity a, int layout, int i) {
		View r = ((ViewGroup) a.findViewById(layout)).getChildAt(i);
		String s = ((TextView) r.findViewById(R.id.txt1)).getText().toString();
		TextView t2 = (TextView) r.findViewById(R.id.txt2);
		// Rows without a second text, such as a terminal row, yield just the first text, e.g.
		// "86001003".
		return t2 == null ? s : s + " " + t2.getText();
	}

	static View in(Activity a, int layout, int i, int id) {
		return ((ViewGroup) a.findViewById(layout)).getChildAt(i).findViewById(id);
	}

	@Test
	public void step1Bindings() {
		TerminalBindActivity a = open("13800000001");
		assertEquals("管理孩子", ((TextView) a.findViewById(R.id.headtitle)).getText().toString());
		// p1 has three terminals and two students; student 1 has card C0001 while student 2 has
		// none, so its card row shows an input field.
		assertEquals(3, rows(a, R.id.btLayout));
		assertEquals("86001003", row(a, R.id.btLayout, 2));
		assertEquals("陈小明 86001001", row(a, R.id.bstLayout, 0));
		assertEquals("陈小红 86001002", row(a, R.id.bstLayout, 1));
		assertEquals("陈小明 C0001", row(a, R.id.bsrLayout, 0));
		assertTrue(in(a, R.id.bsrLayout, 1, R.id.rfidId) instanceof EditText);
	}

	@Test
	public void step2AddTerminal() throws Exception {
		TerminalBindActivity a = open("13800000003");
		// Parent p3 starts with no terminals.
		assertEquals(0, rows(a, R.id.btLayout));
		a.findViewById(R.id.tAdd).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.tAddLayout).getVisibility());
		// Login name is checked before password, then both are verified by the server.
		EditText name = (EditText) a.findViewById(R.id.terminalLoginName), pw = (EditText) a.findViewById(R.id.terminalLoginPasswd);
		a.findViewById(R.id.tsave).performClick();
		toast("请输入儿童机登录账号");
		// The padded login name is stored trimmed, as the row text below shows.
		name.setText(" 86001004 ");
		a.findViewById(R.id.tsave).performClick();
		toast("请输入儿童机密码");
		pw.setText("654321");
		a.findViewById(R.id.tsave).performClick();
		toast("儿童机账号或密码错误");
		pw.setText("123456");
		a.findViewById(R.id.tsave).performClick();
		toast("儿童机添加成功");
		assertEquals("86001004", row(a, R.id.btLayout, 0));
		assertEquals(View.GONE, a.findViewById(R.id.tAddLayout).getVisibility());
		// Adding a terminal sets a result code for the 我的 tab to act on.
		assertEquals(PersonalCenterActivity.RESULT_CODE_VERIFY_LOGIN, shadowOf(a).getResultCode());
		assertEquals("m4", server.find("parents", "p3").getJSONArray("terminals").getString(0));
	}

	@Test
	public void step3RemoveTerminal() throws Exception {
		TerminalBindActivity a = open("13800000001");
		// Unbinding the third terminal leaves only the first two on the server.
		in(a, R.id.btLayout, 2, R.id.unbind).performClick();
		toast("儿童机删除成功");
		assertEquals(2, rows(a, R.id.btLayout));
		assertEquals("[\"m1\",\"m2\"]", server.find("parents", "p1").getJSONArray("terminals").toString());
	}

	@Test
	public void step4AssignTerminal() throws Exception {
		TerminalBindActivity a = open("13800000003"); // step2AddTerminal gave this parent 86001004, still free
		in(a, R.id.bstLayout, 1, R.id.bind).performClick();
		// Binding before choosing a terminal is refused.
		toast("请选择要使用的儿童机");
		in(a, R.id.bstLayout, 0, R.id.terminalChoose).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listbox_listview);
		// Picks the first, and here only, free terminal from the chooser dialog's list.
		list.performItemClick(null, 0, 0);
		in(a, R.id.bstLayout, 0, R.id.bind).performClick();
		toast("孩子儿童机关系绑定成功");
		assertEquals("m4", server.find("students", "s4").getString("terminal"));
		// Once bound, the row shows the student's name and terminal instead of the chooser.
		assertEquals("赵磊 86001004", row(a, R.id.bstLayout, 0));
		in(a, R.id.bstLayout, 1, R.id.terminalChoose).performClick();
		// With its one terminal assigned, p3 has none left for the second student.
		toast("没有可以使用的儿童机，请先添加您孩子使用的儿童机");
	}

	@Test
	public void step5DetachTerminalAndCards() throws Exception {
		TerminalBindActivity a = open("13800000001");
		in(a, R.id.bstLayout, 0, R.id.unbind).performClick();
		toast("孩子儿童机关系解除成功");
		// Unbinding clears the student's terminal on the server and brings the chooser back to the
		// row.
		assertEquals("", server.find("students", "s1").getString("terminal"));
		assertTrue(in(a, R.id.bstLayout, 0, R.id.terminalChoose) != null);

		in(a, R.id.bsrLayout, 1, R.id.bind).performClick();
		toast("请输入要绑定的考勤卡号");
		((EditText) in(a, R.id.bsrLayout, 1, R.id.rfidId)).setText("C0001");
		in(a, R.id.bsrLayout, 1, R.id.bind).performClick();
		// C0001 is already held by student 1, so it is refused.
		toast("该考勤卡已被绑定");
		((EditText) in(a, R.id.bsrLayout, 1, R.id.rfidId)).setText(" C0009 ");
		// Surrounding spaces are stripped before saving, as the row text and server record below
		// show.
		in(a, R.id.bsrLayout, 1, R.id.bind).performClick();
		toast("孩子考勤卡关系绑定成功");
		assertEquals("陈小红 C0009", row(a, R.id.bsrLayout, 1));
		assertEquals("C0009", server.find("students", "s2").getString("card"));

		in(a, R.id.bsrLayout, 0, R.id.unbind).performClick();
		toast("孩子考勤卡关系解除成功");
		assertEquals("", server.find("students", "s1").getString("card"));
		// Removing a card puts the input field back in that row.
		assertTrue(in(a, R.id.bsrLayout, 0, R.id.rfidId) instanceof EditText);
	}
}
