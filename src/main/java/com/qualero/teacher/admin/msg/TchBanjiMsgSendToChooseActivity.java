/*
 * Lets the user pick one or more banji and hands the picks back to the calling screen. The banji
 * list of id and name pairs is loaded from the server once through queryBanjis and cached on the
 * ABDApplication object, so later opens build the rows straight from the cache. initBanjiChoose
 * then adds one checkable row per entry to chooseLayout, and each tap adds or removes an "id-name"
 * string in toIds. The confirm button returns toIds as the "ids" extra, and a tap on the failure
 * text runs the load again.
 */
package com.qualero.teacher.admin.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.qualero.util.HttpReturnJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TchBanjiMsgSendToChooseActivity extends WaitDialogActivity {

	private LinearLayout waitingLL, showLayout, chooseLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;

	private ABDApplication app;

	// selected classes, each entry as "id-name"
	private ArrayList<String> toIds = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_msgsendtochoose);
		app = (ABDApplication) getApplication();

		// ---设置导航栏上的返回按钮显示---
		((TextView) findViewById(R.id.headtitle)).setText(R.string.title_name);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TchBanjiMsgSendToChooseActivity.this.onBackPressed();
			}
		});
		// ---设置返回按钮显示结束---
		((TextView) findViewById(R.id.headtitle2)).setText("添加通知班级");
		Button headbutton2 = (Button) findViewById(R.id.headbutton2);
		headbutton2.setText("确定");
		headbutton2.setVisibility(View.VISIBLE);
		headbutton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty selection only shows a toast and keeps the screen open, so the caller
				// never gets a result with an empty list.
				if (toIds.size() < 1) {
					showShortToast("请选择收信人");
				} else {
					Intent data = new Intent();
					data.putStringArrayListExtra("ids", toIds);
					// The result code is TchBanjiMsgSendActivity's constant, which tells that
					// screen the intent carries the "ids" list.
					setResult(TchBanjiMsgSendActivity.RESULT_CODE_CHOOSE, data);
					finish();
				}
			}
		});

		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout) findViewById(R.id.showLayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The retry text is shown only after a failed load, before any rows exist, so
				// running queryBanjis again does not add rows twice.
				queryBanjis();
			}
		});

		chooseLayout = (LinearLayout) findViewById(R.id.chooseLayout);

		queryBanjis();
	}

	private void queryBanjis() {
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);

		// The cached list is used while the application object holds it, so the server is asked
		// only when nothing is cached.
		if (app.getAbanji() == null) {
			Map<String, String> paramsMap = app.getJsonTokenMap();
			// The "s" parameter names the server action that returns all banji.
			paramsMap.put("s", "queryAllBanji");
			new GKHttp(this).requestReJSONObjectAsync(
					"http://203.0.113.1/app/teacher/teacher.app", false, 0, paramsMap,
					new GKHttp.AsyncCallBack<JSONObject>() {
						@Override
						public void onHttpReturn(JSONObject result) {
							// A null result means the request itself failed: the spinner is hidden
							// and the retry text is shown in its place.
							if (result == null) {
								waitingPB.setVisibility(View.GONE);
								refreshTV.setVisibility(View.VISIBLE);
							} else if (HttpReturnJsonUtil.isSuccess(result)) {
								waitingLL.setVisibility(View.GONE);
								try {
									List<String[]> banjiList = new ArrayList<String[]>();
									JSONArray banjis = result
											.getJSONArray("banjis");
									int l = banjis.length();
									for (int i = 0; i < l; i++) {
										JSONObject banji = banjis
												.getJSONObject(i);
										// Index 0 holds the id and index 1 the name, the order
										// initBanjiChoose reads. For example {"id":"7","name":"A"}
										// becomes ["7","A"], and selecting it later adds "7-A" to
										// toIds.
										banjiList.add(new String[] {
												banji.getString("id"),
												banji.getString("name") });
									}
									// The list is cached before the rows are built, so the next
									// open of this screen takes the cached branch and sends no
									// request.
									app.setAbanji(banjiList);
									initBanjiChoose();
									showLayout.setVisibility(View.VISIBLE);
								} catch (Exception e) {
								}
							} else {
								waitingPB.setVisibility(View.GONE);
								refreshTV.setVisibility(View.VISIBLE);
							}
						}
					});
		} else {
			waitingLL.setVisibility(View.GONE);
			initBanjiChoose();
			showLayout.setVisibility(View.VISIBLE);
		}
	}

	private void initBanjiChoose() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		// Rows are appended and the layout is never cleared first, so this runs once per screen.
		for (final String[] s : app.getAbanji()) {
			LinearLayout itemView = (LinearLayout) layoutInflater.inflate(
					R.layout.t_msgsendtochoose_item, null);
			final String id = s[0];
			final String banjiName = s[1];
			((ImageView) itemView.findViewById(R.id.icon))
					.setImageResource(R.drawable.contact_banji);
			((TextView) itemView.findViewById(R.id.name)).setText(banjiName);

			final ImageView chkIv = (ImageView) itemView.findViewById(R.id.chk);
			// The view tag holds each row's check state, "0" for unchecked and "1" for checked,
			// and the click handler flips it together with the icon.
			chkIv.setTag("0");
			itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if ("0".equals(chkIv.getTag())) {
						chkIv.setImageResource(R.drawable.choose_y);
						chkIv.setTag("1");
						toIds.add(id + "-" + banjiName);
					} else {
						chkIv.setImageResource(R.drawable.choose_n);
						chkIv.setTag("0");
						toIds.remove(id + "-" + banjiName);
					}
				}
			});

			chooseLayout.addView(itemView);
		}
	}
}
