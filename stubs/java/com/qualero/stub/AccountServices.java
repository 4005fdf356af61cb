// 学校后台的替身（本项目没有真正的后台）：版本、登录、验证登录、图片验证码、升级文件。
package com.qualero.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountServices {

	// 3x5 点阵数字，每行一个八进制位
	private static final int[] FONT = { 075557, 026227, 071747, 071717, 055711, 074717, 074757, 071111, 075757, 075717 };
	private static final Random RANDOM = new Random();

	static void register(final StubServer s) {
		s.on("parent", "version", r -> StubServer.ok().put("versioninfo", s.db.getJSONObject("version")));
		s.on("parent", "login", r -> {
			JSONObject p = byLoginName(s, "parents", r.get("loginName"));
			if (p == null || !p.getString("password").equals(r.get("loginPwd")))
				return StubServer.fail("用户名或密码错误");
			return parentSession(s, p, newToken(s, "parent", p.getString("id")));
		});
		s.on("parent", "verifyLogin", r -> {
			JSONObject p = r.user();
			return p == null ? StubServer.fail("登录已过期，请重新登录") : parentSession(s, p, r.token());
		});
		s.on("teacher", "login", r -> {
			JSONObject t = byLoginName(s, "teachers", r.get("loginName"));
			if (t == null || !t.getString("password").equalsIgnoreCase(String.valueOf(r.get("loginPwd"))))
				return StubServer.fail("用户名或密码错误");
			return teacherSession(s, t, newToken(s, "teacher", t.getString("id")));
		});
		s.on("teacher", "verifyLogin", r -> {
			JSONObject t = r.user();
			return t == null ? StubServer.fail("登录已过期，请重新登录") : teacherSession(s, t, r.token());
		});
		// 图片验证码：4 位数字，记在 db.captcha（最后发出的那个）
		s.on("parent", "validateImg", r -> {
			String code = String.format("%04d", RANDOM.nextInt(10000));
			s.db.put("captcha", code);
			r.body = png(code);
			return null;
		});
		// 升级文件（version.Url 所指）
		s.page(URI.create(s.db.optJSONObject("version").optString("Url")).getPath(), r -> {
			r.body = new byte[1024];
			r.body[0] = 'P';
			r.body[1] = 'K';
			return null;
		});
	}

	// 新 token，记在 db.tokens {token: {type, id}}
	public static String newToken(StubServer s, String type, String id) throws JSONException {
		String token = UUID.randomUUID().toString().replace("-", "");
		s.db.getJSONObject("tokens").put(token, new JSONObject().put("type", type).put("id", id));
		return token;
	}

	// 家长登录答复（即 menuinfo）：login / verifyLogin / changeStudent / changeTerminal / resetPasswd 等共用
	public static JSONObject parentSession(StubServer s, JSONObject p, String token) throws JSONException {
		String stidck = p.optString("stidck"), ptidck = p.optString("ptidck");
		JSONObject a = StubServer.ok().put("token", token).put("htrack", p.optBoolean("htrack")).put("isgps", p.optInt("isgps"))
				.put("stidck", stidck).put("pid", p.getString("id")).put("ptidck", ptidck)
				.put("stnameck", "").put("stclassck", "").put("ptterminalidck", "");
		JSONArray sts = new JSONArray(), ids = p.optJSONArray("students");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject st = s.find("students", ids.getString(i));
			if (st == null)
				continue;
			JSONObject t = s.find("terminals", st.optString("terminal"));
			String banji = banjiName(s, st.optString("banji"));
			sts.put(new JSONObject().put("stname", st.getString("name")).put("stid", st.getString("id")).put("stclass", banji)
					.put("stterminalid", t == null ? "" : t.getString("account")));
			if (st.getString("id").equals(stidck))
				a.put("stnameck", st.getString("name")).put("stclassck", banji);
		}
		JSONArray pts = new JSONArray();
		ids = p.optJSONArray("terminals");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject t = s.find("terminals", ids.getString(i));
			if (t == null)
				continue;
			pts.put(new JSONObject().put("ptterminalid", t.getString("account")).put("ptid", t.getString("id"))
					.put("ptsoftversion", t.optString("softversion")));
			if (t.getString("id").equals(ptidck))
				a.put("ptterminalidck", t.getString("account"));
		}
		return a.put("sts", sts).put("pts", pts);
	}

	// 老师登录答复
	public static JSONObject teacherSession(StubServer s, JSONObject t, String token) throws JSONException {
		return StubServer.ok().put("token", token).put("name", t.getString("name"))
				.put("school", s.db.getJSONObject("school").getString("name"))
				.put("mbanji", banjis(s, t.optJSONArray("mbanji"))).put("nbanji", banjis(s, t.optJSONArray("nbanji")))
				.put("userId", t.getString("id")).put("role", t.optString("role", "0"));
	}

	static String banjiName(StubServer s, String id) {
		JSONObject b = s.find("banjis", id);
		return b == null ? "" : b.optString("name");
	}

	private static JSONArray banjis(StubServer s, JSONArray ids) throws JSONException {
		JSONArray a = new JSONArray();
		for (int i = 0; ids != null && i < ids.length(); i++)
			a.put(new JSONObject().put("id", ids.getString(i)).put("name", banjiName(s, ids.getString(i))));
		return a;
	}

	private static JSONObject byLoginName(StubServer s, String table, String loginName) {
		JSONArray a = s.db.optJSONArray(table);
		for (int i = 0; loginName != null && a != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (o != null && loginName.equals(o.optString("loginName")))
				return o;
		}
		return null;
	}

	private static byte[] png(String code) throws Exception {
		BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xEEF2F7));
		g.fillRect(0, 0, 100, 40);
		g.setColor(new Color(0x1F3A68));
		for (int d = 0; d < code.length(); d++) {
			int bits = FONT[code.charAt(d) - '0'];
			for (int row = 0; row < 5; row++)
				for (int col = 0; col < 3; col++)
					if ((bits >> (3 * (4 - row) + 2 - col) & 1) != 0)
						g.fillRect(8 + d * 24 + col * 6, 5 + row * 6, 6, 6);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
