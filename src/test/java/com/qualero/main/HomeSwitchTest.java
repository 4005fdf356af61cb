/*
 * Tests that change the parent's selected child or terminal, and that refresh the home after a new
 * terminal is bound, checking both the UI and the server's parent record. pick drives the chooser
 * dialog and replaces the home activity the way a CLEAR_TOP restart would. Because of that
 * replacement, the static references kept on ABDApplication must point at the new home and menu
 * afterwards. The helpers home, menu and shown are reused from HomeTest.
 */
package com.qualero.main;

import static com.qualero.main.HomeTest.home;
import static com.qualero.main.HomeTest.menu;
import static com.qualero.main.HomeTest.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.qualero.ABDApplication;
import com.qualero.AppTestBase;
import com.qualero.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Switching child / terminal and refreshing the home after binding changes (they change server state). */
public class HomeSwitchTest extends AppTestBase {

	/** picks row i of the open child / terminal chooser, waits for the restarted home and brings it up as CLEAR_TOP would */
	static ActivityController<MaipuMainActivity> pick(ActivityController<MaipuMainActivity> home, Activity from, int i) {
		// The chooser is the latest Dialog, and its ListView has no child views until
		// populateItems builds them from the adapter.
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listbox_listview);
		shadowOf(l).populateItems();
		// Row indexes count the header rows, so in the summary box's chooser index 2 is the second
		// child and index 4 the terminal.
		l.performItemClick(l.getChildAt(i), i, i);
		Intent in = startedActivity(from);
		assertEquals(MaipuMainActivity.class.getName(), in.getComponent().getClassName());
		// The restart intent must carry CLEAR_TOP; Robolectric does not apply the flag, so the
		// replacement is built here and the old controller destroyed.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, in.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ActivityController<MaipuMainActivity> next = Robolectric.buildActivity(MaipuMainActivity.class, in).setup();
		// The old home is destroyed only after the new one has been created and resumed.
		home.destroy();
		return next;
	}

	static Activity my(MaipuMainActivity home) {
		return tab(home, "my");
	}

	@Test
	public void switchChildOrTerminal() throws Exception {
		// the summary box's selector: rows are 孩子 header, 陈小明, 陈小红, 设备 header, 86001003
		ActivityController<MaipuMainActivity> home = Robolectric.buildActivity(MaipuMainActivity.class, login(0, "13800000001", "123456")).setup();
		MenuActivity menu = menu(home.get());
		menu.findViewById(R.id.childinfoview).performClick();
		// The select control inside the summary box opens the chooser list.
		ShadowDialog.getLatestDialog().findViewById(R.id.childselect).performClick();
		home = pick(home, menu, 2);
		// After the restart, ABDApplication's static references must name the new home and its
		// menu, not the destroyed ones.
		assertEquals(home.get(), ABDApplication.maipuMainActivity);
		assertEquals(menu(home.get()), ABDApplication.menuActivity);
		JSONObject p1 = server.find("parents", "p1");
		// Parent p1 keeps the chosen student and terminal in stidck and ptidck, and picking the
		// second child changes both.
		assertEquals("s2 m2", p1.getString("stidck") + " " + p1.getString("ptidck"));
		assertEquals("s2", ((ABDApplication) home.get().getApplication()).getStudentId());
		assertEquals("学生：陈小红", shown(menu(home.get()), R.id.bbnctxt));
		// 我的 → 切换孩子: the terminal
		my(home.get()).findViewById(R.id.qhhz).performClick();
		// Choosing the terminal row keeps student s2 and changes only the terminal.
		home = pick(home, home.get(), 4);
		assertEquals("s2 m3", p1.getString("stidck") + " " + p1.getString("ptidck"));
		assertEquals(home.get(), ABDApplication.maipuMainActivity);
		// no children and no terminals
		server.find("parents", "p3").put("students", new JSONArray()).put("stidck", "");
		MaipuMainActivity empty = home("13800000003");
		assertEquals("学生：空", shown(menu(empty), R.id.bbnctxt));
		my(empty).findViewById(R.id.qhhz).performClick();
		// Both entry points, the 我的 item and the summary box, must refuse with the same toast.
		toast("没有可选孩子或设备，请联系老师添加孩子或进入设备管理添加设备");
		menu(empty).findViewById(R.id.childinfoview).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.childselect).performClick();
		toast("没有可选孩子或设备，请联系老师添加孩子或进入设备管理添加设备");
	}

	@Test
	public void bindingsRefreshHome() throws Exception {
		// The second parent starts without a terminal, so binding one adds the first.
		MaipuMainActivity home = home("13800000002");
		Activity my = my(home);
		my.findViewById(R.id.glhz).performClick();
		Intent in = startedActivity(my);
		TerminalBindActivity bind = launch(TerminalBindActivity.class, in);
		((EditText) bind.findViewById(R.id.terminalLoginName)).setText("86001004");
		((EditText) bind.findViewById(R.id.terminalLoginPasswd)).setText("123456");
		bind.findViewById(R.id.tsave).performClick();
		toast("儿童机添加成功");
		// Results are not delivered automatically: the bind screen is finished and its result code
		// is handed to the 我的 tab, which then restarts the home.
		bind.finish();
		shadowOf(my).receiveResult(in, shadowOf(bind).getResultCode(), null);
		Intent again = startedActivity(home);
		assertEquals(MaipuMainActivity.class.getName(), again.getComponent().getClassName());
		// The restart carries the refreshed menu data as a JSON string extra, and its first
		// terminal must be the one just bound.
		JSONObject menuinfo = new JSONObject(again.getStringExtra("menuinfo"));
		assertEquals("86001004", menuinfo.getJSONArray("pts").getJSONObject(0).getString("ptterminalid"));
		// the restarted home offers the new terminal
		MaipuMainActivity next = launch(MaipuMainActivity.class, again);
		my(next).findViewById(R.id.qhhz).performClick();
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listbox_listview);
		// The adapter count includes the chooser's header rows as well as the entries.
		assertEquals(4, l.getAdapter().getCount());
	}
}
