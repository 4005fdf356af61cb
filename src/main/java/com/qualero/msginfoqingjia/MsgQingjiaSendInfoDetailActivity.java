/*
 * Shows one sent leave message from the extras of the launching Intent, then asks the server for
 * its current read status and redraws the recipient list from the reply. The delete button
 * confirms through a dialog, and deleteMsg then posts the delete request; on success it returns
 * RESULT_CODE_DELETE with msgid and finishes. The newReasSt field links the two paths: readMsg's
 * callback fills it, and onBackPressed hands it to the previous screen as RESULT_CODE_NEW_READST.
 * readMsg and deleteMsg post to the same endpoint and differ only in the "s" value and the integer
 * argument to requestReJSONObjectAsync.
 */
package com.qualero.msginfoqingjia;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.util.DateUtil;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.TDAlertDialog;

import java.sql.Timestamp;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgQingjiaSendInfoDetailActivity extends WaitDialogActivity {

	/**
	 * Read from the "msgid" extra in onCreate, sent with both requests, and put into every result
	 * Intent so the caller knows which entry changed.
	 */
	private String msgId;
	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;

	// 读取成功后保存最新的readst（JSON），返回时交给上一界面
	private String newReasSt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.msginfodetail);
		((TextView) findViewById(R.id.headtitle)).setText("已发信息");
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView headtitle2 = (TextView) findViewById(R.id.headtitle2);
		headtitle2.setText("发送给"+getIntent().getStringExtra("name")+"的信息");

		Button deleteButton = (Button) findViewById(R.id.delete);
		deleteButton.setText("删除");
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final TDAlertDialog dlg = new TDAlertDialog(
						MsgQingjiaSendInfoDetailActivity.this, "此信息将被删除");
				// The delete request starts only when the user confirms; deleteMsg returns at once
				// because the request is asynchronous, so the dialog is dismissed before the reply
				// arrives.
				dlg.setSubmitListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteMsg();
						dlg.dismiss();
					}
				});
				dlg.setTitleTxt("删除");
				dlg.show();
			}
		});

		// Must be assigned before readMsg runs below, since the request reads this field.
		msgId = getIntent().getStringExtra("msgid");

		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout) findViewById(R.id.showLayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// showMsg fills the screen from the Intent at once; readMsg later replaces only the
		// recipient text if the server answers successfully.
		showMsg();
		readMsg();
	}

	private void showMsg() {

		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		waitingLL.setVisibility(View.GONE);

		// The "time" extra must be a decimal millisecond count, because Long.valueOf throws
		// NumberFormatException on null or non-numeric text; the "readst" extra is rendered as
		// HTML, the same form readMsg builds.
		Timestamp time = new Timestamp(Long.valueOf(getIntent().getStringExtra(
				"time")));
		((TextView) findViewById(R.id.time)).setText(DateUtil
				.formatTimestampToStr1(time));

		((TextView) findViewById(R.id.msg)).setText(getIntent().getStringExtra(
				"content"));
		((TextView) findViewById(R.id.sendto)).setText(Html
				.fromHtml(getIntent().getStringExtra("readst")));

		// The content layout becomes visible only after all three fields are filled.
		showLayout.setVisibility(View.VISIBLE);
	}

	private void readMsg() {
		Map<String, String> paramsMap = ((ABDApplication) getApplication())
				.getJsonTokenMap();
		paramsMap.put("s", "readSendMsg");
		paramsMap.put("msgid", msgId);

		new GKHttp(this)
				.requestReJSONObjectAsync(
						"http://203.0.113.10/app/parent/parent.app",
						false, 0, paramsMap,
						new GKHttp.AsyncCallBack<JSONObject>() {
							@Override
							public void onHttpReturn(JSONObject result) {
								// On a null or unsuccessful reply nothing changes: the text from
								// the Intent stays and newReasSt stays null, so going back sends
								// no new read status.
								if (result != null) {
									if (result != null) {
										boolean isSuccess = HttpReturnJsonUtil
												.isSuccess(result);
										try {
											if (isSuccess) {
												JSONArray ja = result
														.getJSONObject(
																"detail")
														.getJSONArray("readst");
												// Keeps the raw JSON array rather than the HTML.
												// Because it is stored before the loop, a
												// JSONException inside the loop leaves it set while
												// the text stays unchanged.
												newReasSt = ja.toString();
												String readst = "";
												int l = ja.length();
												// Builds one line per entry: an HTML-encoded
												// "tnamer", two spaces, then "read" as is. For
												// example, entries (A, x) and (B<, y) give "A
												// x<br/>B&lt;  y".
												for (int i = 0; i < l; i++) {
													JSONObject jo = ja
															.getJSONObject(i);
													if (i > 0) {
														readst = readst
																+ "<br/>";
													}
													readst = readst
															+ TextUtils.htmlEncode(jo.getString("tnamer"))
															+ "  "
															+ jo.getString("read");
												}
												((TextView) findViewById(R.id.sendto))
														.setText(Html
																.fromHtml(readst));
											}
										} catch (Exception e) {
										}
									}
								}
							}
						});
	}

	private void deleteMsg() {
		Map<String, String> paramsMap = ((ABDApplication) getApplication())
				.getJsonTokenMap();
		paramsMap.put("s", "delSendMsg");
		paramsMap.put("msgid", msgId);

		new GKHttp(this)
				.requestReJSONObjectAsync(
						"http://203.0.113.10/app/parent/parent.app",
						false, 1, paramsMap,
						new GKHttp.AsyncCallBack<JSONObject>() {
							@Override
							public void onHttpReturn(JSONObject result) {
								// A null result means no usable response, so only a generic
								// failure toast is shown and the screen stays open.
								if (result == null) {
									showShortToast(R.string.toast_http_fail2);
								} else {
									if (HttpReturnJsonUtil.isSuccess(result)) {
										showShortToast("信息删除成功");
										Intent data = new Intent();
										data.putExtra("msgid", msgId);
										// The caller gets msgid so it can drop that entry;
										// finish() closes the screen without going through
										// onBackPressed, so no read-status result replaces this
										// one.
										setResult(
												MsgQingjiaSendInfoActivity.RESULT_CODE_DELETE,
												data);
										finish();
									} else {
										showShortToast(HttpReturnJsonUtil
												.getErrorMsg(result));
									}
								}
							}
						});
	}

	@Override
	public void onBackPressed() {
		// Set only after a successful readMsg; otherwise no result is set here.
		if (newReasSt != null) {
			Intent data = new Intent();
			data.putExtra("msgid", msgId);
			data.putExtra("newreasst", newReasSt);
			setResult(MsgQingjiaSendInfoActivity.RESULT_CODE_NEW_READST, data);
		}
		// setResult must come before super.onBackPressed, which finishes the activity.
		super.onBackPressed();
	}
}
