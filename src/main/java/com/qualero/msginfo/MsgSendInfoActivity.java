/*
 * Shows the list of sent messages, loaded in pages of ten from the parent.app endpoint and kept
 * current. A first-page request fills the list. Pull-to-refresh and a background polling thread
 * ask for newer items by sending the negated time of the top row as "last". Load-more asks for
 * older items by sending the time of the bottom row, and queryData tells the two apart by the
 * sign. All merges go through the synchronized add and remove methods on the UI thread, which keep
 * msgList newest first. Delete and read-status results from the detail screen come back through
 * onTabActivityResult and are applied to the same list.
 */
package com.qualero.msginfo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogChildActivity;
import com.qualero.constant.StringConstant;
import com.qualero.util.DateUtil;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.MsgPressPopMenu;
import com.qualero.widget.XListView;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgSendInfoActivity extends WaitDialogChildActivity implements
		XListView.IXListViewListener, MsgInfoTabActivity.TabOnActivityResultListener {

	private ABDApplication app;

	protected XListView mListView;

	protected MsgAdapter adapter;

	/**
	 * Rows in newest-first order: index 0 is the top message, whose "time" drives refresh and
	 * polling, and the last index is where load-more resumes.
	 */
	protected List<JSONObject> msgList = Collections.synchronizedList(new ArrayList<JSONObject>());

	public static final int ONE_PAGE_COUNT = 10;

	public static int RESULT_CODE_DELETE = 51;

	public static int RESULT_CODE_NEW_READST = 52;

	/**
	 * Set only in onDestroy; the polling thread checks it at the top of each pass and after each
	 * attempt, so it stops within about one pass.
	 */
	private volatile boolean finish = false;
	
	/**
	 * Becomes true only after the first page loads successfully, so polling never starts while
	 * that load is pending or has failed.
	 */
	private volatile boolean hasInit = false;

	/**
	 * True from a successful poll until the UI thread has merged its result, so the thread sends
	 * no second request for the same items in the meantime.
	 */
	private volatile boolean newBackMsgGet = false;
	
	private ProgressBar waitingPB;
	private LinearLayout waitingLL;
	private TextView refreshTV;
	
	private MsgPressPopMenu menu;

	/**
	 * Time of the newest known message, compared in whole seconds with the top row; polling runs
	 * only while it is non-null, and a poll that returns no messages sets it back to null.
	 */
	public volatile Long newMsgTime;
	
	private Thread thread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msginfo);

		app = (ABDApplication) getApplication();
		ABDApplication.msgSendInfoActivity = this;
		
		waitingLL = (LinearLayout)findViewById(R.id.waitingLayout);
		refreshTV = (TextView)findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar)findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕\u3000重新加载");
		refreshTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryDataFirstTime();
			}
		});
		
		mListView = (XListView) findViewById(R.id.xListView);
		adapter = new MsgAdapter();
		mListView.setAdapter(adapter);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);

		queryDataFirstTime();

		// Background poll: while hasInit is true and newMsgTime is set, it fetches messages newer
		// than the top row, posts the merge to the UI thread, and waits one second after any skip
		// or failure.
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!finish) {
					if (!newBackMsgGet) {
						if (newMsgTime != null && hasInit) {
							long fromTime = 0;
							if(msgList.size() > 0){
								long firstTime;
								try{
									firstTime = msgList.get(0).getLong(
											"time");
								}catch(Exception e){
									try {
										Thread.sleep(1000);
									} catch (Exception e1) {
									}
									continue;
								}
								// Worked example: top time 5500 gives fromTime -5500; -5500 / 1000
								// is -5, so the check compares newMsgTime / 1000 with 5.
								// newMsgTime 5900 also gives 5, so the list counts as current;
								// 6100 gives 6, so a request is sent.
								fromTime = 0 - firstTime;
								if ((newMsgTime / 1000 <= (0 - fromTime / 1000))) {
									// 第一条数据就是最新的
									try {
										Thread.sleep(1000);
									} catch (Exception e) {
									}
									continue;
								}
							}

							Map<String, String> paramsMap = app
									.getJsonTokenMap();
							paramsMap.put("s", listService());
							// With an empty list fromTime stays 0, which asks for the first page
							// instead of items newer than a given time.
							paramsMap.put("last", String.valueOf(fromTime));
							paramsMap.put("count",
									String.valueOf(ONE_PAGE_COUNT));
							final JSONObject result = new GKHttp(MsgSendInfoActivity.this)
							.postReJSONObject("http://203.0.113.10/app/parent/parent.app", paramsMap);
							
							if (result != null) {
								if (HttpReturnJsonUtil.isSuccess(result)) {
									// Set before posting the merge so the loop cannot issue
									// another request until the UI runnable clears it.
									newBackMsgGet = true;
										runOnUiThread(new Runnable() {
											public void run() {
												try {
													JSONArray msgs = result
															.getJSONArray("msgs");
													if (msgs.length() == 0) {
														// An empty reply means nothing newer exists, so
														// polling pauses until newMsgTime is set again.
														newMsgTime = null;
													}
													addNewListViewValues(msgs);
												} catch (Exception e) {
												}
												newBackMsgGet = false;
											}
										});
								}
							}
							if (result == null || !HttpReturnJsonUtil.isSuccess(result)) try { Thread.sleep(1000); } catch (Exception e) { } // 取失败：隔一秒再取
						} else {
							// 尚未初始化或没有新消息
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
							}
						}
						if (finish) {
							return;
						}
					}
				}
			}
		});
		thread.start();
	}

	@Override
	public void onRefresh() {
		
		// An empty list keeps 0, and queryData then appends the returned page as a first load.
		long fromTime = 0;
		if (msgList.size() > 0) {
			try{
				long firstTime = msgList.get(0).getLong("time");
				fromTime = 0 - firstTime; // 获取比当前所有版本都新的消息，这样才能实现刷新
			}catch(Exception e){
				
			}
		} 

		queryData(fromTime);
	}

	@Override
	public void onLoadMore() {
		long fromTime = 0;
		int size = msgList.size();

		if (size > 0) {
			try{
				// A positive time of the oldest row makes queryData append the older page.
				fromTime = msgList.get(size - 1).getLong("time");
			}catch(Exception e){
				
			}
		}

		queryData(fromTime);
	}

	/**
	 * Puts newer messages at the top, each inserted at index 0. Only items strictly newer than the
	 * current top are added, so repeats from a second refresh or poll are skipped.
	 */
	protected synchronized void addNewListViewValues(JSONArray msgs)
			throws JSONException {
		// 新项
		long localFirstTime = 0;
		if(msgList.size() > 0){
			localFirstTime = msgList.get(0).getLong("time");
		}
		
		boolean newestFirst = msgList.size() == 0; // 空列表的轮询取的是最新一页（新→旧）
		for (int i = 0, l = msgs.length(); i < l; i++) {
			// Reading order decides the final order. With top time 100 and a reply [90, 110, 120],
			// 90 is skipped and 110 then 120 go to index 0, giving [120, 110, 100, ...]. For an
			// empty list the reply [30, 20, 10] is read backwards, so the result is again [30, 20,
			// 10].
			JSONObject jo = msgs.getJSONObject(newestFirst ? l - 1 - i : i);
			if (localFirstTime < jo.getLong("time")) {
				msgList.add(0, jo);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Appends an older page at the bottom. Load-more stays enabled only when a full page of ten
	 * arrived; for example, 7 items disable it because no further page is expected.
	 */
	protected synchronized void addMoreListViewValues(JSONArray msgs)
			throws JSONException {
		// 新项
		if (msgs.length() < ONE_PAGE_COUNT) {
			mListView.setPullLoadEnable(false);
		} else {
			mListView.setPullLoadEnable(true);
		}

		for (int i = 0, l = msgs.length(); i < l; i++) {
			msgList.add(msgs.getJSONObject(i));
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Removes the first row whose "msgid" matches and returns at once, so the index shift after
	 * the removal never matters; no match leaves the list unchanged.
	 */
	public synchronized void removeListViewValue(String msgid)
			throws JSONException {
		// 删除项
		for (int i = 0, l = msgList.size(); i < l; i++) {
			if (msgid.equals(msgList.get(i).getString("msgid"))) {
				msgList.remove(i);
				adapter.notifyDataSetChanged();
				return;
			}
		}
	}

	/**
	 * Ends both pull indicators, whichever one started the request, and stamps the current time as
	 * the last refresh.
	 */
	protected void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtil.formatTimestampToStr1(new Timestamp(
				System.currentTimeMillis())));
	}

	// 第一次显示
	private void queryDataFirstTime() {

		showWaiting();

		Map<String, String> paramsMap = app.getJsonTokenMap();
		paramsMap.put("s", listService());
		paramsMap.put("last", "0");
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
		new GKHttp(MsgSendInfoActivity.this).requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false,
				0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {
							showWaitingFail();
						} else if (HttpReturnJsonUtil.isSuccess(result)) {

							// Cleared only after a successful reply, so a reload from the failure
							// text replaces the list instead of adding to it.
							msgList.clear();
							showWaitingSuccess();
							try {
								final JSONArray msgs = result
										.getJSONArray("msgs");
								addMoreListViewValues(msgs);
								// Set only after the page is merged, which allows the polling
								// thread to start.
								hasInit = true;
							} catch (Exception e) {
							}
						} else {
							showWaitingFail();
						}
						// Runs on every outcome so the pull header never stays spinning.
						onLoad();
					}
				});
	}

	private void queryData(final long fromTime) {

		Map<String, String> paramsMap = app.getJsonTokenMap();
		paramsMap.put("s", listService());
		paramsMap.put("last", String.valueOf(fromTime));
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
		new GKHttp(MsgSendInfoActivity.this).requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false,
				0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {

							try {
								final JSONArray msgs = result
										.getJSONArray("msgs");
								// The sign of "last" chooses the merge: 0 or positive means a
								// first or older page to append, negative means newer items to
								// insert at the top.
								if (fromTime >= 0) {
									addMoreListViewValues(msgs);
								} else {
									addNewListViewValues(msgs);
								}
							} catch (Exception e) {
							}
						} else {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
						onLoad();
					}
				});
	}

	private void deleteMsg(final String msgId) {

		Map<String, String> paramsMap = ((ABDApplication) getApplication())
				.getJsonTokenMap();
		paramsMap.put("s", "delSendMsg");
		paramsMap.put("msgid", msgId);
		// On success the row is removed locally rather than reloading the list.
		new GKHttp(MsgSendInfoActivity.this).requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false,
				1, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {

							try {
								removeListViewValue(msgId);
							} catch (Exception e) {
							}
						} else {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
					}
				});
	}

	protected void showWaiting() {
		mListView.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		waitingLL.setVisibility(View.VISIBLE);
	}
	
	protected void showWaitingFail() {
		mListView.setVisibility(View.GONE);
		waitingPB.setVisibility(View.GONE);
		refreshTV.setVisibility(View.VISIBLE);
		waitingLL.setVisibility(View.VISIBLE);
	}
	
	protected void showWaitingSuccess() {
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.GONE);
		waitingLL.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from the detail screen reach here through the tab host, because that screen is
		// started from the parent activity.
		if (RESULT_CODE_DELETE == resultCode) {
			String msgid = data.getStringExtra("msgid");
			try {
				removeListViewValue(msgid);
			} catch (Exception e) {
			}
		} else if (RESULT_CODE_NEW_READST == resultCode) {
			
			String msgid = data.getStringExtra("msgid");
			String newReasSt = data.getStringExtra("newreasst");
			
			for (int i = 0, l = msgList.size(); i < l; i++) {
				try {
					if (msgid.equals(msgList.get(i).getString("msgid"))) {
						// Stores the new read status as a JSON array in the same shape as the
						// server's, so the next row click builds its recipient text from it.
						msgList.get(i).put("readst", new JSONArray(newReasSt));
						adapter.notifyDataSetChanged();
						return;
					}
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Lets the polling thread end; the static reference is cleared so the application no
		// longer reaches this screen.
		finish = true;
		ABDApplication.msgSendInfoActivity = null;
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back is handled by the parent tab activity.
		getParent().onBackPressed();
	}

	// 列表服务与详情界面（请假已发列表改用自己的）
	protected String listService() {
		return "moreSendMsg";
	}

	protected Class<?> detailClass() {
		return MsgSendInfoDetailActivity.class;
	}
	
	protected class MsgAdapter extends BaseAdapter {

		public int getCount() {
			return msgList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final JSONObject msg = msgList.get(position);

			LinearLayout itemView = (LinearLayout) LayoutInflater.from(
					MsgSendInfoActivity.this).inflate(R.layout.msginfo_item,
					null);
			
			try {
				final String nameS = msg.getString("username");
				final String msgidS = msg.getString("msgid");
				final String timeS = msg.getString("time");
				final String contentS = msg.getString("content");
				final JSONArray readSts = msg.getJSONArray("readst");
				
				((TextView) itemView.findViewById(R.id.name))
						.setText(nameS);
				((TextView) itemView.findViewById(R.id.time))
						.setText(msg.getString("timeshow"));
				((TextView) itemView.findViewById(R.id.msg))
				.setText(contentS);
				
				// The type code packs the sender type in the thousands and the message kind below
				// them; for example, 2003 gives sender type 2 and kind 3, which select the icon
				// set and the icon.
				int msgType = msg.getInt("msgtype");
				int realType = msgType % 1000;
				int msgFromType = msgType / 1000;
				int imageRes;
				
				if(msgFromType == StringConstant.MSG_FROM_TYPE_TEACHER){
					imageRes = StringConstant.getTeacherMsgInfoIcon(realType);
				}else{
					imageRes = StringConstant.getParentMsgInfoIcon(realType);
				}
				
				((ImageView) itemView
						.findViewById(R.id.icon)).setImageResource(imageRes);

				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("name", nameS);
							intent.putExtra("msgid", msgidS);
							intent.putExtra("time", timeS);
							intent.putExtra("content", contentS);
							
							// Each recipient becomes an HTML-escaped "name  status" line followed
							// by <br/>, so the detail screen can render it with Html.fromHtml.
							String readst = "";
							for(int i=0,l=readSts.length();i<l;i++){
								try{
									JSONObject jo = readSts.getJSONObject(i);
									readst += TextUtils.htmlEncode(jo.getString("tnamer"))+"  "+TextUtils.htmlEncode(jo.getString("read"))+"<br/>";
								}catch(Exception e){
								}
							}
							intent.putExtra("readst", readst);
							intent.setClass(MsgSendInfoActivity.this, detailClass());
							// Started from the parent so the result returns to the tab host, which
							// passes it on to onTabActivityResult.
							getParent().startActivityForResult(intent, 1);
					}

				});
				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(final View v) {
						// One menu is built lazily and shared by all rows; the row's msgid is
						// passed at show time and comes back in onDataSelect.
						if(menu == null){
							List<String[]> msgTypeList = new ArrayList<String[]>();
							msgTypeList.add(new String[] { "1", "删除该信息" });
							menu = new MsgPressPopMenu(getParent(), new MsgPressPopMenu.OnDataSelectListener() {
								@Override
								public void onDataSelect(String[] selectedData,String msgId) {
									if ("1".equals(selectedData[0])) {
										deleteMsg(msgId);
									}
								}
							},msgTypeList);
						}
						
						menu.show(msgidS);
						return true;
					}
				});
			} catch (Exception e) {
			}
			return itemView;
		}
	}
}
