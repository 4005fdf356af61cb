/*
 * Lets the teacher tick recipients and returns them to TchMsgSendActivity. toType picks the
 * source: for 1, the student list is fetched once using the ids of every class in getMbanji and
 * getNbanji, then cached in the application; for 2, those classes themselves are listed. Every row
 * toggles a check image whose tag, "0" or "1", holds its state, and adds or removes an "id-name"
 * string in toIds. The confirm button refuses an empty selection; otherwise it finishes with
 * RESULT_CODE_CHOOSE and the "ids" extra.
 */
package com.qualero.teacher.msgsend;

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

public class TchMsgSendToChooseActivity extends WaitDialogActivity {

	private int toType = 1;
	private ABDApplication app;

	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	private LinearLayout chooseLayout;

	/**
	 * Selected entries as "id-name". The caller splits them at the first hyphen, so an id
	 * containing a hyphen would be cut short.
	 */
	private ArrayList<String> toIds = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.t_msgsendtochoose);

		app = (ABDApplication) getApplication();

		((TextView) findViewById(R.id.headtitle)).setText("信息");
		ImageView headback = (ImageView) findViewById(R.id.headback);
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
			public void onClick(View v) {
				// Leaving through back sets no result, so only this path reports a selection.
				if (toIds.size() < 1) {
					showShortToast("请选择收信人");
				} else {
					Intent data = new Intent();
					data.putStringArrayListExtra("ids", toIds);
					setResult(TchMsgSendActivity.RESULT_CODE_CHOOSE, data);
					finish();
				}
			}
		});

		toType = getIntent().getIntExtra("totype", 1);

		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout) findViewById(R.id.showLayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);

		// Visible only after a failed load; tapping it runs queryContacts again.
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryContacts();
			}

		});
		chooseLayout = (LinearLayout) findViewById(R.id.chooseLayout);

		// Any other toType starts no load and builds no rows.
		if (toType == 1) {
			queryContacts();
		} else if (toType == 2) {
			waitingLL.setVisibility(View.GONE);
			initBanjiChoose();
			showLayout.setVisibility(View.VISIBLE);
		}
	}

	private void queryContacts() {
		// Resets to the spinner state first, so a retry after a failure hides the retry text
		// again.
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);

		// The student list lives in the application, so only the first visit sends a request.
		// Later visits build rows from the cache.
		if (app.getStudents() == null) {
			Map<String, String> paramsMap = app.getJsonTokenMap();
			String ids = "";
			// Class ids from both groups are joined with commas, so ["3",…] and ["8",…] give
			// "3,8".
			for (String[] s : app.getMbanji()) {
				if (ids.length() > 0) {
					ids += ",";
				}
				ids += s[0];
			}
			for (String[] s : app.getNbanji()) {
				if (ids.length() > 0) {
					ids += ",";
				}
				ids += s[0];
			}
			paramsMap.put("s", "queryStudents");
			paramsMap.put("banjiIds", ids);

			new GKHttp(this)
					.requestReJSONObjectAsync(
							"http://203.0.113.10/app/teacher/teacher.app",
							false, 0, paramsMap,
							new GKHttp.AsyncCallBack<JSONObject>() {
								@Override
								public void onHttpReturn(JSONObject result) {
									// Both a failed request and an unsuccessful reply keep
									// waitingLL shown, with the spinner swapped for the retry
									// text.
									if (result == null) {
										waitingPB.setVisibility(View.GONE);
										refreshTV.setVisibility(View.VISIBLE);
									} else {
										if (HttpReturnJsonUtil.isSuccess(result)) {
											waitingLL.setVisibility(View.GONE);

											try {
												List<String[]> studentsList = new ArrayList<String[]>();
												JSONArray students = result
														.getJSONArray("students");
												JSONObject student;
												String id, parentName, parentPhone;
												// Every element must carry id, parentName and
												// parentPhone. A missing key throws into the catch,
												// which shows the retry text, and nothing is cached
												// because setStudents comes after the loop.
												int l = students.length();
												for (int i = 0; i < l; ++i) {
													student = students
															.getJSONObject(i);
													id = student.getString("id");
													parentName = student
															.getString("parentName");
													parentPhone = student
															.getString("parentPhone");

													studentsList
															.add(new String[] {
																	id,
																	parentName,
																	parentPhone });
												}

												// Cached before the rows are built, so any later
												// queryContacts takes the cached branch.
												app.setStudents(studentsList);
												initStudentChoose();
												showLayout
														.setVisibility(View.VISIBLE);
											} catch (Exception e) {
												waitingLL.setVisibility(View.VISIBLE);
												waitingPB.setVisibility(View.GONE);
												refreshTV.setVisibility(View.VISIBLE);
											}
										} else {
											waitingPB.setVisibility(View.GONE);
											refreshTV
													.setVisibility(View.VISIBLE);
										}
									}
								}

							});
		} else {
			waitingLL.setVisibility(View.GONE);
			initStudentChoose();
			showLayout.setVisibility(View.VISIBLE);
		}
	}

	private void initStudentChoose() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		for (String[] s : app.getStudents()) {
			LinearLayout itemView = (LinearLayout) layoutInflater.inflate(
					R.layout.t_msgsendtochoose_item, null);

			// Rows show the parent's name, and the same name goes into the entry that becomes the
			// chip text on the sending screen.
			final String id = s[0], parentName = s[1];
			((ImageView) itemView.findViewById(R.id.icon))
					.setImageResource(R.drawable.contact_student);
			((TextView) itemView.findViewById(R.id.name)).setText(parentName);
			final ImageView chkIv = (ImageView) itemView.findViewById(R.id.chk);
			// The tag is the row's checked state. It starts at "0" for every row, so recipients
			// already on the sending screen are not shown ticked.
			chkIv.setTag("0");
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Ticking appends the string and unticking removes the identical string, so
					// toIds mirrors the ticked rows in tick order.
					if ("0".equals(chkIv.getTag())) {
						chkIv.setImageResource(R.drawable.choose_y);
						chkIv.setTag("1");
						toIds.add(id + "-" + parentName);
					} else {
						chkIv.setImageResource(R.drawable.choose_n);
						chkIv.setTag("0");
						toIds.remove(id + "-" + parentName);
					}
				}
			});

			chooseLayout.addView(itemView);
		}
	}

	/**
	 * Lists the getMbanji classes and then the getNbanji classes with the same toggle behaviour as
	 * the student rows, putting class ids into toIds.
	 */
	private void initBanjiChoose() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		for (String[] s : app.getMbanji()) {
			LinearLayout itemView = (LinearLayout) layoutInflater.inflate(
					R.layout.t_msgsendtochoose_item, null);

			final String id = s[0], banjiName = s[1];
			((ImageView) itemView.findViewById(R.id.icon))
					.setImageResource(R.drawable.contact_banji);
			((TextView) itemView.findViewById(R.id.name)).setText(banjiName);
			final ImageView chkIv = (ImageView) itemView.findViewById(R.id.chk);
			chkIv.setTag("0");
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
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
		for (String[] s : app.getNbanji()) {
			LinearLayout itemView = (LinearLayout) layoutInflater.inflate(
					R.layout.t_msgsendtochoose_item, null);

			final String id = s[0], banjiName = s[1];
			((ImageView) itemView.findViewById(R.id.icon))
					.setImageResource(R.drawable.contact_banji);
			((TextView) itemView.findViewById(R.id.name)).setText(banjiName);
			final ImageView chkIv = (ImageView) itemView.findViewById(R.id.chk);
			chkIv.setTag("0");
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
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
