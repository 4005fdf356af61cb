/*
 * Tests of the position map reached from the home's map tile. openMap keeps the activity's
 * controller in a field so that closeMap can tear it down after each test; tests that rebuild the
 * map reassign that field. Markers are told apart by title, person for the current position and
 * circle for replay points, while the other helpers drive the replay window popup and its hour
 * wheels. The tests cover the position marker, the camera and the saved last position, the per-day
 * point counts and their cache, replay order with pause and stop, empty and failed replies, and
 * the fence web page.
 */
package com.qualero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import com.qualero.ABDApplication;
import com.qualero.AppTestBase;
import com.qualero.R;
import com.qualero.db.TrackCountDB;
import com.qualero.db.UserDB;
import com.qualero.widget.time.WheelView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 位置地图：从首页“位置”磁贴进入，经地图替身和后台替身。种子：m3 昨天 7:40-8:10 四个点。 */
public class MapTest extends AppTestBase {
	/**
	 * The seeded track in time order: replay must place circle markers at exactly these positions,
	 * and the last one is also the current position.
	 */
	private static final double[][] POINTS = { { 22.5431, 114.0579 }, { 22.5452, 114.0601 }, { 22.5478, 114.0625 }, { 22.5496, 114.0650 } };
	/**
	 * Held so closeMap can tear down whichever map is open; it stays null when a test never opens
	 * one.
	 */
	private ActivityController<PositionMapActivity> map;

	/** 家长登录，首页点“位置” */
	private PositionMapActivity openMap(String code) {
		MaipuMainActivity main = launch(MaipuMainActivity.class, login(0, code, "123456"));
		Activity menu = main.getLocalActivityManager().getActivity("main");
		menu.findViewById(R.id.gpsdw).performClick();
		Intent i = startedActivity(menu);
		assertEquals(PositionMapActivity.class.getName(), i.getComponent().getClassName());
		map = Robolectric.buildActivity(PositionMapActivity.class, i).setup();
		return map.get();
	}

	@After
	public void closeMap() {
		// Only the latest controller is torn down here, so tests that replace the map destroy the
		// earlier one themselves.
		if (map != null)
			map.pause().stop().destroy();
	}

	private static AMap amap(Activity a) {
		return ((MapView) a.findViewById(R.id.map)).getMap();
	}

	private static List<Marker> markers(Activity a, String title) {
		List<Marker> l = new ArrayList<Marker>();
		// getMapScreenMarkers returns every marker, and filtering by title separates the position
		// marker from the replay circles.
		for (Marker m : amap(a).getMapScreenMarkers())
			if (m.getTitle().equals(title))
				l.add(m);
		return l;
	}

	private static void idleFor(long ms) {
		// A wall-clock wait, used where a test checks that nothing changes for a while.
		long end = System.currentTimeMillis() + ms;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** 点日期条，打开轨迹时间框 */
	private static PopupWindow openWindowDialog(Activity a) {
		a.findViewById(R.id.datechose).performClick();
		// The window chooser is a PopupWindow, so it is found through the application's shadow.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** 时间框里点开始/结束时间，在小时滚轮上选 hour，确定 */
	private static void pickHour(View dialog, int timeId, int hour) {
		dialog.findViewById(timeId).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) d.findViewById(R.id.hour)).setCurrentItem(hour);
		ok(d);
	}

	/**
	 * The order is date tile, start hour, end hour, then submit; an end hour before the start hour
	 * makes submit refuse.
	 */
	private static void chooseWindow(Activity a, int dateId, int begin, int end) {
		View v = openWindowDialog(a).getContentView();
		v.findViewById(dateId).performClick();
		pickHour(v, R.id.time1, begin);
		pickHour(v, R.id.time2, end);
		v.findViewById(R.id.submit).performClick();
	}

	private static void playUntilToast(Activity a, String toast) {
		// A finished replay, an empty window and a failed query are all reported through a toast
		// after the play button is pressed.
		click(a, R.id.posstart, toast);
	}

	@Test
	public void positionMarkerCameraAndLastLatLng() throws Exception {
		PositionMapActivity a = openMap("13800000001");
		assertEquals(View.VISIBLE, a.findViewById(R.id.maptools).getVisibility());
		// The marker and its info window appear after the position reply, so the test waits for
		// both.
		waitUntil(() -> markers(a, "person").size() == 1 && markers(a, "person").get(0).isInfoWindowShown());
		Marker m = markers(a, "person").get(0);
		assertEquals(22.5496, m.getPosition().latitude, 1e-9);
		assertEquals(114.065, m.getPosition().longitude, 1e-9);
		// 信息窗显示在地图上，内容是答复的 html
		String info = text(a.findViewById(R.id.map), R.id.snippet);
		assertTrue(info, info.contains("86001003") && info.contains("08:10:00"));
		CameraPosition c = amap(a).getCameraPosition();
		assertEquals(22.5496, c.target.latitude, 1e-9);
		// The camera centres on the position at zoom 17.
		assertEquals(17f, c.zoom, 0f);
		// The last position is stored as latitude,longitude text, and the double 114.0650 prints
		// as 114.065.
		assertEquals("22.5496,114.065", new UserDB(a).select().getLastLatLng());

		// 再次打开时（儿童机暂无定位）镜头从保存的位置开始
		JSONArray points = (JSONArray) server.db.remove("points");
		try {
			map.pause().stop().destroy();
			map = Robolectric.buildActivity(PositionMapActivity.class, a.getIntent()).setup();
			idleFor(300);
			assertTrue(amap(map.get()).getMapScreenMarkers().isEmpty());
			// With no marker shown, the camera starts at the longitude saved in UserDB by the
			// first open.
			assertEquals(114.065, amap(map.get()).getCameraPosition().target.longitude, 1e-9);
		} finally {
			server.db.put("points", points);
		}

		// 没有轨迹服务的家长看不到回放工具
		map.pause().stop().destroy();
		// The second parent lacks the track service, so the replay tools are hidden.
		assertEquals(View.GONE, openMap("13800000002").findViewById(R.id.maptools).getVisibility());
	}

	@Test
	public void replayWindowCountsAndReversedHours() {
		PositionMapActivity a = openMap("13800000001");
		PopupWindow pop = openWindowDialog(a);
		View v = pop.getContentView();
		assertEquals(View.VISIBLE, v.findViewById(R.id.ck1).getVisibility());
		// Day counts load asynchronously; d2 holds the four seeded points and every other day is
		// zero.
		waitUntil(() -> "4".equals(text(v, R.id.d2Txt)));
		for (int id : new int[] { R.id.d1Txt, R.id.d3Txt, R.id.d4Txt, R.id.d5Txt, R.id.d6Txt, R.id.d7Txt })
			assertEquals("0", text(v, id));
		// The counts are cached per terminal in TrackCountDB as a comma-separated list in the same
		// day order.
		assertEquals("0,4,0,0,0,0,0", new TrackCountDB(a).select(a.getIntent().getStringExtra("terminalId")).getWeekCount());

		// With begin 9 and end 8 the labels still update, but submit refuses and the popup stays
		// open.
		pickHour(v, R.id.time1, 9);
		pickHour(v, R.id.time2, 8);
		assertEquals("9点", text(v, R.id.time1txt));
		assertEquals("8点", text(v, R.id.time2txt));
		v.findViewById(R.id.submit).performClick();
		assertEquals("开始时间不能大于结束时间", ShadowToast.getTextOfLatestToast());
		assertTrue(pop.isShowing());
		v.findViewById(R.id.cancel).performClick();
		assertFalse(pop.isShowing());

		// 五分钟内再打开：点数直接来自缓存
		assertEquals("4", text(openWindowDialog(a).getContentView(), R.id.d2Txt));
	}

	@Test
	public void replayPointsInOrderAndEmptyWindow() throws Exception {
		PositionMapActivity a = openMap("13800000001");
		waitUntil(() -> markers(a, "person").size() == 1);
		chooseWindow(a, R.id.date2, 7, 8);
		// The date bar's label ends with the chosen hours.
		assertTrue(text(a.getWindow().getDecorView(), R.id.datechosetxt).endsWith("7点-8点"));

		// 播放两点后暂停，再继续到完
		a.findViewById(R.id.posstart).performClick();
		waitUntil(() -> markers(a, "circle").size() == 2);
		a.findViewById(R.id.posstart).performClick();
		idleFor(700);
		assertEquals(2, markers(a, "circle").size());
		playUntilToast(a, "轨迹播放完毕");
		// A finished replay has removed the position marker, drawn the circles in seed order and
		// left the camera on the last point.
		assertTrack(a);

		// 播放中停止，再播放从第一个点开始
		a.findViewById(R.id.posstart).performClick();
		waitUntil(() -> markers(a, "circle").size() == 1);
		// Stop resets the replay, so the next play starts from the first point and again draws all
		// four.
		a.findViewById(R.id.posstop).performClick();
		idleFor(500);
		playUntilToast(a, "轨迹播放完毕");
		assertTrack(a);

		// 没有点的时间段
		chooseWindow(a, R.id.date3, 7, 8);
		playUntilToast(a, "此时间段内没有查询到轨迹");
		// After an empty window the button shows its play image again.
		assertEquals(R.drawable.track_play, shadowOf(((ImageView) a.findViewById(R.id.posstart)).getDrawable()).getCreatedFromResId());

		// 答复失败（登录已失效）
		String token = ((ABDApplication) a.getApplication()).getToken();
		JSONObject tokens = server.db.getJSONObject("tokens");
		Object session = tokens.remove(token);
		try {
			playUntilToast(a, "没有查询到轨迹");
		} finally {
			tokens.put(token, session);
		}
	}

	private static void assertTrack(Activity a) {
		List<Marker> circles = markers(a, "circle");
		assertEquals(POINTS.length, circles.size());
		for (int i = 0; i < POINTS.length; i++) {
			assertEquals(POINTS[i][0], circles.get(i).getPosition().latitude, 1e-9);
			assertEquals(POINTS[i][1], circles.get(i).getPosition().longitude, 1e-9);
		}
		assertTrue(markers(a, "person").isEmpty());
		assertEquals(POINTS[3][0], amap(a).getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void fencePageWithSession() throws Exception {
		PositionMapActivity a = openMap("13800000001");
		a.findViewById(R.id.dzwl).performClick();
		Intent i = startedActivity(a);
		assertEquals(LoginWebViewActivity.class.getName(), i.getComponent().getClassName());
		String url = i.getStringExtra("url"), post = i.getStringExtra("post");
		String token = ((ABDApplication) a.getApplication()).getToken();
		// The fence page carries the login token in its POST body just as the safety pages do.
		assertTrue(post.startsWith("from=paxy&token=" + token + "&ttt="));
		launch(LoginWebViewActivity.class, i);
		assertEquals("token=" + token, CookieManager.getInstance().getCookie(url));

		// WebView 所提交的页面（经同一代理）
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(post.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The page must show the fence title together with the session's parent and terminal.
			assertTrue(html, html.contains("电子围栏") && html.contains("家长：陈建国") && html.contains("86001003"));
		}
	}
}
