/*
 * Exercises every account path the way a user reaches it: splash routing, role choice, login for
 * each role, remembered-token start, update offer, registration, password reset and change,
 * switching account and exit. The tests share one server whose db they read to check results and
 * sometimes edit, restoring it in finally blocks so other tests see the original data. Screens
 * started for result get their results delivered by hand, which is how login screens are shown to
 * close after registration or reset. Local state is checked through ABDApplication and the UserDB
 * record that holds the saved login.
 */
package com.qualero.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.qualero.ABDApplication;
import com.qualero.AppTestBase;
import com.qualero.GKInitActivity;
import com.qualero.R;
import com.qualero.db.User;
import com.qualero.db.UserDB;
import com.qualero.main.AboutUsActivity;
import com.qualero.main.MaipuMainActivity;
import com.qualero.main.PersonalCenterActivity;
import com.qualero.stub.AccountServices;
import com.qualero.stub.StubServer;
import com.qualero.teacher.TchAdminMainActivity;
import com.qualero.teacher.TchMainActivity;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, login, register, password reset and change, switch account and exit, from the screens the app starts them on, against the stand-in server. */
public class AccountTest extends AppTestBase {

	private static ABDApplication app() {
		// The test application is assumed to be the app's own application class; the cast fails
		// otherwise.
		return (ABDApplication) RuntimeEnvironment.getApplication();
	}

	private static Intent splash() {
		// Where the splash routes depends on the saved login and the server's version answer, so
		// callers call this again after changing either.
		return startedActivity(launch(GKInitActivity.class, new Intent()));
	}

	private static CommonLoginActivity loginScreen(Intent i) {
		return launch(CommonLoginActivity.class, i);
	}

	/**
	 * Linear scan of the server's parent records; returns the live record, so it reflects
	 * server-side changes, or null if no parent has that login name.
	 */
	private static JSONObject parent(String loginName) throws Exception {
		for (int i = 0; i < server.db.getJSONArray("parents").length(); i++)
			if (loginName.equals(server.db.getJSONArray("parents").getJSONObject(i).getString("loginName")))
				return server.db.getJSONArray("parents").getJSONObject(i);
		return null;
	}

	/** the shown captcha dialog (ValidateImgDialog) and the code the server drew for it */
	private static View captchaDialog() {
		// Every window root is searched because the dialog lives in its own window; null after
		// submit proves it was dismissed.
		View found = null;
		for (String n : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View v = WindowManagerGlobal.getInstance().getRootView(n);
			if (v != null && v.findViewById(R.id.titlePic) != null)
				found = v;
		}
		return found;
	}

	private static String captcha() {
		// The server records the code it drew; callers clear it first so this only returns a code
		// drawn after that point.
		waitUntil(() -> server.db.optString("captcha").length() > 0);
		return server.db.optString("captcha");
	}

	/** opens the captcha from the button, refuses an empty and a wrong image code, sends the right one */
	private static void sendSmsCode(Activity a, int button) throws Exception {
		// Cleared before the click so the captcha() below waits for the code drawn for this
		// dialog.
		server.db.put("captcha", "");
		a.findViewById(button).performClick();
		View d = captchaDialog();
		click(d, R.id.submit, "请输入图片内容");
		captcha();
		// Cleared again after reading, so the final captcha() returns the code drawn after the
		// wrong attempt rather than the first one.
		server.db.put("captcha", "");
		type(d, R.id.code, "x");
		click(d, R.id.submit, "图片验证码错误");
		type(d, R.id.code, captcha());
		click(d, R.id.submit, "成功发送验证码");
		assertNull(captchaDialog());
	}

	/** the parent's home with the 我的 tab open */
	private static PersonalCenterActivity myTab(Intent home) {
		MaipuMainActivity m = launch(MaipuMainActivity.class, home);
		// Selecting the tab is what makes EmbeddedTabs start the 我的 activity, so it must precede
		// getActivity("my").
		m.getTabHost().setCurrentTabByTag("my");
		return (PersonalCenterActivity) m.getLocalActivityManager().getActivity("my");
	}

	@Test
	public void freshInstallShowsRoleChoiceThenLoginScreens() {
		GKInitActivity init = launch(GKInitActivity.class, new Intent());
		assertEquals("测试版1.0", text(init, R.id.version));
		Intent choose = startedActivity(init);
		assertEquals(LoginChooseActivity.class.getName(), choose.getComponent().getClassName());
		// t is 0 for the parent button and 1 for the teacher button, and must come back as the
		// isteacher extra.
		for (int t = 0; t < 2; t++) {
			// Relaunched each pass because choosing a role finishes the chooser.
			LoginChooseActivity c = launch(LoginChooseActivity.class, choose);
			c.findViewById(t == 0 ? R.id.userP : R.id.userT).performClick();
			Intent li = startedActivity(c);
			assertTrue(c.isFinishing());
			assertEquals(t, li.getIntExtra("isteacher", -1));
			CommonLoginActivity l = loginScreen(li);
			assertEquals(t == 0 ? "家长登录" : "教师登录", text(l, R.id.headtitle));
			// Register and forgotten password are offered only to parents; for teachers they keep
			// their space but are hidden.
			int shown = t == 0 ? View.VISIBLE : View.INVISIBLE;
			assertEquals(shown, l.findViewById(R.id.register).getVisibility());
			assertEquals(shown, l.findViewById(R.id.forgetPasswd).getVisibility());
		}
	}

	@Test
	public void parentLogsIn() throws Exception {
		CommonLoginActivity a = loginScreen(new Intent().putExtra("isteacher", 0));
		View v = a.getWindow().getDecorView();
		// Validation order is account first, then password, then the server's credential check.
		click(v, R.id.login, "请输入账户");
		// Surrounding spaces are stripped: the saved code below is the bare number.
		type(v, R.id.userCode, " 13800000001 ");
		click(v, R.id.login, a.getString(R.string.toast_need_user_pw));
		type(v, R.id.userPassword, "wrong");
		click(v, R.id.login, "用户名或密码错误");
		type(v, R.id.userPassword, "123456");
		a.findViewById(R.id.login).performClick();
		Intent home = startedActivity(a);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(MaipuMainActivity.class.getName(), home.getComponent().getClassName());
		// menuinfo carries the home data as JSON: two students and the session token, which the
		// server maps to parent p1.
		JSONObject menu = new JSONObject(home.getStringExtra("menuinfo"));
		assertEquals(2, menu.getJSONArray("sts").length());
		String token = menu.getString("token");
		assertEquals("p1", server.db.getJSONObject("tokens").getJSONObject(token).getString("id"));
		assertEquals(token, app().getToken());
		assertEquals("s1", app().getStudentId());
		// The push alias is "s_" plus the parent id; teachers get "t_" plus theirs.
		assertEquals("s_p1", JPushInterface.alias);
		User u = new UserDB(a).select();
		assertEquals("13800000001", u.getCode());
		// UserDB keeps the session token in its password column, with remember flag 1 and teacher
		// flag 0.
		assertEquals(token, u.getPassword());
		assertEquals(1, u.getRememberPw());
		assertEquals(0, u.getIsTeacher());
		assertTrue(a.isFinishing());
	}

	@Test
	public void teacherAndAdminLogIn() {
		ArrayList<String[]> cached = new ArrayList<String[]>();
		cached.add(new String[] { "s9", "某家长", "13000000000" });
		// Seeded so the assertion after login proves a teacher login clears the previous teacher's
		// cached students.
		app().setStudents(cached); // the previous teacher's students
		Intent home = login(1, "13900000001", "123456");
		assertEquals(TchMainActivity.class.getName(), home.getComponent().getClassName());
		assertNull(app().getStudents());
		assertEquals("王老师", app().getTeacherName());
		assertEquals("阳光实验小学", app().getSchoolName());
		// Class lists hold [id, name] pairs; the two lists get different classes, b1 and b2 for
		// this teacher.
		assertEquals("b1", app().getMbanji().get(0)[0]);
		assertEquals("一年级1班", app().getMbanji().get(0)[1]);
		assertEquals("b2", app().getNbanji().get(0)[0]);
		assertEquals("t_t1", JPushInterface.alias);
		assertEquals(1, new UserDB(app()).select().getIsTeacher());
		// This account is routed to the admin home, and its first class list is empty.
		home = login(1, "13900000003", "123456");
		assertEquals(TchAdminMainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(0, app().getMbanji().size());
	}

	@Test
	public void teacherLoginAnswerLackingARoleSaysSo() {
		// A one-slot array lets the wrapper call the handler answer returned, which is assigned
		// only after the lambda is built.
		StubServer.Handler[] real = new StubServer.Handler[1];
		real[0] = answer("teacher", "login", r -> {
			JSONObject a = real[0].handle(r);
			// Drops the role from an otherwise valid answer; without it the app must show the
			// generic failure toast and stay on the login screen.
			a.remove("role");
			return a;
		});
		try {
			CommonLoginActivity a = loginScreen(new Intent().putExtra("isteacher", 1));
			type(a, R.id.userCode, "13900000001");
			type(a, R.id.userPassword, "123456");
			click(a, R.id.login, a.getString(R.string.toast_http_fail2));
			assertNull(shadowOf(a).getNextStartedActivity());
		} finally {
			// Puts the original handler back so later tests log in normally even if an assertion
			// failed.
			server.on("teacher", "login", real[0]);
		}
	}

	@Test
	public void rememberedTokenStartsOnHomeOrExpiredOnLogin() throws Exception {
		UserDB db = new UserDB(app());
		// A token the server knows, stored as the saved password, lets the splash skip the login
		// screen.
		String token = AccountServices.newToken(server, "parent", "p1");
		db.insert("13800000001", token, 1, null, 0);
		Intent home = splash();
		assertEquals(MaipuMainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("p1", new JSONObject(home.getStringExtra("menuinfo")).getString("pid"));
		assertEquals(token, app().getToken());
		int id = db.select().getId();
		// The same saved row switched to a teacher account makes the splash route to the teacher
		// home and load that teacher's classes.
		db.update(id, "13900000002", AccountServices.newToken(server, "teacher", "t2"), 1, null, 1);
		home = splash();
		assertEquals(TchMainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(2, app().getNbanji().size());
		assertEquals("t_t2", JPushInterface.alias);
		// A token the server does not know sends the user to the login screen with the account
		// prefilled.
		db.update(id, "13800000001", "expired", 1, null, 0);
		Intent li = splash();
		assertEquals(CommonLoginActivity.class.getName(), li.getComponent().getClassName());
		assertEquals("13800000001", text(loginScreen(li), R.id.userCode));
	}

	@Test
	public void newerVersionOffersUpdateAndDownloads() throws Exception {
		// With VersionCode 1 the server reports no newer version, so no dialog appears.
		launch(LoginChooseActivity.class, splash()); // VersionCode 1 = the app's
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		server.db.getJSONObject("version").put("VersionCode", 2).put("VersionName", "1.1");
		try {
			Intent next = splash();
			// The splash passes the server's version answer on to the chooser, which shows the
			// offer.
			assertEquals(2, new JSONObject(next.getStringExtra("versioninfo")).getInt("VersionCode"));
			LoginChooseActivity c = launch(LoginChooseActivity.class, next);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(d).getMessage().toString().startsWith("发现新版本：1.1（1KB）"));
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Confirming downloads the package and starts the system installer on the saved file.
			Intent install = startedActivity(c);
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			File apk = new File(install.getData().getPath());
			assertEquals("qualero.apk", apk.getName());
			assertEquals(1024, apk.length());
		} finally {
			// Restored in finally because the server db is shared by every test.
			server.db.getJSONObject("version").put("VersionCode", 1).put("VersionName", "1.0");
		}
	}

	@Test
	public void parentRegisters() throws Exception {
		CommonLoginActivity login = loginScreen(new Intent().putExtra("isteacher", 0));
		login.findViewById(R.id.register).performClick();
		Intent ri = startedActivity(login);
		RegisterActivity r = launch(RegisterActivity.class, ri);
		click(r.getWindow().getDecorView(), R.id.submit, "请输入手机号码");
		type(r.getWindow().getDecorView(), R.id.phone, "13700000001");
		// The submit button doubles as the send-code button until a code has been sent.
		sendSmsCode(r, R.id.submit);
		View v = r.getWindow().getDecorView();
		assertEquals("请输入手机13700000001接收到的六位数字验证码", text(r, R.id.notice));
		// The send-code button stays disabled after a code has been sent.
		assertFalse(r.findViewById(R.id.getcode).isEnabled());
		click(v, R.id.submit, "请输入验证码");
		// The SMS code is read from the server's record for that phone, as a user would read the
		// message.
		type(v, R.id.code, server.db.getJSONObject("smscodes").getJSONObject("13700000001").getString("code"));
		click(v, R.id.submit, "请填写密码");
		type(v, R.id.passwd, "abc123");
		type(v, R.id.passwdrepeat, "abc124");
		click(v, R.id.submit, "两次输入的密码不一致");
		type(v, R.id.passwdrepeat, "abc123");
		r.findViewById(R.id.submit).performClick();
		Intent home = startedActivity(r);
		assertEquals(MaipuMainActivity.class.getName(), home.getComponent().getClassName());
		JSONObject p = parent("13700000001");
		assertEquals("abc123", p.getString("password"));
		assertEquals("s_" + p.getString("id"), JPushInterface.alias);
		// Registration logs straight in: the saved password column holds the new session token.
		assertEquals(app().getToken(), new UserDB(r).select().getPassword());
		assertEquals(CommonLoginActivity.RESULT_CODE_FINISH_ACTIVITY, shadowOf(r).getResultCode());
		// Delivering the register result to the login screen makes it finish, so back does not
		// return to it.
		shadowOf(login).receiveResult(ri, shadowOf(r).getResultCode(), null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void parentResetsForgottenPassword() throws Exception {
		CommonLoginActivity login = loginScreen(new Intent().putExtra("isteacher", 0));
		login.findViewById(R.id.forgetPasswd).performClick();
		Intent i1 = startedActivity(login);
		ForgetStep1Activity s1 = launch(ForgetStep1Activity.class, i1);
		click(s1.getWindow().getDecorView(), R.id.submit, "请输入手机号码");
		type(s1.getWindow().getDecorView(), R.id.phone, "13800000003");
		s1.findViewById(R.id.submit).performClick();
		Intent i2 = startedActivity(s1);
		// Step one passes the phone on to step two, which shows it in its notice.
		assertEquals("13800000003", i2.getStringExtra("phone"));
		ForgetStep2Activity s2 = launch(ForgetStep2Activity.class, i2);
		assertEquals("请输入手机13800000003接收到的六位数字验证码", text(s2, R.id.notice));
		sendSmsCode(s2, R.id.getcode);
		View v = s2.getWindow().getDecorView();
		click(v, R.id.submit, "请输入验证码");
		type(v, R.id.code, server.db.getJSONObject("smscodes").getJSONObject("13800000003").getString("code"));
		click(v, R.id.submit, "请填写新密码");
		type(v, R.id.newpasswd, "654321");
		s2.findViewById(R.id.submit).performClick();
		Intent home = startedActivity(s2);
		assertEquals(MaipuMainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("654321", parent("13800000003").getString("password"));
		assertEquals("s_p3", JPushInterface.alias);
		// Results propagate back: step two's result finishes step one, and step one's result
		// finishes the login screen.
		shadowOf(s1).receiveResult(i2, shadowOf(s2).getResultCode(), null);
		assertTrue(s1.isFinishing());
		shadowOf(login).receiveResult(i1, shadowOf(s1).getResultCode(), null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void parentChangesPassword() throws Exception {
		PersonalCenterActivity my = myTab(login(0, "13800000002", "123456"));
		String old = app().getToken();
		my.findViewById(R.id.xgmm).performClick();
		Intent pi = startedActivity(my);
		assertEquals("13800000002", pi.getStringExtra("usercode"));
		PasswdModifyActivity m = launch(PasswdModifyActivity.class, pi);
		View v = m.getWindow().getDecorView();
		// Local checks run first (old, new, repeat, match); the old password is checked by the
		// server only after they pass.
		click(v, R.id.submit, "请输入旧密码");
		type(v, R.id.oldpasswd, "111111");
		click(v, R.id.submit, "请输入新密码");
		type(v, R.id.newpasswd, "222222");
		click(v, R.id.submit, "请确认新密码");
		type(v, R.id.newpasswdrepeat, "333333");
		click(v, R.id.submit, "新密码和确认新密码不一致");
		type(v, R.id.newpasswdrepeat, "222222");
		click(v, R.id.submit, "旧密码错误");
		type(v, R.id.oldpasswd, "123456");
		click(v, R.id.submit, "密码修改成功");
		assertTrue(m.isFinishing());
		assertEquals("222222", parent("13800000002").getString("password"));
		String token = app().getToken();
		// A password change issues a new token and removes the old one, and the saved login is
		// updated to the new token.
		assertTrue(server.db.getJSONObject("tokens").has(token));
		assertFalse(server.db.getJSONObject("tokens").has(old));
		assertEquals(token, new UserDB(m).select().getPassword());
	}

	@Test
	public void switchAccountAboutAndExit() throws Exception {
		PersonalCenterActivity my = myTab(login(0, "13800000001", "123456"));
		my.findViewById(R.id.gywm).performClick();
		AboutUsActivity about = launch(AboutUsActivity.class, startedActivity(my));
		assertEquals(about.getString(R.string.title_name), text(about, R.id.headtitle));
		assertEquals("测试版1.0", text(about, R.id.version));
		about.findViewById(R.id.headback).performClick();
		assertTrue(about.isFinishing());

		my.findViewById(R.id.qhdl).performClick();
		Intent li = startedActivity(my);
		// The tab activity's parent is the home group, set by EmbeddedTabs, so switching account
		// closes the whole home screen.
		assertTrue(my.getParent().isFinishing());
		assertEquals("logout", JPushInterface.alias);
		User u = new UserDB(my).select();
		assertNull(u.getPassword());
		// The saved token is cleared and remember is turned off, but the account code is kept to
		// prefill the login screen.
		assertEquals(0, u.getRememberPw());
		CommonLoginActivity l = loginScreen(li);
		assertEquals("家长登录", text(l, R.id.headtitle));
		assertEquals("13800000001", text(l, R.id.userCode));
		assertEquals(CommonLoginActivity.class.getName(), splash().getComponent().getClassName()); // no auto-login now
		// The first back press only warns, the second finishes, so a single press never leaves the
		// app.
		l.onBackPressed();
		assertEquals("再按一次退出" + l.getString(R.string.title_name), ShadowToast.getTextOfLatestToast());
		assertFalse(l.isFinishing());
		l.onBackPressed();
		assertTrue(l.isFinishing());

		PersonalCenterActivity again = myTab(login(0, "13800000001", "123456"));
		// exitStatus captures the status the exit button ends the process with, expected 0.
		assertEquals(0, exitStatus(() -> again.findViewById(R.id.tcxt).performClick()));
		assertTrue(again.getParent().isFinishing());
	}
}
