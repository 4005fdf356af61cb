// 学校后台的替身（本项目没有真正的后台）：一次请求的参数、登录用户与原样答复（页面 html / 字节）。
package com.qualero.stub;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONObject;

public class Request {

	private final StubServer server;
	private final String app; // "parent" / "teacher"，页面为 null
	private final Map<String, String> params;
	private final String cookie;
	public String html; // 页面答复
	public byte[] body; // 原样字节答复（验证码图片、升级文件）

	Request(StubServer server, String app, Map<String, String> params, String cookie) {
		this.server = server;
		this.app = app;
		this.params = params;
		this.cookie = cookie;
	}

	// 表单 / 查询参数（UTF-8）
	static void parse(String s, Map<String, String> params) throws UnsupportedEncodingException {
		if (s == null || s.length() == 0)
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
			params.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	public String get(String name) {
		return params.get(name);
	}

	public StubServer server() {
		return server;
	}

	// 参数 token，否则 cookie token=
	public String token() {
		String t = params.get("token");
		if (t == null && cookie != null) {
			for (String c : cookie.split(";")) {
				c = c.trim();
				if (c.startsWith("token="))
					t = c.substring(6);
			}
		}
		return t;
	}

	// token 所属的家长或老师行（须与所访问的 app 相符），否则 null
	public JSONObject user() {
		JSONObject tokens = server.db.optJSONObject("tokens");
		String t = token();
		JSONObject e = tokens == null || t == null ? null : tokens.optJSONObject(t);
		if (e == null || (app != null && !app.equals(e.optString("type"))))
			return null;
		return server.find(e.optString("type") + "s", e.optString("id"));
	}
}
