/*
 * Shows the teacher the phone-set entries the server holds, one row per class or one for the whole
 * school. From this screen the teacher can enable or disable an entry, open it for editing, add a
 * new one, reload the list, or ask the server to sync to student devices. getPhoneSet fetches the
 * list and initPage rebuilds the rows. initPage also fills banji with the targets that still have
 * no entry, and the add button passes these to TchPhoneSetSetActivity. Every request takes the
 * application's token map, adds an action name under "s", and shows a toast when the reply is null
 * or unsuccessful.
 */
package com.qualero.teacher.admin.phoneset;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.TDAlertDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TchPhoneSetActivity extends WaitDialogActivity {

	/**
	 * A launched screen returns this result code to make onActivityResult reload the list; any
	 * other code is ignored.
	 */
	public static int RESULT_CODE_REFRESH = 41;
	
	private TextView tipTV;
	private Button syncB;
	private Button refreshB;
	private Button addB;
	private LinearLayout btLayout;
	
	/**
	 * Holds {id, name} pairs. After initPage it contains only the targets with no existing entry,
	 * with the whole-school pair added first, before the classes.
	 */
	private List<String[]> banji = new ArrayList<String[]>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_phoneset);
		
		tipTV = (TextView) findViewById(R.id.tip);
		syncB = (Button) findViewById(R.id.sync);
		refreshB = (Button) findViewById(R.id.refresh);
		addB = (Button) findViewById(R.id.add);
		btLayout = (LinearLayout) findViewById(R.id.btLayout);
		
		syncB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sync request is sent only after the user confirms in this dialog.
				final TDAlertDialog dlg = new TDAlertDialog(TchPhoneSetActivity.this, "确定将设置同步给学生设备吗？");
				dlg.setSubmitListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sync();
						dlg.dismiss();
					}
				});
				dlg.setTitleTxt("同步");
				dlg.show();
			}
		});
		refreshB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPhoneSet();
			}
		});
		addB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is empty once every class and the whole school already have an entry.
				if (banji.size() < 1) {
					showShortToast("没有可供新增的班级");
				} else {
					Intent i = new Intent();
					i.setClass(TchPhoneSetActivity.this, TchPhoneSetSetActivity.class);
					i.putExtra("isadd", true);
					// toArray() with no argument passes the pairs as an Object[].
					i.putExtra("banji", (Serializable) banji.toArray());
					// onActivityResult checks only the result code, so request code 1 is not used
					// there.
					startActivityForResult(i, 1);
				}
			}
		});
		
		getPhoneSet();
	}
	
	private void getPhoneSet() {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap();
		paramsMap.put("s", "queryPhoneSet");
		new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.29/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

			@Override
			public void onHttpReturn(JSONObject result) {
				// A null result means no usable reply. A reply that is not successful shows the
				// server's error message instead.
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else {
					if (HttpReturnJsonUtil.isSuccess(result)) {
						try {
							// JSON errors from initPage are caught here, so the page stays as far
							// as initPage got.
							initPage(result);
						} catch (Exception e) {
						}
					} else {
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
		});
	}
	
	private void sync() {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap();
		paramsMap.put("s", "syncPhoneSet");
		new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.29/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else {
					if (HttpReturnJsonUtil.isSuccess(result)) {
						showShortToast("同步开始成功");
						// Only the tip text changes; the list is not fetched again.
						tipTV.setText("同步中");
					} else {
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
		});
	}
	
	/**
	 * Fetches one entry by id and opens the editor with the raw reply as a JSON string. It uses
	 * startActivity, so returning from this editor never reaches onActivityResult.
	 */
	private void findPhoneSet(final String banjiName, final int id) {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap();
		paramsMap.put("s", "findPhoneSet");
		paramsMap.put("id", id + "");
		new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.29/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else {
					if (HttpReturnJsonUtil.isSuccess(result)) {
						Intent i = new Intent();
						i.setClass(TchPhoneSetActivity.this, TchPhoneSetSetActivity.class);
						i.putExtra("isadd", false);
						i.putExtra("banjiName", banjiName);
						i.putExtra("id", id);
						i.putExtra("phoneSetInfo", result.toString());
						startActivity(i);
					} else {
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
		});
	}
	
	/**
	 * The row is restyled only after the server accepts the change. enabled 1 shows the close
	 * button with a dark name, and 0 shows the open button with a grey name, matching the styling
	 * initPage gives each row.
	 */
	private void enablePhoneSet(final LinearLayout itemView, int id, final int enabled) {
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap();
		paramsMap.put("s", "enablePhoneSet");
		paramsMap.put("id", id + "");
		paramsMap.put("enabled", enabled + "");
		new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.29/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
				} else {
					if (HttpReturnJsonUtil.isSuccess(result)) {
						if (enabled == 1) {
							((TextView)itemView.findViewById(R.id.txt1)).setTextColor(0xFF000000);
							itemView.findViewById(R.id.close).setVisibility(View.VISIBLE);
							itemView.findViewById(R.id.open).setVisibility(View.GONE);
						} else {
							((TextView)itemView.findViewById(R.id.txt1)).setTextColor(0xFF888888);
							itemView.findViewById(R.id.close).setVisibility(View.GONE);
							itemView.findViewById(R.id.open).setVisibility(View.VISIBLE);
						}
					} else {
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
		});
	}
	
	/**
	 * Reads banjis, phonesets and issync. If any of them is missing it throws before the existing
	 * rows are cleared.
	 */
	private void initPage(JSONObject result) throws JSONException {
		JSONArray banjisJa = result.getJSONArray("banjis");
		JSONArray phoneSetsJa = result.getJSONArray("phonesets");
		boolean isSync = result.getBoolean("issync");
		
		if (isSync) {
			tipTV.setText("同步中");
		} else {
			tipTV.setText("可同步");
		}
		
		// Both the rows and banji are cleared so that a reload does not add duplicates.
		btLayout.removeAllViews();
		banji.clear();
		int bl = banjisJa.length();
		// The whole-school pair goes first, so the totype 2 branch can find it at index 0.
		banji.add(new String[]{"", "全校"});
		for (int i = 0; i < bl; i++) {
			JSONObject banjiJo = banjisJa.getJSONObject(i);
			banji.add(new String[]{banjiJo.getString("id"), banjiJo.getString("name")});
		}
		if (phoneSetsJa.length() == 0) {
			TextView tv = new TextView(this);
			tv.setText("还未进行设置，请点击新增进行设置");
			tv.setTextColor(0xFF000000);
			tv.setTextSize(20);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setPadding(0, 30, 0, 30);
			btLayout.addView(tv);
		} else {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			int pl = phoneSetsJa.length();
			for (int j = 0; j < pl; j++) {
				JSONObject phoneSetJo = phoneSetsJa.getJSONObject(j);
				final int enabled = phoneSetJo.getInt("enabled");
				final int id = phoneSetJo.getInt("id");
				String showName = null;
				// totype 2 is a whole-school entry. The whole-school pair is removed if it is
				// still first, so it cannot be offered for adding again. Any other entry is
				// matched by toid against the class ids: toid "7" takes the name from {"7", name}
				// and removes that pair.
				if (phoneSetJo.getInt("totype") == 2) {
					if ("".equals(banji.get(0)[0])) {
						banji.remove(0);
					}
					showName = "全校";
				} else {
					String banjiId = phoneSetJo.getString("toid");
					for (String[] s : banji) {
						if (s[0].equals(banjiId)) {
							showName = s[1];
							// Removing from banji inside its for-each loop works only because the
							// break that follows ends the iteration at once.
							banji.remove(s);
							break;
						}
					}
				}
				// An entry whose toid matches no remaining class gets no row.
				if (showName != null) {
					final String banjiName = showName;
					final LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.t_phonesetshow_item, null);
					TextView txt1 = ((TextView)itemView.findViewById(R.id.txt1));
					txt1.setText(showName);
					itemView.findViewById(R.id.modify).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							findPhoneSet(banjiName, id);
						}
					});
					if (enabled == 1) {
						txt1.setTextColor(0xFF000000);
						itemView.findViewById(R.id.close).setVisibility(View.VISIBLE);
						itemView.findViewById(R.id.open).setVisibility(View.GONE);
					} else {
						txt1.setTextColor(0xFF888888);
						itemView.findViewById(R.id.close).setVisibility(View.GONE);
						itemView.findViewById(R.id.open).setVisibility(View.VISIBLE);
					}
					// Each listener passes its own row, so enablePhoneSet restyles that row in
					// place without reloading the list.
					itemView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							enablePhoneSet(itemView, id, 0);
						}
					});
					itemView.findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							enablePhoneSet(itemView, id, 1);
						}
					});
					
					btLayout.addView(itemView);
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any screen that returns RESULT_CODE_REFRESH triggers a full reload, whatever the request
		// code.
		if (RESULT_CODE_REFRESH == resultCode) {
			getPhoneSet();
		}
	}
}
