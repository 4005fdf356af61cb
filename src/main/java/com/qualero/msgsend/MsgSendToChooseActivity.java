/*
 * Shows teachers fetched from the server as tappable rows. The user can toggle any number of them,
 * and the chosen ones are returned to the caller. onCreate wires the header buttons and the retry
 * text, then calls queryTeachers. Its callback fills teachersList and calls initTeacherChoose,
 * which inflates one row per entry. Row taps add or remove "id-name" strings in toIds, and the
 * confirm button returns toIds under the "ids" extra with MsgSendActivity.RESULT_CODE_CHOOSE.
 */
package com.qualero.msgsend;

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

public class MsgSendToChooseActivity extends WaitDialogActivity {

	private LinearLayout waitingLL;

	private LinearLayout showLayout;

	private TextView refreshTV;

	private ProgressBar waitingPB;

	/**
	 * Holds the current selection as "id-name" strings, which the caller splits at the first
	 * hyphen. A first tap on a row adds its string and a second tap removes the same string.
	 */
	private ArrayList<String> toIds = new ArrayList<String>();

	private LinearLayout chooseLayout;

	/**
	 * Each entry is {teacherId, courseName, teacherSelectName}. initTeacherChoose reads index 1 as
	 * the course and index 2 as the shown name.
	 */
	private List<String[]> teachersList = new ArrayList<String[]>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msgsendtochoose);

		((TextView) findViewById(R.id.headtitle)).setText("信息");
		ImageView headback = ((ImageView) findViewById(R.id.headback));
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		((TextView) findViewById(R.id.headtitle2)).setText("添加收信人");
		Button headbutton2 = (Button) findViewById(R.id.headbutton2);
		headbutton2.setText("确定");
		headbutton2.setVisibility(View.VISIBLE);
		headbutton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With nothing selected, confirm only shows a toast and keeps the screen open, so
				// the caller never receives an empty list from here.
				if (toIds.size() < 1) {
					showShortToast("请选择收信人");
				} else {
					Intent data = new Intent();
					data.putStringArrayListExtra("ids", toIds);
					setResult(MsgSendActivity.RESULT_CODE_CHOOSE, data);
					finish();
				}
			}
		});

		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout) findViewById(R.id.showLayout);

		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		// The retry text is visible only after a failed load, and tapping it reruns the same
		// request with the same layout switching.
		refreshTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				queryTeachers();
			}
		});

		chooseLayout = (LinearLayout) findViewById(R.id.chooseLayout);

		queryTeachers();
	}

	/**
	 * Puts the screen into its loading state (spinner shown, content and retry hidden) before
	 * sending the getTeachers request. Every path through the callback then leaves either the
	 * content or the retry text visible.
	 */
	private void queryTeachers() {
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);

		Map<String, String> paramsMap = ((ABDApplication) getApplication())
				.getJsonTokenMap();
		paramsMap.put("s", "getTeachers");
		new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app",
				false, 0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						// A null result keeps the waiting layout up but swaps the spinner for the
						// retry text.
						if (result == null) {
							waitingPB.setVisibility(View.GONE);
							refreshTV.setVisibility(View.VISIBLE);
							return;
						}
						if (HttpReturnJsonUtil.isSuccess(result)) {
							waitingLL.setVisibility(View.GONE);

							try {
								JSONArray teachers = result
										.getJSONArray("teachers");
								JSONObject teacher;
								// Clearing first keeps a repeated successful load from appending
								// the same teachers to the list again.
								teachersList.clear();
								int l = teachers.length();
								String teacherId, teacherSelectName, courseName;
								for (int i = 0; i < l; i++) {
									teacher = teachers.getJSONObject(i);
									teacherId = teacher.getString("tid");
									teacherSelectName = teacher
											.getString("tsname");
									courseName = teacher.getString("coursename");
									teachersList.add(new String[] { teacherId,
											courseName, teacherSelectName });
								}
								initTeacherChoose();

								showLayout.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								waitingLL.setVisibility(View.VISIBLE);
								waitingPB.setVisibility(View.GONE);
								refreshTV.setVisibility(View.VISIBLE);
							}
						} else {
							waitingPB.setVisibility(View.GONE);
							refreshTV.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	/**
	 * Builds one row per teachersList entry and appends it to chooseLayout. Each row's click
	 * handler captures that entry's id and name.
	 */
	private void initTeacherChoose() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		for (String[] s : teachersList) {
			LinearLayout itemView = (LinearLayout) layoutInflater.inflate(
					R.layout.msgsendtochoose_item, null);

			final String id = s[0];
			final String teacherSelectName = s[2];
			((ImageView) itemView.findViewById(R.id.icon))
					.setImageResource(R.drawable.contact_teacher);
			((TextView) itemView.findViewById(R.id.name))
					.setText(teacherSelectName);
			((TextView) itemView.findViewById(R.id.course)).setText(s[1]);
			final ImageView chkIv = (ImageView) itemView.findViewById(R.id.chk);
			// The tag stores the row's checked state ("0" unchecked, "1" checked), so the click
			// handler can toggle it without a separate field.
			chkIv.setTag("0");

			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Selected entries are kept as "id-name"
					if ("0".equals(chkIv.getTag())) {
						chkIv.setImageResource(R.drawable.choose_y);
						chkIv.setTag("1");
						// For example, tid "7" with tsname "T1" adds "7-T1", and unchecking
						// removes that exact string.
						toIds.add(id + "-" + teacherSelectName);
					} else {
						chkIv.setImageResource(R.drawable.choose_n);
						chkIv.setTag("0");
						toIds.remove(id + "-" + teacherSelectName);
					}
				}
			});

			chooseLayout.addView(itemView);
		}
	}
}
