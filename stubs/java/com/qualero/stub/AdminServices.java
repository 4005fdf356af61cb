// 学校后台的替身（本项目没有真正的后台）：校管理员——校园通知 / 班级通知（发出与已发列表，存在 db.messages），
// 全校班级，全校考勤统计，学生手机设置 db.phonesets {id, totype 2 全校 / 1 班级, toid, enabled, studyforbiddenkey,
// schooltimerange, autotrunoffon, changed}。同步不指挥任何设备，只记在 db.phonesyncs {time, teacher, phonesets}。
package com.qualero.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminServices {

	static final int SCHOOL = 7, BANJI = 6; // 信息类别：校园通知、班级通知（msgtype = 2000 + 类别）

	static void register(final StubServer s) {
		// 全校每个学生（即其家长）都收到
		s.on("teacher", "sendSchoolMsg", r -> {
			send(s, r, admin(r), SCHOOL, s.db.getJSONArray("students"), null).put("title", r.get("title"));
			return StubServer.ok();
		});
		s.on("teacher", "sendBanjiMsg", r -> {
			JSONObject t = admin(r);
			JSONArray banjis = new JSONArray(), sts = new JSONArray(), all = s.db.getJSONArray("students");
			for (String id : r.get("banjis").split(",")) {
				if (s.find("banjis", id) == null)
					return StubServer.fail("班级不存在");
				banjis.put(id);
				for (int i = 0; i < all.length(); i++)
					if (id.equals(all.getJSONObject(i).getString("banji")))
						sts.put(all.getJSONObject(i));
			}
			send(s, r, t, BANJI, sts, banjis);
			return StubServer.ok();
		});
		s.on("teacher", "moreSchoolSendMsg", r -> sentList(s, r, SCHOOL));
		s.on("teacher", "moreBanjiSendMsg", r -> sentList(s, r, BANJI));
		s.on("teacher", "queryAllBanji", r -> {
			admin(r);
			JSONArray out = new JSONArray(), bs = s.db.getJSONArray("banjis");
			for (int i = 0; i < bs.length(); i++)
				out.put(new JSONObject().put("id", bs.getJSONObject(i).getString("id")).put("name", bs.getJSONObject(i).getString("name")));
			return StubServer.ok().put("banjis", out);
		});
		// 全校与各班当天的人数、考勤异常人数（各班数字与 queryCheckStat 一致）
		s.on("teacher", "querySchoolCheckStat", r -> {
			admin(r);
			int total = 0, warn = 0;
			JSONArray out = new JSONArray(), bs = s.db.getJSONArray("banjis");
			for (int i = 0; i < bs.length(); i++) {
				JSONObject b = bs.getJSONObject(i), stat = TeacherServices.checkStat(s, b.getString("id"), r.get("date"));
				out.put(new JSONObject().put("id", b.getString("id")).put("name", b.getString("name"))
						.put("sc", stat.getInt("totalCount")).put("wc", stat.getInt("warnCount")));
				total += stat.getInt("totalCount");
				warn += stat.getInt("warnCount");
			}
			return StubServer.ok().put("studentTotal", total).put("warnTotal", warn).put("checkInfo", out);
		});
		s.on("teacher", "queryPhoneSet", r -> {
			admin(r);
			JSONArray sets = new JSONArray(), ps = phonesets(s);
			long changed = 0;
			for (int i = 0; i < ps.length(); i++) {
				JSONObject p = ps.getJSONObject(i);
				sets.put(new JSONObject().put("id", p.getInt("id")).put("enabled", p.getInt("enabled"))
						.put("totype", p.getInt("totype")).put("toid", p.getString("toid")));
				changed = Math.max(changed, p.optLong("changed"));
			}
			JSONArray syncs = s.db.optJSONArray("phonesyncs");
			boolean sync = syncs != null && syncs.length() > 0 && syncs.getJSONObject(syncs.length() - 1).getLong("time") >= changed;
			return StubServer.ok().put("banjis", s.db.getJSONArray("banjis")).put("phonesets", sets).put("issync", sync);
		});
		s.on("teacher", "syncPhoneSet", r -> {
			JSONObject t = admin(r);
			JSONArray ids = new JSONArray(), ps = phonesets(s);
			for (int i = 0; i < ps.length(); i++)
				if (ps.getJSONObject(i).getInt("enabled") == 1)
					ids.put(ps.getJSONObject(i).getInt("id"));
			if (s.db.optJSONArray("phonesyncs") == null)
				s.db.put("phonesyncs", new JSONArray());
			s.db.getJSONArray("phonesyncs").put(new JSONObject().put("time", System.currentTimeMillis())
					.put("teacher", t.getString("id")).put("phonesets", ids));
			return StubServer.ok();
		});
		s.on("teacher", "findPhoneSet", r -> {
			JSONObject p = phoneset(s, r);
			return StubServer.ok().put("studyforbiddenkey", p.getInt("studyforbiddenkey"))
					.put("schooltimerange", p.getString("schooltimerange")).put("autotrunoffon", p.getString("autotrunoffon"));
		});
		s.on("teacher", "enablePhoneSet", r -> {
			phoneset(s, r).put("enabled", Integer.parseInt(r.get("enabled"))).put("changed", System.currentTimeMillis());
			return StubServer.ok();
		});
		s.on("teacher", "addPhoneSet", r -> {
			admin(r);
			String to = r.get("toId");
			if (to.length() > 0 && s.find("banjis", to) == null)
				return StubServer.fail("班级不存在");
			JSONArray ps = phonesets(s);
			int id = 0;
			for (int i = 0; i < ps.length(); i++) {
				if (to.equals(ps.getJSONObject(i).getString("toid")))
					return StubServer.fail("该班级已有设置");
				id = Math.max(id, ps.getJSONObject(i).getInt("id"));
			}
			JSONObject p = new JSONObject().put("id", id + 1).put("totype", to.length() > 0 ? 1 : 2).put("toid", to).put("enabled", 1);
			ps.put(fill(p, r));
			return StubServer.ok();
		});
		s.on("teacher", "editPhoneSet", r -> {
			fill(phoneset(s, r), r);
			return StubServer.ok();
		});
	}

	// 当前用户须是校管理员
	private static JSONObject admin(Request r) throws Exception {
		JSONObject t = r.user();
		if (t == null)
			throw new Exception("登录已过期，请重新登录");
		if (!"1".equals(t.optString("role")))
			throw new Exception("没有权限");
		return t;
	}

	private static JSONObject send(StubServer s, Request r, JSONObject t, int kind, JSONArray sts, JSONArray banjis) throws JSONException {
		JSONArray to = new JSONArray();
		for (int i = 0; i < sts.length(); i++)
			to.put(new JSONObject().put("type", "student").put("id", sts.getJSONObject(i).getString("id"))
					.put("name", sts.getJSONObject(i).getString("name")).put("read", 0).put("deleted", false));
		JSONObject m = new JSONObject().put("id", s.newId("")).put("time", System.currentTimeMillis()).put("msgtype", 2000 + kind)
				.put("content", r.get("content")).put("notice", "1".equals(r.get("isnoticemsg")))
				.put("kind", kind == SCHOOL ? "school" : "banji").put("from", new JSONObject().put("type", "teacher")
						.put("id", t.getString("id")).put("name", t.getString("name")))
				.put("to", to).put("senderDeleted", false);
		if (banjis != null)
			m.put("banjis", banjis);
		s.db.getJSONArray("messages").put(m);
		return m;
	}

	// 本管理员发出的该类别通知；name / sendto：全校，或所发班级
	private static JSONObject sentList(StubServer s, Request r, int kind) throws Exception {
		JSONObject t = admin(r);
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray ms = s.db.getJSONArray("messages");
		for (int i = 0; i < ms.length(); i++)
			if (sentNotice(ms.getJSONObject(i), t) && ms.getJSONObject(i).getInt("msgtype") % 1000 == kind)
				list.add(ms.getJSONObject(i));
		JSONArray out = new JSONArray();
		for (JSONObject m : MsgServices.page(list, r)) {
			JSONArray sendto = new JSONArray(), bs = m.optJSONArray("banjis");
			String name = "";
			for (int i = 0; i < (bs == null ? 1 : bs.length()); i++) {
				String n = bs == null ? "全校" : AccountServices.banjiName(s, bs.getString(i));
				sendto.put(new JSONObject().put("pname", n));
				name += (i > 0 ? "、" : "") + n;
			}
			out.put(new JSONObject().put("name", name).put("msgid", m.getString("id")).put("time", m.getLong("time"))
					.put("timeshow", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(m.getLong("time"))))
					.put("content", m.getString("content")).put("msgtype", m.getInt("msgtype")).put("sendto", sendto));
		}
		return StubServer.ok().put("msgs", out);
	}

	// t 发出、未删的校园 / 班级通知（老师端 delSendMsg 也用）
	static boolean sentNotice(JSONObject m, JSONObject t) throws JSONException {
		JSONObject from = m.getJSONObject("from");
		int kind = m.getInt("msgtype") % 1000;
		return "teacher".equals(from.optString("type")) && t.getString("id").equals(from.optString("id"))
				&& (kind == SCHOOL || kind == BANJI) && !m.optBoolean("senderDeleted");
	}

	private static JSONArray phonesets(StubServer s) throws JSONException {
		if (s.db.optJSONArray("phonesets") == null)
			s.db.put("phonesets", new JSONArray());
		return s.db.getJSONArray("phonesets");
	}

	private static JSONObject phoneset(StubServer s, Request r) throws Exception {
		admin(r);
		JSONObject p = s.find("phonesets", r.get("id"));
		if (p == null)
			throw new Exception("设置不存在");
		return p;
	}

	private static JSONObject fill(JSONObject p, Request r) throws JSONException {
		return p.put("studyforbiddenkey", Integer.parseInt(r.get("studyForbiddenKey"))).put("schooltimerange", r.get("schoolTimeRange"))
				.put("autotrunoffon", r.get("autoTrunOffOn")).put("changed", System.currentTimeMillis());
	}
}
