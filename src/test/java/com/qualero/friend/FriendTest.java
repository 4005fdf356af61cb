/*
 * Walks the companion list end to end from the home screen: opening it from the main tab tile,
 * then search, add, rename and remove, each checked in the UI and in the server's data. Forms are
 * started for result by the list and their result is handed back through submitForm, which is what
 * makes the list reload. Each step waits for the list text to change because the list fills
 * asynchronously.
 */
package com.qualero.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qualero.AppTestBase;
import com.qualero.R;
import com.qualero.main.MaipuMainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 同伴管理 from the home tile, against the stand-in. */
public class FriendTest extends AppTestBase {

	/** row i of the list as the adapter draws it */
	static View row(FriendActivity a, int i) {
		// A fresh row view is built by the adapter with no recycled view, so the check does not
		// depend on the ListView having laid out its children.
		ListView l = (ListView) a.findViewById(R.id.friendlist);
		return l.getAdapter().getView(i, null, l);
	}

	static String names(FriendActivity a) {
		ListView l = (ListView) a.findViewById(R.id.friendlist);
		StringBuilder sb = new StringBuilder();
		// Yields e.g. "小刚 86002001;丽丽 86002002;" for two rows; an empty string means the list has
		// not loaded yet.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			sb.append(((TextView) row(a, i).findViewById(R.id.friendName)).getText()).append(' ')
					.append(((TextView) row(a, i).findViewById(R.id.friendTerminalId)).getText()).append(';');
		return sb.toString();
	}

	/** submits a form the list started, checks its success and hands its result back to the list */
	static void submitForm(FriendActivity list, Activity form, String okToast) {
		form.findViewById(R.id.submit).performClick();
		toast(okToast);
		assertEquals(FriendActivity.RESULT_CODE_REFRESH_FRIEND, shadowOf(form).getResultCode());
		assertTrue(form.isFinishing());
		// Clearing toasts here keeps the next step's toast check from matching this one.
		ShadowToast.reset();
		// Delivers the form's result to the list the way the system would; the list refreshes on
		// this result code.
		shadowOf(list).receiveResult(form.getIntent(), FriendActivity.RESULT_CODE_REFRESH_FRIEND, null);
	}

	@Test
	public void companions() throws Exception {
		MaipuMainActivity home = launch(MaipuMainActivity.class, login(0, "13800000001", "123456"));
		// The "main" tab activity is reachable here only because EmbeddedTabs starts tab
		// activities inside the group.
		Activity menu = home.getLocalActivityManager().getActivity("main");
		menu.findViewById(R.id.yclt).performClick();
		FriendActivity a = launch(FriendActivity.class, startedActivity(menu));
		waitUntil(() -> names(a).length() > 0);
		assertEquals("小刚 86002001;丽丽 86002002;", names(a));

		// search nearby: recorded for the terminal
		a.findViewById(R.id.friendsearch).performClick();
		toast("指令发送成功，正在查询，预计会在5分钟之后发送搜索结果到监护人手机");
		// Search sends its command to the child terminal, so the proof is the first command queued
		// for terminal m3.
		JSONArray cmds = server.find("terminals", "m3").getJSONArray("commands");
		assertEquals("syncfriend", cmds.getJSONObject(0).getString("act"));

		// add
		a.findViewById(R.id.friendadd).performClick();
		FriendAddActivity add = launch(FriendAddActivity.class, shadowOf(a).getNextStartedActivityForResult().intent);
		// The empty form is submitted twice to see each required field rejected in order, name
		// before terminal id.
		add.findViewById(R.id.submit).performClick();
		toast("请输入同伴昵称");
		((EditText) add.findViewById(R.id.friendName)).setText("阿杰");
		add.findViewById(R.id.submit).performClick();
		toast("请输入同伴手机ID");
		((EditText) add.findViewById(R.id.friendTerminalId)).setText("86002003");
		submitForm(a, add, "同伴添加成功");
		// The new companion is appended after the two existing ones.
		waitUntil(() -> names(a).endsWith("阿杰 86002003;"));

		// rename
		row(a, 0).findViewById(R.id.editImg).performClick();
		FriendEditActivity edit = launch(FriendEditActivity.class, shadowOf(a).getNextStartedActivityForResult().intent);
		// The edit form is prefilled from row 0, with the terminal id shown but only the nickname
		// editable.
		assertEquals("86002001", ((TextView) edit.findViewById(R.id.friendTerminalId)).getText().toString());
		EditText name = (EditText) edit.findViewById(R.id.friendName);
		assertEquals("小刚", name.getText().toString());
		// A nickname of only a space is rejected like an empty one.
		name.setText(" ");
		edit.findViewById(R.id.submit).performClick();
		toast("请输入同伴昵称");
		name.setText("小刚刚");
		submitForm(a, edit, "同伴编辑成功");
		waitUntil(() -> names(a).startsWith("小刚刚 86002001;"));

		// remove after the confirm dialog
		row(a, 1).findViewById(R.id.deleteImg).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定移除同伴丽丽吗？", shadowOf(dlg).getMessage().toString());
		// Removal happens only after the dialog's positive button; the message names the companion
		// from row 1.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		toast("同伴移除成功");
		waitUntil(() -> names(a).equals("小刚刚 86002001;阿杰 86002003;"));
		// The companion must also be gone from the server's friends.
		assertEquals(null, server.find("friends", "f2"));
	}
}
