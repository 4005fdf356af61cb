// 学校后台的替身（本项目没有真正的后台）：127.0.0.1 上的小 HTTP 服务，App 把它当作 HTTP 代理，按路径服务。
// 状态全在 db（启动时读 /stub/seed.json 的新副本），答复都由 db 与请求算出，写操作改 db。
package com.qualero.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	public interface Handler {
		JSONObject handle(Request r) throws Exception;
	}

	public final JSONObject db;
	private final HttpServer http;
	private final Map<String, Handler> services = new HashMap<String, Handler>();
	private final Map<String, Handler> pages = new HashMap<String, Handler>();
	private int seq = 1000;

	private StubServer(JSONObject db) throws IOException {
		this.db = db;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::serve);
	}

	public static StubServer start() throws IOException {
		InputStream in = StubServer.class.getResourceAsStream("/stub/seed.json");
		if (in == null)
			throw new IOException("/stub/seed.json not found");
		try {
			StubServer s = new StubServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
			Services.registerAll(s);
			s.http.start();
			return s;
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	// app: "parent" 或 "teacher"
	public void on(String app, String service, Handler h) {
		services.put(app + "/" + service, h);
	}

	public void page(String path, Handler h) {
		pages.put(path, h);
	}

	public JSONObject find(String table, String id) {
		JSONArray a = db.optJSONArray(table);
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (o != null && String.valueOf(id).equals(o.optString("id")))
				return o;
		}
		return null;
	}

	public synchronized String newId(String prefix) {
		return prefix + (++seq);
	}

	public static JSONObject ok() {
		return result(0, "");
	}

	public static JSONObject fail(String msg) {
		return result(1, msg);
	}

	private static JSONObject result(int code, String msg) {
		try {
			return new JSONObject().put("result", new JSONObject().put("errorcode", code).put("errormsg", msg));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = new HashMap<String, String>();
			Request.parse(ex.getRequestURI().getRawQuery(), params);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			ex.getRequestBody().transferTo(buf);
			Request.parse(buf.toString(StandardCharsets.UTF_8), params);
			String app = path.equals("/app/parent/parent.app") ? "parent" : path.equals("/app/teacher/teacher.app") ? "teacher" : null;
			Handler h = app != null ? services.get(app + "/" + params.get("s")) : pages.get(path);
			if (h == null && app == null) {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Request r = new Request(this, app, params, ex.getRequestHeaders().getFirst("Cookie"));
			String type;
			byte[] out;
			synchronized (this) {
				JSONObject json;
				if (h == null) {
					json = fail("未知服务：" + params.get("s"));
				} else {
					try {
						json = h.handle(r);
					} catch (Exception e) {
						e.printStackTrace();
						json = fail(e.getMessage() != null ? e.getMessage() : e.toString());
						r.html = null;
						r.body = null;
					}
				}
				if (r.html != null) {
					type = "text/html; charset=utf-8";
					out = r.html.getBytes(StandardCharsets.UTF_8);
				} else if (r.body != null) {
					boolean png = r.body.length > 3 && r.body[1] == 'P' && r.body[2] == 'N' && r.body[3] == 'G';
					type = png ? "image/png" : "application/octet-stream";
					out = r.body;
				} else {
					type = "application/json; charset=utf-8";
					out = String.valueOf(json).getBytes(StandardCharsets.UTF_8);
				}
			}
			send(ex, 200, type, out);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] out) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}
}
