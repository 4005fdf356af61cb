/*
 * Robolectric tests that log a parent in, open the safety menu from the home tab's tile, and check
 * what each of the menu's tiles opens. etws performs the login, the home launch and the tile
 * click, and every test starts from the menu activity it returns. safetyMenu follows each web tile
 * into LoginWebViewActivity, then replays that page's POST through fetch to check what the server
 * returns for the session. The other tests cover link handling in that WebView, the remote-control
 * commands recorded on terminal m3, the one-key call number and the product information screen,
 * reading server-side changes back through server.find.
 */
package com.qualero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.AppTestBase;
import com.qualero.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The 安全卫士 menu as the home tile starts it, against the stand-in. */
public class DeviceSafetyTest extends AppTestBase {

	/** logs in and taps the home tab's 安全卫士 tile */
	static EtwsActivity etws(String code) {
		// The home keeps its tabs in a LocalActivityManager, and the tab tagged main is the menu
		// activity whose tile is clicked.
		MaipuMainActivity home = launch(MaipuMainActivity.class, login(0, code, "123456"));
		Activity menu = home.getLocalActivityManager().getActivity("main");
		menu.findViewById(R.id.yjhj).performClick();
		// The click only records a start intent on the menu, so the safety screen is launched from
		// that intent here.
		return launch(EtwsActivity.class, startedActivity(menu));
	}

	/** POSTs to the page as the WebView would (through the proxy setting, with its cookie) */
	static String fetch(String url, String body, String cookie) throws Exception {
		// The URL keeps the page's host while the connection goes to an HTTP proxy on the local
		// server's port, so the request reaches the server with the absolute URL.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(
				new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort())));
		// With output enabled, writing a body turns the request into a POST; reading the input
		// stream then throws an IOException on an error status, which fails the test.
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", cookie);
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void safetyMenu() throws Exception {
		EtwsActivity e = etws("13800000001");
		assertEquals("安全卫士", text(e, R.id.headtitle));
		// The token issued at login must appear both in each page's POST body and in its cookie.
		String token = ((ABDApplication) e.getApplication()).getToken();
		int[] tiles = { R.id.etws1LL, R.id.etws3LL, R.id.etws5LL };
		String[] titles = { "绑定亲情号码", "安全管理", "其他设置" };
		String[] paths = { "basesetting/index.jsp", "systemsetting/index.jsp", "sallite/sySet1.jsp" };
		// Tiles 1, 3 and 5 open web pages: each click must yield url and post extras for the page,
		// and the web screen must store the cookie before the page is fetched.
		for (int i = 0; i < 3; i++) {
			e.findViewById(tiles[i]).performClick();
			Intent in = startedActivity(e);
			String url = in.getStringExtra("url"), post = in.getStringExtra("post");
			assertEquals("http://203.0.113.10/wx/family/" + paths[i], url);
			// Only the prefix up to ttt= is compared; the rest of the body is left unchecked.
			assertTrue(post, post.startsWith("from=paxy&token=" + token + "&ttt="));
			LoginWebViewActivity w = launch(LoginWebViewActivity.class, in);
			assertEquals(titles[i], text(w, R.id.headtitle));
			// CookieManager is process-wide, so this reads the cookie LoginWebViewActivity stored
			// for the page URL.
			String cookie = CookieManager.getInstance().getCookie(url);
			assertEquals("token=" + token, cookie);
			String html = fetch(url, post, cookie);
			// The page has to echo its own title plus the parent and terminal of the session,
			// which shows the server matched the posted token and cookie.
			assertTrue(html, html.contains(titles[i]) && html.contains("家长：陈建国") && html.contains("儿童机：86001003"));
		}
		// Tiles 2, 4 and 6 open native screens; for tile 4 the child's name handed over by the
		// home must reach the name field.
		assertEquals(RemoteControlActivity.class, tap(e, R.id.etws2LL).getClass());
		assertEquals("陈小明", text(tap(e, R.id.etws4LL), R.id.name));
		assertEquals(TerminalInfoActivity.class, tap(e, R.id.etws6LL).getClass());
	}

	/** a link to the settings site stays in the page, one to another site opens in the browser */
	@Test
	public void linksLeavingTheSite() {
		EtwsActivity e = etws("13800000001");
		e.findViewById(R.id.etws1LL).performClick();
		LoginWebViewActivity w = launch(LoginWebViewActivity.class, startedActivity(e));
		WebView v = (WebView) w.findViewById(R.id.webView);
		// The client is taken from the WebView's shadow so its override hook can be called
		// directly, without loading a page.
		WebViewClient c = shadowOf(v).getWebViewClient();
		String own = "http://203.0.113.10/wx/family/basesetting/edit.jsp";
		// A URL on the settings host returns true and is loaded into the same WebView, so it
		// becomes the last loaded URL.
		assertTrue(c.shouldOverrideUrlLoading(v, own));
		assertEquals(own, shadowOf(v).getLastLoadedUrl());
		// A foreign host also returns true, but the WebView stays on the previous page and an
		// ACTION_VIEW intent is started for it instead.
		assertTrue(c.shouldOverrideUrlLoading(v, "https://example.org/news"));
		assertEquals(own, shadowOf(v).getLastLoadedUrl());
		Intent out = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://example.org/news", out.getAction() + " " + out.getDataString());
	}

	@Test
	public void remoteControl() throws Exception {
		Activity rc = tap(etws("13800000001"), R.id.etws2LL);
		// Each item opens a confirmation popup, and submitting appends one command to terminal
		// m3's commands array, so entry i belongs to item i.
		int[] items = { R.id.rc1, R.id.rc2, R.id.rc3_2 };
		String[] titles = { "远程休眠", "远程唤醒", "远程聆听2" };
		String[] acts = { "sleep", "wakeup", "callback2" };
		for (int i = 0; i < 3; i++) {
			// Cleared so that the toast check only sees toasts from this iteration.
			ShadowToast.reset();
			rc.findViewById(items[i]).performClick();
			// The confirmation is a PopupWindow, not a Dialog, so it is found through the
			// application's shadow.
			android.view.View dlg = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			assertEquals(titles[i], ((TextView) dlg.findViewById(R.id.titleTxt)).getText().toString());
			dlg.findViewById(R.id.submit).performClick();
			toast("指令已发出");
			// Commands accumulate across the iterations, which is why index i is read instead of
			// the last entry.
			JSONArray cmds = server.find("terminals", "m3").getJSONArray("commands");
			assertEquals(acts[i], cmds.getJSONObject(i).getString("act"));
		}
		// a parent without a terminal: the server's message
		Activity rc2 = tap(etws("13800000002"), R.id.etws2LL);
		// The second parent has no terminal, so the submit is refused and the server's message
		// appears as the toast.
		rc2.findViewById(R.id.rc1).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.submit).performClick();
		toast("请先选择儿童机");
	}

	@Test
	public void oneKeyCallNumber() throws Exception {
		EtwsActivity e = etws("13800000001");
		Activity set = tap(e, R.id.etws4LL);
		// For the seeded terminal the field starts empty.
		assertEquals("", text(set, R.id.terminalPhone));
		((EditText) set.findViewById(R.id.terminalPhone)).setText(" 13712345678 ");
		set.findViewById(R.id.tsave).performClick();
		toast("一键呼叫号码设置成功");
		// A successful save closes the screen.
		assertTrue(set.isFinishing());
		assertEquals("13712345678", server.find("terminals", "m3").getString("callphone"));
		// Opening the tile again must show the saved number.
		assertEquals("13712345678", text(tap(e, R.id.etws4LL), R.id.terminalPhone));
	}

	@Test
	public void productInfo() {
		Activity info = tap(etws("13800000001"), R.id.etws6LL);
		// The fields fill asynchronously, so the test waits until the version field has text
		// before it reads all eight.
		waitUntil(() -> text(info, R.id.rjbb).length() > 0);
		assertEquals("QL-W2 860010010000003 86001003 2024-02-15 09:00:00 基站 星河通讯 广东广州 V1.1.0",
				String.join(" ", text(info, R.id.cpxh), text(info, R.id.jqch), text(info, R.id.jhzh), text(info, R.id.zcsj),
						text(info, R.id.dwlx), text(info, R.id.jxs), text(info, R.id.xzdq), text(info, R.id.rjbb)));
	}
}
