// 学校后台的替身（本项目没有真正的后台）：家长的短信验证码、注册、找回密码、修改密码。
// 不真发短信：发出的验证码记在 db.smscodes {手机号: {code, type}}（type 1 注册，2 找回密码）。
package com.qualero.stub;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginServices {

	private static final Random RANDOM = new Random();

	static void register(final StubServer s) {
		s.on("parent", "code", r -> {
			String phone = r.get("phone"), type = r.get("type");
			String captcha = s.db.optString("captcha");
			if (captcha.length() == 0 || !captcha.equals(r.get("imgCode")))
				return StubServer.fail("图片验证码错误");
			s.db.put("captcha", ""); // 图片验证码只用一次
			boolean known = byPhone(s, phone) != null;
			if ("1".equals(type) && known)
				return StubServer.fail("该手机号已注册");
			if (!"1".equals(type) && !known)
				return StubServer.fail("该手机号未注册");
			s.db.getJSONObject("smscodes").put(phone,
					new JSONObject().put("code", String.format("%06d", RANDOM.nextInt(1000000))).put("type", type));
			return StubServer.ok();
		});
		s.on("parent", "register", r -> {
			String phone = r.get("phone");
			if (!useCode(s, phone, "1", r.get("code")))
				return StubServer.fail("验证码错误");
			if (byPhone(s, phone) != null)
				return StubServer.fail("该手机号已注册");
			JSONObject p = new JSONObject().put("id", s.newId("p")).put("loginName", phone).put("password", r.get("passwd"))
					.put("name", phone).put("phone", phone).put("students", new JSONArray()).put("terminals", new JSONArray())
					.put("stidck", "").put("ptidck", "").put("htrack", false).put("isgps", 0);
			s.db.getJSONArray("parents").put(p);
			return AccountServices.parentSession(s, p, AccountServices.newToken(s, "parent", p.getString("id")));
		});
		s.on("parent", "resetPasswd", r -> {
			String phone = r.get("phone");
			JSONObject p = byPhone(s, phone);
			if (p == null || !useCode(s, phone, "2", r.get("code")))
				return StubServer.fail("验证码错误");
			p.put("password", r.get("passwd"));
			return AccountServices.parentSession(s, p, AccountServices.newToken(s, "parent", p.getString("id")));
		});
		// 修改密码：旧 token 作废，答复新 token
		s.on("parent", "changePasswd", r -> {
			JSONObject p = r.user();
			if (p == null)
				return StubServer.fail("登录已过期，请重新登录");
			if (!p.getString("password").equals(r.get("loginPwd")))
				return StubServer.fail("旧密码错误");
			p.put("password", r.get("newPwd"));
			s.db.getJSONObject("tokens").remove(r.token());
			return StubServer.ok().put("token", AccountServices.newToken(s, "parent", p.getString("id")));
		});
	}

	// 手机号（或登录名）所属的家长
	private static JSONObject byPhone(StubServer s, String phone) throws JSONException {
		JSONArray a = s.db.getJSONArray("parents");
		for (int i = 0; phone != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (phone.equals(o.optString("phone")) || phone.equals(o.optString("loginName")))
				return o;
		}
		return null;
	}

	// 核对并用掉发出的短信验证码
	private static boolean useCode(StubServer s, String phone, String type, String code) throws JSONException {
		JSONObject codes = s.db.getJSONObject("smscodes"), c = phone == null ? null : codes.optJSONObject(phone);
		if (c == null || !type.equals(c.optString("type")) || !c.optString("code").equals(code))
			return false;
		codes.remove(phone);
		return true;
	}
}
