// 学校后台的替身（本项目没有真正的后台）：儿童机/孩子/考勤卡绑定、远程遥控、一键呼叫号码、产品信息、同伴、安全卫士设置页面。
// 只有设备才能做的事（遥控、搜索同伴）记在儿童机的 commands 里。
package com.qualero.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceServices {

	static void register(final StubServer s) {
		on(s, "terminalinfo", (r, p) -> page(s, p));
		on(s, "terminalbind", (r, p) -> {
			JSONObject t = null;
			JSONArray a = s.db.getJSONArray("terminals");
			for (int i = 0; i < a.length(); i++)
				if (a.getJSONObject(i).getString("account").equals(r.get("loginName")))
					t = a.getJSONObject(i);
			if (t == null || !t.getString("password").equals(r.get("loginPasswd")))
				return StubServer.fail("儿童机账号或密码错误");
			if (indexOf(p.getJSONArray("terminals"), t.getString("id")) >= 0)
				return StubServer.fail("该儿童机已添加");
			p.getJSONArray("terminals").put(t.getString("id"));
			return page(s, p);
		});
		on(s, "terminalunbind", (r, p) -> {
			String id = r.get("phoneId");
			int i = indexOf(p.getJSONArray("terminals"), id);
			if (i < 0)
				return StubServer.fail("没有这个儿童机");
			p.getJSONArray("terminals").remove(i);
			for (JSONObject st : students(s, p))
				if (st.getString("terminal").equals(id))
					st.put("terminal", "");
			if (p.getString("ptidck").equals(id))
				p.put("ptidck", "");
			return page(s, p);
		});
		on(s, "stbind", (r, p) -> {
			JSONObject st = student(s, p, r.get("studentId"));
			String id = r.get("parentsTerminalId");
			if (st == null || indexOf(p.getJSONArray("terminals"), id) < 0)
				return StubServer.fail("没有这个孩子或儿童机");
			for (JSONObject o : students(s, p))
				if (o.getString("terminal").equals(id))
					return StubServer.fail("该儿童机已绑定孩子");
			st.put("terminal", id);
			return page(s, p);
		});
		on(s, "stunbind", (r, p) -> {
			JSONObject st = student(s, p, r.get("studentId"));
			if (st == null)
				return StubServer.fail("没有这个孩子");
			st.put("terminal", "");
			return page(s, p);
		});
		on(s, "srbind", (r, p) -> {
			JSONObject st = student(s, p, r.get("studentId"));
			if (st == null)
				return StubServer.fail("没有这个孩子");
			JSONArray a = s.db.getJSONArray("students");
			for (int i = 0; i < a.length(); i++)
				if (a.getJSONObject(i).getString("card").equals(r.get("rfidId")))
					return StubServer.fail("该考勤卡已被绑定");
			st.put("card", r.get("rfidId"));
			return page(s, p);
		});
		on(s, "srunbind", (r, p) -> {
			JSONObject st = student(s, p, r.get("studentId"));
			if (st == null)
				return StubServer.fail("没有这个孩子");
			st.put("card", "");
			return page(s, p);
		});
		on(s, "doremote", (r, p) -> {
			JSONObject t = terminal(s, p);
			if (t == null)
				return StubServer.fail("请先选择儿童机");
			command(t, r.get("act"));
			return StubServer.ok();
		});
		on(s, "terminalphoneset", (r, p) -> {
			JSONObject t = terminal(s, p);
			if (t == null)
				return StubServer.fail("请先选择儿童机");
			t.put("callphone", r.get("phoneNo"));
			return StubServer.ok();
		});
		on(s, "productinfo", (r, p) -> {
			JSONObject t = terminal(s, p);
			if (t == null)
				return StubServer.fail("请先选择儿童机");
			return StubServer.ok().put("cpxh", t.getString("model")).put("jqch", t.getString("imei"))
					.put("jhzh", t.getString("account")).put("zcsj", t.getString("regtime")).put("dwlx", t.getString("loctype"))
					.put("jxs", t.getString("dealer")).put("xzdq", t.getString("region")).put("rjbb", t.getString("softversion"));
		});
		// 同伴：friends [{id, terminal, name, friendTerminalId}]，属于当前儿童机
		on(s, "listfriend", (r, p) -> {
			JSONObject t = terminal(s, p);
			if (t == null)
				return StubServer.fail("请先选择儿童机");
			JSONArray a = s.db.getJSONArray("friends"), fs = new JSONArray();
			for (int i = 0; i < a.length(); i++) {
				JSONObject f = a.getJSONObject(i);
				if (f.getString("terminal").equals(t.getString("id")))
					fs.put(new JSONObject().put("tfId", f.getString("id")).put("friendName", f.getString("name"))
							.put("friendTerminalId", f.getString("friendTerminalId")));
			}
			return StubServer.ok().put("friends", fs);
		});
		on(s, "savefriend", (r, p) -> {
			JSONObject t = terminal(s, p);
			if (t == null)
				return StubServer.fail("请先选择儿童机");
			s.db.getJSONArray("friends").put(new JSONObject().put("id", s.newId("f")).put("terminal", t.getString("id"))
					.put("name", r.get("friendName")).put("friendTerminalId", r.get("friendTerminalId")));
			return StubServer.ok();
		});
		on(s, "updatefriend", (r, p) -> {
			JSONObject f = friend(s, r, p);
			if (f == null)
				return StubServer.fail("没有这个同伴");
			f.put("name", r.get("friendName"));
			return StubServer.ok();
		});
		on(s, "deletefriend", (r, p) -> {
			JSONObject f = friend(s, r, p);
			if (f == null)
				return StubServer.fail("没有这个同伴");
			JSONArray a = s.db.getJSONArray("friends");
			a.remove(indexOf(a, f));
			return StubServer.ok();
		});
		on(s, "syncfriend", (r, p) -> {
			JSONObject t = terminal(s, p);
			if (t == null)
				return StubServer.fail("请先选择儿童机");
			command(t, "syncfriend");
			return StubServer.ok();
		});
		settings(s, "/wx/family/basesetting/index.jsp", "绑定亲情号码");
		settings(s, "/wx/family/systemsetting/index.jsp", "安全管理");
		settings(s, "/wx/family/sallite/sySet1.jsp", "其他设置");
	}

	interface Handler {
		JSONObject handle(Request r, JSONObject p) throws Exception;
	}

	// 家长的服务：p 为 token 所属的家长
	private static void on(StubServer s, String service, Handler h) {
		s.on("parent", service, r -> r.user() == null ? StubServer.fail("登录已过期，请重新登录") : h.handle(r, r.user()));
	}

	// 当前儿童机：家长选中的 ptidck，否则当前孩子的儿童机；都没有为 null
	public static JSONObject terminal(StubServer s, JSONObject p) throws JSONException {
		String id = p.getString("ptidck");
		if (id.length() == 0) {
			JSONObject st = student(s, p, p.getString("stidck"));
			id = st == null ? "" : st.getString("terminal");
		}
		return indexOf(p.getJSONArray("terminals"), id) < 0 ? null : s.find("terminals", id);
	}

	// 设置页面的替身：说明是谁的设置
	private static void settings(StubServer s, String path, final String title) {
		s.page(path, r -> {
			JSONObject p = r.user();
			JSONObject t = p == null || !p.has("terminals") ? null : terminal(s, p);
			r.html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3>"
					+ (p == null ? "<p>请先登录</p>" : "<p>家长：" + p.getString("name") + "</p><p>儿童机："
							+ (t == null ? "无" : t.getString("account")) + "</p>") + "</body></html>";
			return null;
		});
	}

	private static void command(JSONObject t, String act) throws JSONException {
		if (!t.has("commands"))
			t.put("commands", new JSONArray());
		t.getJSONArray("commands").put(new JSONObject().put("act", act).put("time", System.currentTimeMillis()));
	}

	private static JSONObject friend(StubServer s, Request r, JSONObject p) throws JSONException {
		JSONObject t = terminal(s, p), f = s.find("friends", r.get("tfId"));
		return t == null || f == null || !f.getString("terminal").equals(t.getString("id")) ? null : f;
	}

	// 绑定页的全部数据：student[] {id, name, terminalId, rfidId}，terminal[] {id, terminalId, softVersion, phoneId}
	private static JSONObject page(StubServer s, JSONObject p) throws JSONException {
		JSONArray sts = new JSONArray(), ts = new JSONArray(), ids = p.getJSONArray("terminals");
		for (JSONObject st : students(s, p)) {
			JSONObject t = s.find("terminals", st.getString("terminal"));
			sts.put(new JSONObject().put("id", st.getString("id")).put("name", st.getString("name"))
					.put("terminalId", t == null ? "" : t.getString("account")).put("rfidId", st.getString("card")));
		}
		for (int i = 0; i < ids.length(); i++) {
			JSONObject t = s.find("terminals", ids.getString(i));
			ts.put(new JSONObject().put("id", t.getString("id")).put("terminalId", t.getString("account"))
					.put("softVersion", t.getString("softversion")).put("phoneId", t.getString("id")));
		}
		return StubServer.ok().put("student", sts).put("terminal", ts);
	}

	private static JSONObject[] students(StubServer s, JSONObject p) throws JSONException {
		JSONArray ids = p.getJSONArray("students");
		JSONObject[] a = new JSONObject[ids.length()];
		for (int i = 0; i < a.length; i++)
			a[i] = s.find("students", ids.getString(i));
		return a;
	}

	private static JSONObject student(StubServer s, JSONObject p, String id) throws JSONException {
		return indexOf(p.getJSONArray("students"), id) < 0 ? null : s.find("students", id);
	}

	private static int indexOf(JSONArray a, Object o) {
		for (int i = 0; i < a.length(); i++)
			if (a.opt(i) == o || a.opt(i).equals(o))
				return i;
		return -1;
	}
}
