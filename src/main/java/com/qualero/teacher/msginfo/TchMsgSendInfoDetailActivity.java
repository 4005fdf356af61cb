/*
 * Shows one sent message using only the extras of the starting Intent (name, msgid, time, content,
 * sendto), and offers to delete it. The only server request is the delete, sent after the user
 * confirms in a dialog. On success the activity returns RESULT_CODE_DELETE with the msgid, which
 * the sent-messages list uses to drop the row, and then finishes.
 */
package com.qualero.teacher.msginfo;

import android.content.Intent;
import android.os.Bundle;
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

import org.json.JSONObject;

/**
 * 
 * 
 * 描述：显示已发信息详细页面
 */
public class TchMsgSendInfoDetailActivity extends WaitDialogActivity {

	private String msgId;
	private LinearLayout waitingLL;
	private ProgressBar waitingPB;
	private TextView refreshTV;
	private LinearLayout showLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_msginfodetail);

		((TextView) findViewById(R.id.headtitle)).setText("已发信息");

		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		TextView headtitle2 = (TextView) findViewById(R.id.headtitle2);
		headtitle2.setText("发送给" + getIntent().getStringExtra("name") + "的信息");

		final Button deleteButton = (Button) findViewById(R.id.delete);
		deleteButton.setText("删除");
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final TDAlertDialog dlg = new TDAlertDialog(
						TchMsgSendInfoDetailActivity.this, "此信息将被删除");
				// The delete runs only after confirmation, and the dialog closes as soon as the
				// request is sent, before any reply arrives.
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

		// Read once here and used by deleteMsg; the list supplies it from the record's "msgid".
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

		showMsg();
	}

	/**
	 * Fills every view from Intent extras, so showing the message needs no network.
	 */
	private void showMsg() {
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		waitingLL.setVisibility(View.GONE);

		// "time" must be a decimal string of milliseconds, as the list passes the record's "time"
		// field; any other text makes Long.valueOf throw NumberFormatException.
		Timestamp time = new Timestamp(Long.valueOf(getIntent()
				.getStringExtra("time")));
		((TextView) findViewById(R.id.time))
				.setText(DateUtil.formatTimestampToStr1(time));
		((TextView) findViewById(R.id.msg)).setText(getIntent().getStringExtra(
				"content"));
		((TextView) findViewById(R.id.sendto))
				.setText("接收人：" + getIntent().getStringExtra("sendto"));

		showLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 
	 * 描述：删除信息
	 */
	private void deleteMsg() {
		// The same service and parameters as the list's own delete.
		Map<String, String> paramsMap = ((ABDApplication) getApplication())
				.getJsonTokenMap();
		paramsMap.put("s", "delSendMsg");
		paramsMap.put("msgids", msgId);

		GKHttp http = new GKHttp(this);
		http.requestReJSONObjectAsync("http://203.0.113.10/app/teacher/teacher.app", false, 1,
				paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject result) {
						if (null == result) {
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {
							showShortToast("信息删除成功");
							Intent data = new Intent();
							data.putExtra("msgid", msgId);
							// The list's onTabActivityResult checks for this code and reads
							// "msgid" before removing the row.
							setResult(TchMsgSendInfoActivity.RESULT_CODE_DELETE,
									data);
							finish();
						} else {
							// On failure the screen stays open, so the user can try the delete
							// again.
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}

					}
				});

	}

}
