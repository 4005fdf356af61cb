// 学校后台的替身（本项目没有真正的后台）：家长端信息——收件箱（全部 / 请假回复 / 作业）、已发（全部 / 请假）、
// 阅读、删除、发信给老师、可选的老师。信息存在 db.messages（与老师端共用，格式见 seed.json），家长按所选孩子 stidck 收发。
package com.qualero.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgServices {

	static void register(final StubServer s) {
		s.on("parent", "moreRecMsg", r -> recList(s, r, 0));
		s.on("parent", "moreQingjiaRecMsg", r -> recList(s, r, 1));
		s.on("parent", "moreZuoyeRecMsg", r -> recList(s, r, 2));
		s.on("parent", "moreSendMsg", r -> sendList(s, r, false));
		s.on("parent", "moreQingjiaSendMsg", r -> sendList(s, r, true));
		s.on("parent", "readRecMsg", r -> {
			JSONObject to = received(s, r);
			if (to == null)
				return StubServer.fail("信息不存在");
			to.put("read", 1);
			return StubServer.ok();
		});
		s.on("parent", "delRecMsg", r -> {
			JSONObject to = received(s, r);
			if (to == null)
				return StubServer.fail("信息不存在");
			to.put("deleted", true);
			return StubServer.ok();
		});
		s.on("parent", "readSendMsg", r -> {
			JSONObject m = sent(s, r);
			if (m == null)
				return StubServer.fail("信息不存在");
			return StubServer.ok().put("detail", new JSONObject().put("readst", readst(m)));
		});
		s.on("parent", "delSendMsg", r -> {
			JSONObject m = sent(s, r);
			if (m == null)
				return StubServer.fail("信息不存在");
			m.put("senderDeleted", true);
			return StubServer.ok();
		});
		// 家长为所选孩子发给老师
		s.on("parent", "sendMsg", r -> {
			JSONObject p = r.user(), st = s.find("students", p.getString("stidck"));
			if (st == null)
				return StubServer.fail("请先选择孩子");
			JSONArray to = new JSONArray();
			for (String id : r.get("teachers").split(",")) {
				JSONObject t = s.find("teachers", id);
				if (t == null)
					return StubServer.fail("收信人不存在");
				to.put(new JSONObject().put("type", "teacher").put("id", id).put("name", t.getString("name"))
						.put("read", 0).put("deleted", false));
			}
			JSONObject from = new JSONObject().put("type", "parent").put("id", p.getString("id"))
					.put("name", st.getString("name") + "家长").put("student", st.getString("id"));
			s.db.getJSONArray("messages").put(new JSONObject().put("id", s.newId("")).put("time", System.currentTimeMillis())
					.put("msgtype", Integer.parseInt(r.get("msgtype"))).put("content", r.get("msg")).put("kind", "msg")
					.put("from", from).put("to", to).put("senderDeleted", false));
			return StubServer.ok();
		});
		// 所选孩子班级的老师（班主任与任课老师）
		s.on("parent", "getTeachers", r -> {
			JSONObject st = s.find("students", r.user().getString("stidck"));
			JSONArray out = new JSONArray(), ts = s.db.getJSONArray("teachers");
			for (int i = 0; st != null && i < ts.length(); i++) {
				JSONObject t = ts.getJSONObject(i);
				if (has(t.optJSONArray("mbanji"), st.getString("banji")) || has(t.optJSONArray("nbanji"), st.getString("banji")))
					out.put(new JSONObject().put("tid", t.getString("id")).put("tsname", t.getString("name"))
							.put("coursename", t.optString("course")));
			}
			return StubServer.ok().put("teachers", out);
		});
	}

	// which: 0 全部，1 请假的回复（1002），2 作业（类别 1，且不在家长发起的会话中）
	private static JSONObject recList(StubServer s, Request r, int which) throws JSONException {
		String st = r.user().getString("stidck");
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray ms = s.db.getJSONArray("messages");
		for (int i = 0; i < ms.length(); i++) {
			JSONObject m = ms.getJSONObject(i), to = entry(m, "student", st);
			int type = m.getInt("msgtype");
			if (to != null && !to.optBoolean("deleted")
					&& (which == 0 || which == 1 && type == 1002 || which == 2 && type % 1000 == 1 && type / 1000 != 1))
				list.add(m);
		}
		JSONArray out = new JSONArray();
		for (JSONObject m : page(list, r)) {
			JSONObject from = m.getJSONObject("from");
			out.put(new JSONObject().put("username", from.getString("name")).put("msgid", m.getString("id"))
					.put("time", m.getLong("time")).put("content", m.getString("content")).put("teacherid", from.getString("id"))
					.put("timeshow", timeshow(m)).put("isread", entry(m, "student", st).getInt("read"))
					.put("msgtype", m.getInt("msgtype")).put("canreply", "msg".equals(m.optString("kind", "msg")))
					.put("candelete", true));
		}
		return StubServer.ok().put("msgs", out);
	}

	// 家长为所选孩子发出的；qingjia：请假（新请假 2，或家长发起会话中的 1002）
	private static JSONObject sendList(StubServer s, Request r, boolean qingjia) throws JSONException {
		JSONObject p = r.user();
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray ms = s.db.getJSONArray("messages");
		for (int i = 0; i < ms.length(); i++) {
			JSONObject m = ms.getJSONObject(i);
			int type = m.getInt("msgtype");
			if (mine(m, p) && !m.optBoolean("senderDeleted") && (!qingjia || type % 1000 == 2 && type / 1000 != 2))
				list.add(m);
		}
		JSONArray out = new JSONArray();
		for (JSONObject m : page(list, r)) {
			String names = "";
			JSONArray to = m.getJSONArray("to");
			for (int i = 0; i < to.length(); i++)
				names += (i > 0 ? "," : "") + to.getJSONObject(i).getString("name");
			out.put(new JSONObject().put("username", names).put("msgid", m.getString("id")).put("time", m.getLong("time"))
					.put("content", m.getString("content")).put("timeshow", timeshow(m)).put("msgtype", m.getInt("msgtype"))
					.put("readst", readst(m)));
		}
		return StubServer.ok().put("msgs", out);
	}

	// 分页：last=0 最新 count 条（新→旧）；last>0 早于 last（新→旧）；last<0 晚于 -last 的最早 count 条（旧→新）
	public static List<JSONObject> page(List<JSONObject> list, Request r) {
		long last = Long.parseLong(r.get("last"));
		int count = Integer.parseInt(r.get("count"));
		list.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < list.size() && out.size() < count; i++) {
			JSONObject m = list.get(last < 0 ? list.size() - 1 - i : i);
			long t = m.optLong("time");
			if (last == 0 || last > 0 && t < last || last < 0 && t > -last)
				out.add(m);
		}
		return out;
	}

	private static JSONArray readst(JSONObject m) throws JSONException {
		JSONArray out = new JSONArray(), to = m.getJSONArray("to");
		for (int i = 0; i < to.length(); i++)
			out.put(new JSONObject().put("tnamer", to.getJSONObject(i).getString("name"))
					.put("read", to.getJSONObject(i).optInt("read") == 1 ? "已读" : "未读"));
		return out;
	}

	private static String timeshow(JSONObject m) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(m.optLong("time")));
	}

	// 所选孩子收到的这条信息的收件项
	private static JSONObject received(StubServer s, Request r) throws JSONException {
		JSONObject m = s.find("messages", r.get("msgid"));
		return m == null ? null : entry(m, "student", r.user().getString("stidck"));
	}

	private static JSONObject sent(StubServer s, Request r) throws JSONException {
		JSONObject m = s.find("messages", r.get("msgid"));
		return m != null && mine(m, r.user()) ? m : null;
	}

	private static boolean mine(JSONObject m, JSONObject p) throws JSONException {
		JSONObject from = m.getJSONObject("from");
		return "parent".equals(from.optString("type")) && p.getString("id").equals(from.optString("id"))
				&& p.getString("stidck").equals(from.optString("student"));
	}

	static JSONObject entry(JSONObject m, String type, String id) {
		JSONArray to = m.optJSONArray("to");
		for (int i = 0; to != null && i < to.length(); i++) {
			JSONObject e = to.optJSONObject(i);
			if (type.equals(e.optString("type")) && id.equals(e.optString("id")))
				return e;
		}
		return null;
	}

	static boolean has(JSONArray a, String v) {
		for (int i = 0; v != null && a != null && i < a.length(); i++)
			if (v.equals(a.optString(i)))
				return true;
		return false;
	}
}
