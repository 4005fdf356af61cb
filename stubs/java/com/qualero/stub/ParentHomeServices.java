// 学校后台的替身（本项目没有真正的后台）：家长首页——切换孩子 / 儿童机、孩子状态、考勤、课程表、儿童机信息中心。
// 种子："attendance" {student, day（今天之前第几天）, time "HH:mm", io "in"/"out", warn（可无）}；
// "courses" {banji, time, day1..day7}（day1 = 周一 … day7 = 周日；值为老师 id，或无老师的课名，缺省 = 无课）；
// "terminalStates" {id（儿童机）, online, power, addr, mode, day, time}；
// "terminalSyncMsgs" {terminal, actType "1".."7", actName, actMsg, day, time "HH:mm:ss"}。启动时按当天算出 date。
package com.qualero.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentHomeServices {

	static void register(final StubServer s) {
		try {
			for (String table : new String[] { "attendance", "terminalStates", "terminalSyncMsgs" }) {
				JSONArray a = s.db.getJSONArray(table);
				for (int i = 0; i < a.length(); i++) {
					Calendar c = Calendar.getInstance();
					c.add(Calendar.DAY_OF_YEAR, -a.getJSONObject(i).getInt("day"));
					a.getJSONObject(i).put("date", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		s.on("parent", "changeStudent", r -> {
			JSONObject p = r.user();
			if (p == null)
				return StubServer.fail("登录已过期，请重新登录");
			String id = r.get("studentId");
			JSONObject st = s.find("students", id);
			if (st == null || !MsgServices.has(p.getJSONArray("students"), id))
				return StubServer.fail("没有这个孩子");
			// 孩子的儿童机成为当前儿童机
			String t = st.getString("terminal");
			p.put("stidck", id).put("ptidck", MsgServices.has(p.getJSONArray("terminals"), t) ? t : "");
			return AccountServices.parentSession(s, p, r.token());
		});
		s.on("parent", "changeTerminal", r -> {
			JSONObject p = r.user();
			if (p == null)
				return StubServer.fail("登录已过期，请重新登录");
			if (!MsgServices.has(p.getJSONArray("terminals"), r.get("parentsTerminalId")))
				return StubServer.fail("没有这个儿童机");
			p.put("ptidck", r.get("parentsTerminalId"));
			return AccountServices.parentSession(s, p, r.token());
		});
		// 孩子状态：当前孩子的姓名、班级；当前儿童机的状态、位置
		s.on("parent", "userInfo", r -> {
			JSONObject p = r.user();
			if (p == null)
				return StubServer.fail("登录已过期，请重新登录");
			JSONObject a = StubServer.ok(), st = s.find("students", p.getString("stidck"));
			if (st != null)
				a.put("name", st.getString("name")).put("class", AccountServices.banjiName(s, st.getString("banji")));
			JSONObject t = DeviceServices.terminal(s, p);
			if (t != null) {
				JSONObject ts = s.find("terminalStates", t.getString("id"));
				boolean online = ts != null && ts.getBoolean("online");
				a.put("terminalid", t.getString("account"))
						.put("status", online ? "<font color=\"#2e7d32\">在线</font>　电量" + ts.getInt("power") + "%" : "<font color=\"#c62828\">离线</font>")
						.put("addr", ts == null ? "暂无位置" : ts.getString("addr"))
						.put("date", ts == null ? "" : ts.getString("date") + " " + ts.getString("time"))
						.put("mode", ts == null ? "" : ts.getString("mode"));
			}
			return a;
		});
		// 考勤：当前孩子 st..et 内每天一行（新的在前），inschool 为当天的进出校记录
		s.on("parent", "attendance", r -> {
			JSONObject p = r.user();
			if (p == null)
				return StubServer.fail("登录已过期，请重新登录");
			List<JSONObject> recs = new ArrayList<JSONObject>();
			JSONArray a = s.db.getJSONArray("attendance");
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				String d = o.getString("date");
				if (o.getString("student").equals(p.getString("stidck")) && d.compareTo(r.get("st")) >= 0 && d.compareTo(r.get("et")) <= 0)
					recs.add(o);
			}
			recs.sort((x, y) -> {
				int c = y.optString("date").compareTo(x.optString("date"));
				return c != 0 ? c : x.optString("time").compareTo(y.optString("time"));
			});
			JSONArray days = new JSONArray();
			JSONObject day = null;
			for (JSONObject o : recs) {
				if (day == null || !day.getString("date").equals(o.getString("date")))
					days.put(day = new JSONObject().put("date", o.getString("date")).put("inschool", ""));
				String txt = o.getString("time") + ("in".equals(o.getString("io")) ? " 到校" : " 离校") + (o.has("warn") ? "（" + o.getString("warn") + "）" : "");
				day.put("inschool", day.getString("inschool").length() == 0 ? txt : day.getString("inschool") + "　" + txt);
			}
			return StubServer.ok().put("attendance", days);
		});
		// 课程表：当前孩子所在班
		s.on("parent", "getCourses", r -> {
			JSONObject p = r.user();
			if (p == null)
				return StubServer.fail("登录已过期，请重新登录");
			JSONObject st = s.find("students", p.getString("stidck"));
			if (st == null)
				return StubServer.fail("请先选择孩子");
			JSONArray courses = new JSONArray(), a = s.db.getJSONArray("courses");
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				if (!o.getString("banji").equals(st.getString("banji")))
					continue;
				JSONObject row = new JSONObject().put("time", o.getString("time"));
				for (int d = 1; d <= 7; d++) {
					String v = o.optString("day" + d);
					JSONObject t = s.find("teachers", v);
					row.put("day" + d, t == null ? v : t.getString("course")).put("day" + d + "tname", t == null ? "" : t.getString("name"))
							.put("day" + d + "tid", t == null ? "" : v);
				}
				courses.put(row);
			}
			return StubServer.ok().put("banjiname", AccountServices.banjiName(s, st.getString("banji"))).put("courses", courses);
		});
		// 信息中心：当前儿童机的动态，新的在前
		s.on("parent", "terminalsyncmsg", r -> {
			JSONObject p = r.user();
			if (p == null)
				return StubServer.fail("登录已过期，请重新登录");
			JSONObject t = DeviceServices.terminal(s, p);
			List<JSONObject> l = new ArrayList<JSONObject>();
			JSONArray a = s.db.getJSONArray("terminalSyncMsgs");
			for (int i = 0; t != null && i < a.length(); i++)
				if (a.getJSONObject(i).getString("terminal").equals(t.getString("id")))
					l.add(new JSONObject().put("actType", a.getJSONObject(i).getString("actType")).put("actName", a.getJSONObject(i).getString("actName"))
							.put("actTime", a.getJSONObject(i).getString("date") + " " + a.getJSONObject(i).getString("time"))
							.put("actMsg", a.getJSONObject(i).getString("actMsg")));
			l.sort((x, y) -> y.optString("actTime").compareTo(x.optString("actTime")));
			return StubServer.ok().put("acts", new JSONArray(l));
		});
	}
}
