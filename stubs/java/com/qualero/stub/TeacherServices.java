// 学校后台的替身（本项目没有真正的后台）：老师端——收到 / 已发信息（db.messages，与家长端共用，格式见 seed.json）、
// 发信给学生家长或整班家长、通讯录（学生与家长的增删改查）、班级考勤统计（db.attendance，有 date 的记录）、修改密码。
package com.qualero.stub;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherServices {

	static void register(final StubServer s) {
		s.on("teacher", "moreRecMsg", r -> {
			String t = teacher(r).getString("id");
			List<JSONObject> list = new ArrayList<JSONObject>();
			int unread = 0;
			JSONArray ms = s.db.getJSONArray("messages");
			for (int i = 0; i < ms.length(); i++) {
				JSONObject m = ms.getJSONObject(i), to = MsgServices.entry(m, "teacher", t);
				if (to != null && !to.optBoolean("deleted")) {
					list.add(m);
					unread += to.optInt("read") == 1 ? 0 : 1;
				}
			}
			JSONArray out = new JSONArray();
			for (JSONObject m : MsgServices.page(list, r)) {
				JSONObject from = m.getJSONObject("from");
				out.put(item(m).put("name", from.getString("name")).put("studentid", from.optString("student"))
						.put("isread", MsgServices.entry(m, "teacher", t).optInt("read")));
			}
			JSONObject a = StubServer.ok().put("msgs", out);
			return "1".equals(r.get("nuc")) ? a.put("unreadc", unread) : a;
		});
		s.on("teacher", "readRecMsg", r -> {
			JSONObject to = received(s, r, r.get("msgid"));
			if (to == null)
				return StubServer.fail("信息不存在");
			to.put("read", 1);
			return StubServer.ok();
		});
		s.on("teacher", "delRecMsg", r -> {
			for (String id : r.get("msgids").split(",")) {
				JSONObject to = received(s, r, id);
				if (to == null)
					return StubServer.fail("信息不存在");
				to.put("deleted", true);
			}
			return StubServer.ok();
		});
		s.on("teacher", "moreSendMsg", r -> {
			JSONObject t = teacher(r);
			List<JSONObject> list = new ArrayList<JSONObject>();
			JSONArray ms = s.db.getJSONArray("messages");
			for (int i = 0; i < ms.length(); i++)
				if (mine(ms.getJSONObject(i), t))
					list.add(ms.getJSONObject(i));
			JSONArray out = new JSONArray();
			for (JSONObject m : MsgServices.page(list, r)) {
				// 收信人：整班发的是班级名，否则各学生的家长
				JSONArray sendto = new JSONArray(), bs = m.optJSONArray("banjis"), to = m.getJSONArray("to");
				String name = "";
				for (int i = 0; i < (bs != null ? bs.length() : to.length()); i++) {
					String n = bs != null ? AccountServices.banjiName(s, bs.getString(i)) : parentOf(s, to.getJSONObject(i).getString("id")).optString("name", to.getJSONObject(i).getString("name"));
					sendto.put(new JSONObject().put("pname", n));
					name += (i > 0 ? "、" : "") + n;
				}
				out.put(item(m).put("name", name).put("sendto", sendto));
			}
			return StubServer.ok().put("msgs", out);
		});
		s.on("teacher", "delSendMsg", r -> {
			JSONObject t = teacher(r);
			for (String id : r.get("msgids").split(",")) {
				JSONObject m = s.find("messages", id);
				if (m == null || !mine(m, t) && !AdminServices.sentNotice(m, t))
					return StubServer.fail("信息不存在");
				m.put("senderDeleted", true);
			}
			return StubServer.ok();
		});
		// students：每个学生的家长在该孩子的收件箱收到；banjis：这些班的每个学生
		s.on("teacher", "sendMsg", r -> {
			JSONObject t = teacher(r);
			JSONArray to = new JSONArray(), banjis = null, all = s.db.getJSONArray("students");
			if (r.get("banjis") != null) {
				banjis = new JSONArray();
				for (String id : r.get("banjis").split(",")) {
					if (s.find("banjis", id) == null)
						return StubServer.fail("班级不存在");
					banjis.put(id);
					for (int i = 0; i < all.length(); i++)
						if (id.equals(all.getJSONObject(i).getString("banji")))
							to.put(recipient(all.getJSONObject(i)));
				}
			} else {
				for (String id : r.get("students").split(",")) {
					JSONObject st = s.find("students", id);
					if (st == null)
						return StubServer.fail("收信人不存在");
					to.put(recipient(st));
				}
			}
			JSONObject m = new JSONObject().put("id", s.newId("")).put("time", System.currentTimeMillis())
					.put("msgtype", Integer.parseInt(r.get("msgtype"))).put("content", r.get("content")).put("kind", "msg")
					.put("from", new JSONObject().put("type", "teacher").put("id", t.getString("id")).put("name", t.getString("name")))
					.put("to", to).put("senderDeleted", false);
			if (banjis != null)
				m.put("banjis", banjis);
			s.db.getJSONArray("messages").put(m);
			return StubServer.ok();
		});
		s.on("teacher", "queryStudents", r -> {
			teacher(r);
			List<String> ids = Arrays.asList(r.get("banjiIds").split(","));
			JSONArray out = new JSONArray(), all = s.db.getJSONArray("students");
			for (int i = 0; i < all.length(); i++) {
				JSONObject st = all.getJSONObject(i), p = parentOf(s, st.getString("id"));
				if (ids.contains(st.getString("banji")))
					out.put(new JSONObject().put("id", st.getString("id")).put("parentName", p.optString("name"))
							.put("parentPhone", p.optString("phone")));
			}
			return StubServer.ok().put("students", out);
		});
		// 学生不存在：成功但无 id
		s.on("teacher", "queryStudent", r -> {
			teacher(r);
			JSONObject st = s.find("students", r.get("id"));
			if (st == null)
				return StubServer.ok();
			JSONObject p = parentOf(s, st.getString("id"));
			return StubServer.ok().put("id", st.getString("id")).put("name", st.getString("name")).put("banjiId", st.getString("banji"))
					.put("number", st.getString("number")).put("gender", st.getInt("gender")).put("birthday", st.getString("birthday"))
					.put("parentName", p.getString("name")).put("parentPhone", p.getString("phone"));
		});
		// 班主任添加学生；家长按手机号找，没有就新建（初始密码为手机号后 6 位）
		s.on("teacher", "addStudent", r -> {
			head(r, r.get("banjiId"));
			JSONObject p = null;
			JSONArray ps = s.db.getJSONArray("parents");
			for (int i = 0; i < ps.length(); i++)
				if (r.get("parentPhone").equals(ps.getJSONObject(i).getString("phone")))
					p = ps.getJSONObject(i);
			String id = s.newId("s");
			if (p == null) {
				String phone = r.get("parentPhone");
				ps.put(p = new JSONObject().put("id", s.newId("p")).put("loginName", phone).put("password", phone.substring(phone.length() - 6))
						.put("name", r.get("parentName")).put("phone", phone).put("students", new JSONArray()).put("terminals", new JSONArray())
						.put("stidck", id).put("ptidck", "").put("htrack", false).put("isgps", 0));
			}
			p.getJSONArray("students").put(id);
			s.db.getJSONArray("students").put(fill(new JSONObject().put("id", id).put("banji", r.get("banjiId"))
					.put("parent", p.getString("id")).put("terminal", "").put("card", ""), r));
			return StubServer.ok().put("id", id).put("parentName", p.getString("name")).put("parentPhone", p.getString("phone"));
		});
		s.on("teacher", "editStudent", r -> {
			JSONObject st = student(s, r);
			fill(st, r);
			parentOf(s, st.getString("id")).put("name", r.get("parentName")).put("phone", r.get("parentPhone"));
			return StubServer.ok();
		});
		s.on("teacher", "deleteStudent", r -> {
			JSONObject st = student(s, r), p = parentOf(s, st.getString("id"));
			remove(s.db.getJSONArray("students"), st);
			remove(p.getJSONArray("students"), st.getString("id"));
			if (st.getString("id").equals(p.optString("stidck")))
				p.put("stidck", p.getJSONArray("students").length() > 0 ? p.getJSONArray("students").getString(0) : "");
			return StubServer.ok();
		});
		s.on("teacher", "queryCheckStat", r -> {
			teacher(r);
			return checkStat(s, r.get("banjiId"), r.get("date")).put("result", StubServer.ok().get("result"));
		});
		// 旧密码明文，与存的 MD5 比；旧 token 作废，答复新 token
		s.on("teacher", "changePasswd", r -> {
			JSONObject t = teacher(r);
			if (!t.getString("password").equalsIgnoreCase(md5(r.get("loginPwd"))))
				return StubServer.fail("旧密码错误");
			t.put("password", md5(r.get("newPwd")));
			s.db.getJSONObject("tokens").remove(r.token());
			return StubServer.ok().put("token", AccountServices.newToken(s, "teacher", t.getString("id")));
		});
	}

	// 某班某天：学生人数、有异常记录的学生数、当天每条进出记录（按时间）
	static JSONObject checkStat(StubServer s, String banji, String date) throws JSONException {
		int total = 0;
		List<String> warn = new ArrayList<String>();
		List<JSONObject> recs = new ArrayList<JSONObject>();
		JSONArray sts = s.db.getJSONArray("students"), a = s.db.getJSONArray("attendance");
		for (int i = 0; i < sts.length(); i++) {
			JSONObject st = sts.getJSONObject(i);
			if (!st.getString("banji").equals(banji))
				continue;
			total++;
			for (int j = 0; j < a.length(); j++) {
				JSONObject o = a.getJSONObject(j);
				if (!st.getString("id").equals(o.getString("student")) || !date.equals(o.optString("date")))
					continue;
				recs.add(new JSONObject().put("name", st.getString("name")).put("time", o.getString("time")).put("io", o.getString("io"))
						.put("warn", o.has("warn") ? o.getString("warn") : "in".equals(o.getString("io")) ? "到校" : "离校"));
				if (o.has("warn") && !warn.contains(st.getString("id")))
					warn.add(st.getString("id"));
			}
		}
		recs.sort((x, y) -> x.optString("time").compareTo(y.optString("time")));
		return new JSONObject().put("totalCount", total).put("warnCount", warn.size()).put("checkInfo", new JSONArray(recs));
	}

	private static JSONObject teacher(Request r) throws Exception {
		JSONObject t = r.user();
		if (t == null)
			throw new Exception("登录已过期，请重新登录");
		return t;
	}

	// 当前老师须是该班班主任
	private static JSONObject head(Request r, String banji) throws Exception {
		JSONObject t = teacher(r);
		JSONArray m = t.optJSONArray("mbanji");
		for (int i = 0; m != null && i < m.length(); i++)
			if (m.getString(i).equals(banji))
				return t;
		throw new Exception("您不是该班班主任");
	}

	private static JSONObject student(StubServer s, Request r) throws Exception {
		JSONObject st = s.find("students", r.get("id"));
		if (st == null)
			throw new Exception("学生家长信息不存在");
		head(r, st.getString("banji"));
		return st;
	}

	private static JSONObject fill(JSONObject st, Request r) throws JSONException {
		return st.put("name", r.get("name")).put("number", r.get("number")).put("gender", Integer.parseInt(r.get("gender")))
				.put("birthday", r.get("birthday"));
	}

	private static JSONObject parentOf(StubServer s, String student) {
		JSONObject st = s.find("students", student);
		JSONObject p = st == null ? null : s.find("parents", st.optString("parent"));
		return p != null ? p : new JSONObject();
	}

	private static JSONObject recipient(JSONObject st) throws JSONException {
		return new JSONObject().put("type", "student").put("id", st.getString("id")).put("name", st.getString("name"))
				.put("read", 0).put("deleted", false);
	}

	// 两个列表共有的字段
	private static JSONObject item(JSONObject m) throws JSONException {
		return new JSONObject().put("msgid", m.getString("id")).put("time", m.getLong("time")).put("content", m.getString("content"))
				.put("msgtype", m.getInt("msgtype"))
				.put("timeshow", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(m.getLong("time"))));
	}

	// 老师自己发的普通信息（校园 / 班级通知不在此列）
	private static boolean mine(JSONObject m, JSONObject t) throws JSONException {
		JSONObject from = m.getJSONObject("from");
		return "teacher".equals(from.optString("type")) && t.getString("id").equals(from.optString("id"))
				&& "msg".equals(m.optString("kind", "msg")) && !m.optBoolean("senderDeleted");
	}

	private static JSONObject received(StubServer s, Request r, String id) throws Exception {
		JSONObject m = s.find("messages", id);
		return m == null ? null : MsgServices.entry(m, "teacher", teacher(r).getString("id"));
	}

	private static void remove(JSONArray a, Object o) {
		for (int i = 0; i < a.length(); i++)
			if (o.equals(a.opt(i)))
				a.remove(i--);
	}

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, d));
	}
}
