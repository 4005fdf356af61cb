// 学校后台的替身（本项目没有真正的后台）：孩子位置、轨迹、每日轨迹点数和电子围栏页面。
// 轨迹点来自种子 "points"：{terminal, day（今天之前第几天）, time "HH:mm:ss", lat, lng, speed}，
// 启动时按当天日期算出各点的 dt。
package com.qualero.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapServices {

	static void register(final StubServer s) {
		JSONArray a = s.db.optJSONArray("points");
		try {
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject pt = a.getJSONObject(i);
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DAY_OF_YEAR, -pt.getInt("day"));
				pt.put("dt", new SimpleDateFormat("yyyy-MM-dd ").format(c.getTime()) + pt.getString("time"));
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		s.on("parent", "userPosition", r -> {
			JSONObject p = r.user();
			if (p == null)
				return StubServer.fail("请重新登录");
			JSONObject t = DeviceServices.terminal(s, p), last = null;
			if (t == null)
				return StubServer.ok();
			String now = format(new Date());
			for (JSONObject pt : points(s, t, "", now))
				last = pt;
			if (last == null)
				return StubServer.ok();
			JSONObject st = null;
			JSONArray sts = s.db.getJSONArray("students");
			for (int i = 0; i < sts.length(); i++)
				if (sts.getJSONObject(i).getString("terminal").equals(t.getString("id")))
					st = sts.getJSONObject(i);
			String html = "<b>" + (st == null ? "儿童机" : st.getString("name")) + "</b>（" + t.getString("account")
					+ "）<br><b>时间</b>: " + last.getString("dt") + "<br><b>速度</b>: " + last.getDouble("speed") + "km/h";
			return StubServer.ok().put("lat", last.getDouble("lat")).put("lng", last.getDouble("lng"))
					.put("lastgpslat", "" + last.getDouble("lat")).put("lastgpslng", "" + last.getDouble("lng"))
					.put("lastgpstime", last.getString("dt")).put("html", html).put("needlastgps", false);
		});
		s.on("parent", "track", r -> {
			JSONObject p = r.user();
			JSONObject t = p == null ? null : DeviceServices.terminal(s, p);
			if (t == null)
				return StubServer.fail("没有可查询的儿童机");
			JSONArray track = new JSONArray();
			for (JSONObject pt : points(s, t, time(r.get("beginTime")), time(r.get("endTime"))))
				track.put(new JSONObject().put("lat", pt.getDouble("lat")).put("lng", pt.getDouble("lng"))
						.put("orgiLat", pt.getDouble("lat")).put("orgiLng", pt.getDouble("lng"))
						.put("dt", pt.getString("dt")).put("speed", pt.getDouble("speed")));
			return StubServer.ok().put("track", track);
		});
		// 每天一个点数，从 endTime 那天往前到 beginTime 那天（最新的在前）
		s.on("parent", "trackcount", r -> {
			JSONObject p = r.user();
			JSONObject t = p == null ? null : DeviceServices.terminal(s, p);
			if (t == null)
				return StubServer.fail("没有可查询的儿童机");
			String begin = time(r.get("beginTime")).substring(0, 10);
			Calendar c = Calendar.getInstance();
			c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(time(r.get("endTime"))));
			JSONArray counts = new JSONArray();
			for (String day; (day = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime())).compareTo(begin) >= 0; c.add(Calendar.DAY_OF_YEAR, -1))
				counts.put(new JSONObject().put("count", "" + points(s, t, day + " 00:00:00", day + " 23:59:59").size()));
			return StubServer.ok().put("trackcounts", counts);
		});
		s.page("/wx/fencing/trackRail.jsp", r -> {
			JSONObject p = r.user();
			JSONObject t = p == null || !p.has("terminals") ? null : DeviceServices.terminal(s, p);
			r.html = "<html><head><meta charset=\"utf-8\"><title>电子围栏</title></head><body><h3>电子围栏</h3>"
					+ (p == null ? "<p>请先登录</p>" : "<p>家长：" + p.getString("name") + "</p><p>儿童机："
							+ (t == null ? "无" : t.getString("account")) + "</p>") + "</body></html>";
			return null;
		});
	}

	// 儿童机在 [from, to] 内的点，按时间先后
	private static List<JSONObject> points(StubServer s, JSONObject t, String from, String to) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray a = s.db.optJSONArray("points");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject pt = a.getJSONObject(i);
			String dt = pt.getString("dt");
			if (pt.getString("terminal").equals(t.getString("id")) && dt.compareTo(from) >= 0 && dt.compareTo(to) <= 0)
				l.add(pt);
		}
		l.sort((x, y) -> x.optString("dt").compareTo(y.optString("dt")));
		return l;
	}

	// App 发来的 "yyyy-MM-dd H:00:00"（小时不补零）转成 "yyyy-MM-dd HH:mm:ss"
	private static String time(String v) throws Exception {
		return format(new SimpleDateFormat("yyyy-MM-dd H:mm:ss").parse(v));
	}

	private static String format(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}
}
