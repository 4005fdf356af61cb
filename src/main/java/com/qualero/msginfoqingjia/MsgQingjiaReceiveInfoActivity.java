/*
 * Shows a paged list of received messages fetched from the server as JSON, keeps it current, and
 * lets the user open or delete entries. The first load fills msgList and sets hasInit. Pull-down
 * and pull-up call queryData with a signed "last" value, and a background thread polls for newer
 * messages while newMsgTime is set. Every change to msgList goes through synchronized methods that
 * then notify MsgAdapter, which builds one row per JSON object. Results from the detail screen
 * come back through onTabActivityResult, and deletions are also applied to another list reached
 * through ABDApplication.
 */
package com.qualero.msginfoqingjia;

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
import com.qualero.db.StudentNewMsg;
import com.qualero.db.StudentNewMsgDB;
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

public class MsgQingjiaReceiveInfoActivity extends WaitDialogChildActivity 
	implements XListView.IXListViewListener, MsgInfoQingjiaTabActivity.TabOnActivityResultListener{
	
	/**
	 * The detail screen returns this result code when it has deleted a message, and
	 * onTabActivityResult then drops that msgid from the list.
	 */
	public static int RESULT_CODE_DELETE = 41;
	
	/**
	 * This is the page size sent as "count". A reply shorter than this means there are no older
	 * pages, so pull-up is disabled.
	 */
	public final static int ONE_PAGE_COUNT = 10;
	
	protected XListView mListView;
	protected MsgAdapter adapter;
	/**
	 * The list is kept newest first: index 0 is the newest message and the last index is the
	 * oldest. The polling thread reads it while the UI thread edits it.
	 */
	protected List<JSONObject> msgList = Collections.synchronizedList(new ArrayList<JSONObject>());
	/**
	 * onDestroy sets this to stop the polling thread.
	 */
	private volatile boolean finish = false;
	/**
	 * This becomes true only after the first load succeeds, and until then the poller makes no
	 * requests.
	 */
	private volatile boolean hasInit = false;
	
	private Thread thread;
	/**
	 * This is true from a successful poll until its UI-thread update has run, so the poller cannot
	 * fetch the same messages twice.
	 */
	private volatile boolean newBackMsgGet = false;
	/**
	 * This is set from outside this class. The poller fetches only while it is non-null, and an
	 * empty poll result sets it back to null.
	 */
	public volatile Long newMsgTime;
	
	private LinearLayout waitingLL;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	
	private ABDApplication app;
	private MsgPressPopMenu menu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.msginfo);
		
		app = (ABDApplication) getApplication();
		
		// The instance is registered in a static field so other code can reach it, and onDestroy
		// clears it.
		ABDApplication.msgQingjiaReceiveInfoActivity = this;
		
		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
		// 点击屏幕重新查询
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 重新查询消息，查询成功后会把之前的消息都去掉
				queryDataFirstTime();
			}
		});
		
		mListView = (XListView) findViewById(R.id.xListView);
		// 设置listView的适配器
		adapter = new MsgAdapter();
		mListView.setAdapter(adapter);
		// 是否可以上拉刷新
		mListView.setPullLoadEnable(false);
		// 设置上拉、下拉监听事件
		mListView.setXListViewListener(this);

		// 第一次查询消息
		queryDataFirstTime();
		
		//是否有新消息，开一个线程，每1秒通过接口去自动检测
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!finish) {
					if (!newBackMsgGet) { // 上次取到的新消息已刷新到界面后，再比较时间
						if (newMsgTime != null && hasInit) {
							long fromTime = 0;
							if (msgList.size() > 0) {
								try {
									// A negated first-message time means "newer than this", both
									// to the server and to the callback in queryData.
									fromTime = -msgList.get(0).getLong("time");
								} catch (Exception e) {
									// 读取第一条消息的时间失败，等待后重试
									try {Thread.sleep(1000);} catch (Exception e1) {}
									continue;
								}
									
								// Both sides are divided by 1000, so a value of 12,345,678 and a
								// first message at 12,345,000 both give 12345 and no request is
								// made. Only a strictly larger quotient triggers a fetch.
								if (newMsgTime/ 1000 <= -fromTime / 1000) {
									try {Thread.sleep(1000);} catch (Exception e) {}
									continue;
								}
								
							}
							
							// 组建要上传的参数
							Map<String, String> paramsMap = app.getJsonTokenMap();
							paramsMap.put("s", "moreQingjiaRecMsg");
							paramsMap.put("last", String.valueOf(fromTime));
							paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
							
							// 访问后台
							JSONObject result = new GKHttp(MsgQingjiaReceiveInfoActivity.this).postReJSONObject("http://203.0.113.1/app/parent/parent.app", paramsMap);
							if (result != null && HttpReturnJsonUtil.isSuccess(result)) {
								newBackMsgGet = true;
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										try {
											JSONArray msgs = result.getJSONArray("msgs");
											if (msgs.length() == 0) {
												newMsgTime = null;
											}
											addNewListViewValues(msgs);
											
										} catch (Exception e) {
										}
										
										newBackMsgGet = false;
									}
								});
							}
							// Only a failure waits a second. After a success the loop returns at
							// once and then waits on newBackMsgGet.
							if (result == null || !HttpReturnJsonUtil.isSuccess(result)) try {Thread.sleep(1000);} catch (Exception e) {} // 取失败：隔一秒再取
							
						} else {
							try {Thread.sleep(1000);} catch (Exception e) {}
						}
						
						// Checking after every round lets the thread exit without one more sleep
						// or request once the activity is destroyed.
						if (finish) {
							return;
						}
					}
				}
			}
		});
		thread.start();
	}
	
	// 下拉刷新
	@Override
	public void onRefresh() {
		int size = msgList.size();
		// 查询比第一条消息时间新的数据
		long fromTime = 0;
		if (size > 0) {
			try {
				// For example, a first-message time of 5000 gives fromTime -5000, which queryData
				// routes to addNewListViewValues.
				fromTime = -msgList.get(0).getLong("time");
			} catch (Exception e) {
			}
		}
		// 从服务器端查询数据
		queryData(fromTime);
	}

	// 上拉加载更多
	@Override
	public void onLoadMore() {
		int size = msgList.size();
		
		long fromTime = 0;
		if (size > 0) {
			try {
				// A positive oldest time asks for older messages, which queryData appends at the
				// tail.
				fromTime = msgList.get(size - 1).getLong("time");
			} catch (Exception e) {
			}
		}
		
		// 从服务器端查询数据
		queryData(fromTime);
	}
	
	/**
	 * 功能描述 ： 向list中更新消息内容（新增消息）
	 * @param msgs
	 * @throws JSONException
	 */
	protected synchronized void addNewListViewValues(JSONArray msgs) throws JSONException{
		
		// This stays 0 for an empty list, so every incoming message counts as new.
		long localFirstTime = 0;
		if (msgList.size() > 0) {
			localFirstTime = msgList.get(0).getLong("time");
		}
		
		int l = msgs.length();
		boolean newestFirst = msgList.size() == 0; // 空列表的轮询取的是最新一页（新→旧）
		
		for (int i = 0; i < l; i++) {
			// Each message is inserted at index 0, so messages must be visited oldest first. For
			// an empty list the page is walked backwards; for example, l = 3 reads indices 2, 1,
			// 0.
			JSONObject jo = msgs.getJSONObject(newestFirst ? l - 1 - i : i);
			
			long time = jo.getLong("time");
			
			// Only messages newer than the previous head are kept. localFirstTime is not updated
			// inside the loop.
			if (localFirstTime < time) {
				msgList.add(0, jo);
				
				// The last visited message is the newest, so its time becomes the read time, but
				// only if it passed the check above.
				if (i + 1 == l) {
					// 修改未读的消息数
					updateReadTime(time);
				}
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 功能描述 ： 向list中更新消息内容（加载更多消息）
	 * @param msgs
	 * @throws JSONException
	 */
	protected synchronized void addMoreListViewValues(JSONArray msgs) throws JSONException{
		// Pull-up is enabled only when a full page of ONE_PAGE_COUNT messages arrived; for
		// example, 7 messages turn it off.
		if (msgs.length() < ONE_PAGE_COUNT) {
			mListView.setPullLoadEnable(false);
		} else {
			mListView.setPullLoadEnable(true);
		}
		
		int l = msgs.length();
		for (int i = 0; i < l; i++) {
			// Messages are appended at the tail in server order, both for the first page and for
			// older pages.
			msgList.add(msgs.getJSONObject(i));
		}
		
		adapter.notifyDataSetChanged();
	}
	
	protected synchronized void removeListViewValue(String msgid) throws JSONException{
		
		int l = msgList.size();
		// l is read once, and the loop stops right after the single removal, so the shifted
		// indices are never used.
		for (int i = 0; i < l; i++) {
			if (msgid.equals(msgList.get(i).getString("msgid"))) {
				msgList.remove(i);
				adapter.notifyDataSetChanged();
				break;
			}
		}
		
		// The same msgid is also removed from the list held by
		// ABDApplication.msgReceiveInfoActivity when that screen exists.
		if (ABDApplication.msgReceiveInfoActivity != null) {
			ABDApplication.msgReceiveInfoActivity.removeListViewValue(msgid);
		}
	}

	/**
	 * This ends both pull animations, whichever one started the request, and stamps the refresh
	 * time.
	 */
	protected void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		
		// 刷新时间
		mListView.setRefreshTime(DateUtil.formatTimestampToStr1(new Timestamp(System.currentTimeMillis())));
	}
	
	/**
	 * 功能描述 ： 第一次查询数据
	 */
	private void queryDataFirstTime() {
		// 显示正在查询
		showWaiting();
		
		// 组建要上传的参数
		Map<String, String> paramsMap = app.getJsonTokenMap();
		paramsMap.put("s", "moreQingjiaRecMsg");
		paramsMap.put("last", "0");
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
				
		new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.1/app/parent/parent.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showWaitingFail();
					
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					// The list is cleared only on success, so a failed reload keeps the old
					// messages on screen.
					msgList.clear();
					
					showWaitingSuccess();
					
					try {
						JSONArray msgs = result.getJSONArray("msgs");
						
						addMoreListViewValues(msgs);
						
						if (msgs.length() > 0) {
							// Index 0 is the newest message of the page, so its time is recorded
							// as read.
							long time = msgs.getJSONObject(0).getLong("time");
							// 修改未读的消息数
							updateReadTime(time);
						}
						
						// This is set last, so the poller starts only once the list holds the
						// first page. If parsing throws, it stays false.
						hasInit = true;
					} catch (Exception e) {
					}
					
				} else {
					showWaitingFail();
				}
				
				// This runs on every outcome so the pull indicators always stop.
				onLoad();
			}
		});
	}
	
	private void queryData(final long fromTime) {
		// 组建要上传的参数
		Map<String, String> paramsMap = app.getJsonTokenMap();
		paramsMap.put("s", "moreQingjiaRecMsg");
		paramsMap.put("last", String.valueOf(fromTime));
		paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
				
		new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.1/app/parent/parent.app", false, 0, paramsMap, 
				new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
					
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					try {
						JSONArray msgs = result.getJSONArray("msgs");
						
						// The sign of fromTime picks the path: 0 or positive appends older pages,
						// and negative prepends newer ones.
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
	 * The row leaves the list only after the server replies with success. A null or failed reply
	 * just shows a toast.
	 */
	private void deleteMsg(final String msgId) {
		
		// 组建要上传的参数
		Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap();
		paramsMap.put("s", "delRecMsg");
		paramsMap.put("msgid", msgId);

		new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.1/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if (result == null) {
					
					showShortToast(R.string.toast_http_fail2);
					
				} else if (HttpReturnJsonUtil.isSuccess(result)) {
					try {
						// 把删除的消息去掉
						removeListViewValue(msgId);
					} catch (Exception e) {
					}
					
				} else {
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
			}
		});
	}

	/**
	 * Stores the newest seen time for this student and TYPE_QINGJIA. It inserts a row, with 0 as
	 * the third value, when none exists, and otherwise only moves the time forward, so an older
	 * time never overwrites a newer one.
	 */
	private void updateReadTime(long time) {
		StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(this);
		StudentNewMsg studentNewMsg = studentNewMsgDB.select(app.getStudentId(), StudentNewMsgDB.TYPE_QINGJIA);
		
		if (studentNewMsg == null) {
			studentNewMsgDB.insert(app.getStudentId(), StudentNewMsgDB.TYPE_QINGJIA, 0, time); 
		} else if (time > studentNewMsg.getReadMsgTime()) {
			studentNewMsgDB.updateReadMsgTime(studentNewMsg.getId(), time);
		}
	}
	
	/**
	 * The three show methods switch between the spinner, the tap-to-retry text and the list,
	 * keeping exactly one of them visible.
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
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// data is read only for this result code and must carry a "msgid" extra.
		if (RESULT_CODE_DELETE == resultCode) {
			String msgid = data.getStringExtra("msgid");
			try {
				// 把删除的消息去掉
				removeListViewValue(msgid);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The poller stops at its next check of finish, but a request already in flight still
		// completes.
		finish = true;
		
		ABDApplication.msgQingjiaReceiveInfoActivity = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back is handed to the parent tab activity rather than handled by this tab.
		getParent().onBackPressed();
	}
	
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
		public View getView(int position, View view, ViewGroup parent) {
			final JSONObject msg = msgList.get(position);
			LayoutInflater layoutInflater = LayoutInflater.from(MsgQingjiaReceiveInfoActivity.this);
			// A fresh row is inflated on every call and filled from the JSON object at this
			// position.
			LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.msginfo_item, null);
			
			// If any field is missing, filling stops at that point and the row is returned as far
			// as it got, without the handlers that come later.
			try {
				final String nameS = msg.getString("username");
				final String msgidS = msg.getString("msgid");
				final String timeS = msg.getString("time");
				final String contentS = msg.getString("content");
				final String teacheridS = msg.getString("teacherid");

				// 设置显示内容
				TextView name = (TextView) itemView.findViewById(R.id.name);
				name.setText(nameS);
				
				TextView timeTV = (TextView) itemView.findViewById(R.id.time);
				timeTV.setText(msg.getString("timeshow"));
				
				TextView msgTV = (TextView) itemView.findViewById(R.id.msg);
				msgTV.setText(contentS);
				
				int isRead = msg.getInt("isread");
				
				final int msgType = msg.getInt("msgtype");
				
				// 是否已读；1表示已读
				final int msgImageIcon;
				int msgImageIconUnread;
				// 低三位是消息类型，千位以上是消息来源
				int realType = msgType % 1000;
				int msgFromType = msgType / 1000;
				if (msgFromType == StringConstant.MSG_FROM_TYPE_PARENT) {
					// 家长留言
					msgImageIcon = StringConstant.getParentMsgInfoIcon(realType);
					msgImageIconUnread = StringConstant.getParentMsgInfoIconU(realType);
				} else {
					// 老师留言
					msgImageIcon = StringConstant.getTeacherMsgInfoIcon(realType);
					msgImageIconUnread = StringConstant.getTeacherMsgInfoIconU(realType);
				}

				final ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
				icon.setImageResource(isRead == 1 ? msgImageIcon : msgImageIconUnread);
				
				// The tag holds the read state seen when the row was bound. The click handler
				// passes that value on and then sets the tag to 1.
				itemView.setTag(isRead);
				
				final boolean canReply = msg.getBoolean("canreply");
				final boolean canDelete = msg.getBoolean("candelete");
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						icon.setImageResource(msgImageIcon);
						try {
							// The message is also marked read in msgList, so a rebuilt row shows
							// the read icon.
							msg.put("isread", 1);
						} catch (Exception e1) {
						}
						Intent i = new Intent();
						i.putExtra("name", nameS);
						i.putExtra("msgid", msgidS);
						i.putExtra("time", timeS);
						i.putExtra("canreply", canReply);
						i.putExtra("candelete", canDelete);
						i.putExtra("content", contentS);
						i.putExtra("msgtype", msgType);
						int isRead = ((Integer) v.getTag()).intValue();
						
						i.putExtra("isread", isRead);
						v.setTag(1);
						i.putExtra("teacherid", teacheridS);
						i.setClass(MsgQingjiaReceiveInfoActivity.this, MsgQingjiaReceiveInfoDetailActivity.class);
						// The detail screen is started through the parent so its result reaches
						// the tab activity, which forwards it to onTabActivityResult.
						getParent().startActivityForResult(i, 1);
					}
				});
				
				if (canDelete) {
					itemView.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// 长按之后弹出菜单：删除该信息
							if (menu == null) {
								List<String[]> msgTypeList = new ArrayList<String[]>();
								msgTypeList.add(new String[]{"1", "删除该信息"});
								menu = new MsgPressPopMenu(getParent(), new MsgPressPopMenu.OnDataSelectListener() {
									@Override
									public void onDataSelect(String[] selectedData, String msgId) {
										// 选择了删除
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
				}

			} catch (Exception e) {
			}

			return itemView;
		}

	}
	
}
