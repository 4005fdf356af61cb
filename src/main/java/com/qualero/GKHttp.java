/*
 * Sends form-encoded POST requests and parses the reply body as a JSON object. postReJSONObject
 * blocks and turns every failure into null. requestReJSONObjectAsync runs it on a new thread,
 * shows the ActivityAlert's wait dialog while it runs, and hands the result back on the UI thread.
 * The client comes from the application object, reached through the alert's activity.
 */
package com.qualero;

import com.qualero.app.ActivityAlert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 访问服务器：表单POST，返回JSON（失败时为null）
 */
public class GKHttp {

	/**
	 * Receives the parsed reply, or null on failure. When called through requestReJSONObjectAsync,
	 * it runs on the UI thread after the wait dialog is hidden.
	 */
	public interface AsyncCallBack<T> {
		void onHttpReturn(T result);
	}

	/**
	 * Supplies the activity (for the application object and for runOnUiThread) and the wait
	 * dialog.
	 */
	private ActivityAlert alert;

	public GKHttp(ActivityAlert alert) {
		this.alert = alert;
	}

	/**
	 * 同步请求，不能在UI线程调用
	 */
	public JSONObject postReJSONObject(String url, Map<String, String> params) {
		try {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> e : params.entrySet()) {
				pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			HttpResponse response = ((ABDApplication) alert.getActivity().getApplication()).getHttpClient().execute(post);
			// The HTTP status is not checked. Reading the body to a string consumes the entity,
			// which lets the pooled connection be reused.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			return new JSONObject(body);
		} catch (Exception e) {
			// Any exception gives null: an I/O error, a body that is not a JSON object, or a null
			// map. Callers treat null as a server failure.
			return null;
		}
	}

	/**
	 * 异步请求，按waitDialogMode显示/隐藏等待框，在UI线程回调
	 */
	public void requestReJSONObjectAsync(final String url, boolean flag, final int waitDialogMode,
			final Map<String, String> params, final AsyncCallBack<JSONObject> callBack) {
		// The dialog is shown on the calling thread before the worker starts. The activities here
		// call this method from click handlers and callbacks on the UI thread.
		alert.showWaitDialog(waitDialogMode);
		new Thread() {
			public void run() {
				final JSONObject result = postReJSONObject(url, params);
				alert.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// The dialog is hidden before the callback runs, so the callback can start
						// another request that shows its own dialog.
						alert.hideWaitDialog(waitDialogMode);
						callBack.onHttpReturn(result);
					}
				});
			}
		}.start();
	}
}
