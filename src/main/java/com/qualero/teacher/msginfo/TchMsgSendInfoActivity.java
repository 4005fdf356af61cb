/*
 * Shows a teacher's sent messages as a newest-first list, paged from one server service whose
 * "last" parameter picks the direction. A negative value asks for records newer than that time,
 * and zero or a positive value asks for older ones. onCreate runs the first load, which fills
 * msgList and sets hasInit. After that, pull-to-refresh and load-more call queryData, and a
 * background thread polls for new records whenever newMsgTime holds a value. Every path merges
 * results through the synchronized add/remove methods and then notifies the adapter, and deletes
 * from the long-press menu or from the detail screen remove the row by msgid.
 */
package com.qualero.teacher.msginfo;

import android.content.Intent;
import android.os.Bundle;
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
import com.qualero.teacher.widget.TchMsgPressPopMenu;
import com.qualero.util.DateUtil;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.XListView;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 描述：已发信息.
 */
public class TchMsgSendInfoActivity extends WaitDialogChildActivity implements
		XListView.IXListViewListener, TchMsgInfoTabActivity.TabOnActivityResultListener {

	/* 删除返回码 */
	public static int RESULT_CODE_DELETE = 0x33;

	/**
	 * Sent as "count"; a reply shorter than this is taken to mean no older records remain.
	 */
	public static final int ONE_PAGE_COUNT = 10;
	/**
	 * Index 0 holds the newest message; the list is synchronized because the polling thread reads
	 * it while the UI thread changes it.
	 */
	protected List<JSONObject> msgList = Collections.synchronizedList(new ArrayList<JSONObject>());
	protected XListView mListView;
	protected MsgAdapter adapter;
	private TchMsgPressPopMenu menu;

	private LinearLayout waitingLL;
	private ProgressBar waitingPB;
	private TextView refreshTV;

	/* 子类（校园/班级通知）换用的布局与查询服务 */
	protected int layoutId = R.layout.t_msginfo;
	/**
	 * Both are read in onCreate, so a subclass must set them in field initializers or its
	 * constructor, which run before onCreate.
	 */
	protected String moreService = "moreSendMsg";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);

		// Nothing in this class gives newMsgTime a value, so polling starts only when other code
		// assigns it; the static reference registered below exposes this instance until onDestroy
		// clears it.
		app = (ABDApplication) getApplication();

		/* 注册全局监听对象. */
		ABDApplication.tchMsgSendInfoActivity = this;

		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);

		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				queryDataFirstTime();
			}
		});

		mListView = (XListView) findViewById(R.id.xListView);
		adapter = new MsgAdapter();
		mListView.setAdapter(adapter);
		// Load-more stays off until the first page arrives; addMoreListViewValues turns it on when
		// a full page comes back.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);

		// Shows the spinner and fetches the newest page with last=0; the retry text calls the same
		// method after a failure.
		queryDataFirstTime();

		/* 启动线程轮询新信息. */
		thread = new Thread(new Runnable() {
			public void run() {

				// The loop ends after onDestroy sets finish, but finish is checked only at the
				// top, so an in-flight request or sleep completes first.
				while (!finish) {

					// newBackMsgGet stays true from a successful fetch until the UI thread has
					// merged it, so no new request is sent before the previous result is in the
					// list.
					if (!newBackMsgGet) {

						// Polling needs both an announced time and a finished first load, so it
						// does not start before the first load has cleared and filled msgList.
						if (newMsgTime != null && hasInit) {
							long fromTime = 0;
							int size = msgList.size();
							if (size > 0) {
								try {
									// The negated head time becomes "last", asking for records
									// newer than the head; if the head has no readable time the
									// loop sleeps and tries again.
									fromTime = 0 - msgList.get(0).getLong("time");
								} catch (Exception ex) {
									try {
										Thread.sleep(1000);
									} catch (Exception e) {
									}
									continue;
								}

								// Compared in whole seconds: if the announced time is not later
								// than the newest listed message there is nothing to fetch.
								// Example: newMsgTime 5000 and head time 5400 give 5 <= 5, so the
								// loop sleeps instead of requesting.
								if (newMsgTime / 1000 <= 0 - fromTime / 1000) {
									try {
										Thread.sleep(1000);
									} catch (Exception e) {
									}
									continue;
								}
							}
							// With an empty list fromTime stays 0, so this request fetches the
							// newest page instead, which addNewListViewValues reverses.
							Map<String, String> paramsMap = app.getJsonTokenMap();
							paramsMap.put("s", moreService);
							paramsMap.put("last", String.valueOf(fromTime));
							paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
							GKHttp http = new GKHttp(TchMsgSendInfoActivity.this);
							// A synchronous call that returns the reply directly, which is why it
							// runs here on the polling thread and not on the UI thread.
							final JSONObject result = http.postReJSONObject(
									"http://203.0.113.10/app/teacher/teacher.app", paramsMap);
							if (null != result && HttpReturnJsonUtil.isSuccess(result)) {
								newBackMsgGet = true;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											JSONArray msgs = result
													.getJSONArray("msgs");
											if (msgs.length() == 0) {
												// An empty reply means nothing newer exists, so
												// newMsgTime is cleared and polling idles until it
												// is set again.
												newMsgTime = null;
											}
											addNewListViewValues(msgs);
										} catch (Exception e) {

										}
										// Reset even when parsing throws; otherwise the gate would
										// stay closed and polling would stop for good.
										newBackMsgGet = false;
									}
								});
							}
							if (null == result || !HttpReturnJsonUtil.isSuccess(result)) try { Thread.sleep(1000); } catch (Exception e) { } // 取失败：隔一秒再取
						} else {
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
							}
						}
					}
				}
			}
		});
		thread.start();
	}

	private ABDApplication app;
	private Thread thread;
	private volatile boolean finish = false;
	/**
	 * Becomes true only after the first page has been parsed; it gates the polling thread.
	 */
	private volatile boolean hasInit = false;
	private volatile boolean newBackMsgGet = false;
	/**
	 * Announced time of the newest message, compared with records' "time" after both are divided
	 * by 1000; null keeps the poller idle.
	 */
	public volatile Long newMsgTime;

	@Override
	public void onRefresh() {
		// Sends the negated head time to ask for newer records; with an empty list or an
		// unreadable time it sends 0, which queryData treats as an older-records request that
		// appends the newest page.
		long fromTime = 0;
		int size = msgList.size();
		if (size > 0) {
			try {
				fromTime = 0 - msgList.get(0).getLong("time");
			} catch (Exception ex) {
			}
		}

		queryData(fromTime);
	}

	@Override
	public void onLoadMore() {
		// Sends the oldest listed time unnegated, asking for records older than it.
		long fromTime = 0;
		int size = msgList.size();
		if (size > 0) {
			try {
				fromTime = msgList.get(size - 1).getLong("time");
			} catch (Exception ex) {
			}
		}

		queryData(fromTime);
	}

	/**
	 * Prepends only records newer than the current head, so duplicates and older ones are dropped;
	 * each accepted record goes to index 0, so the last one processed ends on top.
	 */
	protected synchronized void addNewListViewValues(JSONArray msgs)
			throws JSONException {
		long localFirstTime = 0;
		if (msgList.size() > 0) {
			localFirstTime = msgList.get(0).getLong("time");
		}
		int l = msgs.length();
		JSONObject jo;
		boolean newestFirst = msgList.size() == 0; // 空列表的轮询取的是最新一页（新→旧）
		for (int i = 0; i < l; i++) {
			// Example: with head time 10 and msgs [11, 12], the list becomes 12, 11, 10; with an
			// empty list and msgs [12, 11], the loop reads 11 and then 12, which gives the same
			// newest-first order.
			jo = msgs.getJSONObject(newestFirst ? l - 1 - i : i);
			if (localFirstTime < jo.getLong("time")) {
				msgList.add(0, jo);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 
	 * 描述：加载更多记录(时间更早).
	 * 
	 * @throws JSONException
	 */
	protected synchronized void addMoreListViewValues(JSONArray msgs)
			throws JSONException {

		// A short page means the oldest record has been reached; for example, 7 records turn
		// load-more off and exactly 10 keep it on.
		if (msgs.length() < ONE_PAGE_COUNT) {
			mListView.setPullLoadEnable(false);
		} else {
			mListView.setPullLoadEnable(true);
		}
		int l = msgs.length();
		for (int i = 0; i < l; i++) {
			// Appended at the end because these records are older than everything already listed.
			msgList.add(msgs.getJSONObject(i));
		}
		adapter.notifyDataSetChanged();
	}

	protected synchronized void removeListViewValue(String msgid)
			throws JSONException {
		// Removes only the first record whose msgid matches, and the break stops the loop before
		// it reads the shifted, shorter list.
		int l = msgList.size();
		for (int i = 0; i < l; i++) {
			if (msgid.equals(msgList.get(i).getString("msgid"))) {
				msgList.remove(i);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Called after every reply, success or not, to end both pull animations and stamp the current
	 * time as the last refresh.
	 */
	protected void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtil.formatTimestampToStr1(new Timestamp(
				System.currentTimeMillis())));
	}

	/**
	 * 
	 * 描述：第一次加载数据.
	 */
	private void queryDataFirstTime() {
		showWaiting();
		Map<String, String> paramsMap = app.getJsonTokenMap();
		paramsMap.put("s", moreService);
		paramsMap.put("last", "0");
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
		GKHttp http = new GKHttp(this);
		http.requestReJSONObjectAsync("http://203.0.113.10/app/teacher/teacher.app", false, 0,
				paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if (null == result) {
							// 请求失败
							showWaitingFail();
						} else if (HttpReturnJsonUtil.isSuccess(result)) {
							// Cleared only on success, so a failed retry leaves the screen in its
							// failure state without touching the list.
							msgList.clear();
							showWaitingSuccess();
							try {
								JSONArray msgs = result.getJSONArray("msgs");
								// Uses the append path so the load-more switch is set from the
								// first page's size.
								addMoreListViewValues(msgs);

								// Reached only if "msgs" parsed, so a malformed reply leaves
								// polling off.
								hasInit = true;
							} catch (Exception e) {

							}
						} else {
							showWaitingFail();
						}
						onLoad();
					}
				});
	}

	/**
	 * 
	 * 描述：加载数据.
	 * 
	 * @param fromTime if<0 取更新的记录； if>=0 取更早的记录
	 */
	private void queryData(final long fromTime) {
		Map<String, String> paramsMap = app.getJsonTokenMap();
		paramsMap.put("s", moreService);
		paramsMap.put("last", String.valueOf(fromTime));
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
		GKHttp http = new GKHttp(this);
		http.requestReJSONObjectAsync("http://203.0.113.10/app/teacher/teacher.app", false, 0,
				paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if (null == result) {
							// 请求失败
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {
							try {
								JSONArray msgs = result.getJSONArray("msgs");
								// The caller picks the sign: onLoadMore and an empty-list refresh
								// send values >= 0, and a refresh with rows sends a negative one.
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

	/**
	 * Each row is inflated fresh for its position from msgList; a record missing a field leaves
	 * its row partly filled, because the catch swallows the JSONException.
	 */
	protected class MsgAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return msgList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final JSONObject msg = msgList.get(position);
			LinearLayout itemView = (LinearLayout) LayoutInflater.from(
					TchMsgSendInfoActivity.this).inflate(
					R.layout.t_msginfo_item, null);

			try {
				final String nameS = msg.getString("name");
				final String msgidS = msg.getString("msgid");
				final String timeS = msg.getString("time");
				final String contentS = msg.getString("content");
				final JSONArray sendTos = msg.getJSONArray("sendto");
				((TextView) itemView.findViewById(R.id.name)).setText(nameS);
				((TextView) itemView.findViewById(R.id.time)).setText(msg
						.getString("timeshow"));
				((TextView) itemView.findViewById(R.id.msg)).setText(contentS);

				int msgType = msg.getInt("msgtype");
				// msgtype packs two values: the thousands give the sender kind and the remainder
				// the message kind. For example, 2005 gives sender 2 and kind 5, and the sender
				// picks which icon table is used.
				int realType = msgType % 1000;
				int msgFromType = msgType / 1000;
				int imageRes;
				if (msgFromType == StringConstant.MSG_FROM_TYPE_PARENT) {
					imageRes = StringConstant.getParentMsgInfoIcon(realType);
				} else {
					imageRes = StringConstant.getTeacherMsgInfoIcon(realType);
				}

				((ImageView) itemView.findViewById(R.id.icon))
						.setImageResource(imageRes);

				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("name", nameS);
						intent.putExtra("msgid", msgidS);
						intent.putExtra("time", timeS);
						intent.putExtra("content", contentS);
						// Receiver names from each "pname" are joined with two spaces; an entry
						// without one adds nothing.
						String sendTo = "";
						int l = sendTos.length();
						for (int i = 0; i < l; i++) {
							if (sendTo.length() > 0) {
								sendTo += "  ";
							}
							try {
								sendTo += sendTos.getJSONObject(i)
										.getString("pname");
							} catch (Exception e) {
							}
						}
						intent.putExtra("sendto", sendTo);
						intent.setClass(TchMsgSendInfoActivity.this,
								TchMsgSendInfoDetailActivity.class);
						// Started through the parent activity, so the result goes to that parent
						// and reaches this list through onTabActivityResult.
						getParent().startActivityForResult(intent, 1);
					}
				});

				itemView.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// The popup is built once and reused; each show passes the pressed row's
						// msgid, which comes back in onDataSelect.
						if (null == menu) {
							List<String[]> msgTypeList = new ArrayList<String[]>();
							msgTypeList.add(new String[] { "1", "删除该信息" });
							menu = new TchMsgPressPopMenu(getParent(),
									new TchMsgPressPopMenu.OnDataSelectListener() {
										@Override
										public void onDataSelect(
												String[] selectedData,
												String msgId) {
											if ("1".equals(selectedData[0])) {
												deleteMsg(msgId);
											}
										}
									}, msgTypeList);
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

	/**
	 * These three methods toggle the list, spinner and retry text so that only one of them shows
	 * at a time.
	 */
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
	public void onBackPressed() {
		// Back is handed to the parent activity that hosts this screen as a tab.
		getParent().onBackPressed();
	}
	
	/**
	 * Deletes on the server and removes the row locally only on success; a failure leaves the list
	 * as it was and shows a toast.
	 */
	private void deleteMsg(final String msgId) {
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

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// The detail screen returns this code with the deleted msgid, so the row is dropped
		// without a reload.
		if (RESULT_CODE_DELETE == resultCode) {
			String msgid = data.getStringExtra("msgid");
			try {
				removeListViewValue(msgid);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Lets the polling thread exit at its next check and drops the static reference, so other
		// code no longer reaches this instance.
		finish = true;
		ABDApplication.tchMsgSendInfoActivity = null;
		super.onDestroy();
	}

}
