/*
 * Shows a student's received homework messages in a pull-to-refresh list and keeps it current.
 * queryDataFirstTime loads the first page, and onLoadMore appends older pages through queryData. A
 * background thread polls for newer messages whenever newMsgTime, which other code sets, is later
 * than the top item. Replies are merged on the UI thread into the shared msgList, and the newest
 * time seen is saved as the read time. Items open a detail screen through the parent activity, and
 * deletions are mirrored into the other message list held on ABDApplication.
 */
package com.qualero.msginfozuoye;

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

/**
 * 学生对于作业界面的信息页面
 */
public class MsgZuoyeReceiveInfoActivity extends WaitDialogChildActivity
        implements XListView.IXListViewListener, MsgInfoZuoyeTabActivity.TabOnActivityResultListener {
    /**
     * Result code that onTabActivityResult treats as a deletion reported by the detail screen; the
     * matching msgid is then removed from the list.
     */
    public static int RESULT_CODE_DELETE = 41;
    /**
     * Page size sent as "count" on every list request; a reply shorter than this turns off
     * pull-to-load-more.
     */
    public static final int ONE_PAGE_COUNT = 10;

    private ABDApplication app;

    protected XListView mListView;
    protected MsgAdapter adapter;//用来显示信息

    /**
     * Read by the polling thread and changed on the UI thread, hence the synchronized wrapper;
     * index 0 is the newest item and the end is the oldest.
     */
    protected List<JSONObject> msgList = Collections.synchronizedList(new ArrayList<JSONObject>());

    /**
     * Written from outside this class. A non-null value makes the poll thread fetch newer messages
     * while it is later than the top item; an empty poll reply resets it to null.
     */
    public volatile Long newMsgTime;

    /**
     * Set only in onDestroy; the poll loop checks it to end the thread.
     */
    private volatile boolean finish = false;
    private Thread thread;//用来更新最新的UI界面
    /**
     * Stays false until the first page loads successfully, so the poll thread does not run before
     * the list exists.
     */
    private volatile boolean hasInit = false;//是否进行了第一次初始化
    /**
     * Stays true from a successful poll reply until the UI thread has merged it, so no second poll
     * is issued meanwhile.
     */
    private volatile boolean newBackMsgGet = false;//新的最近消息是否已经返回
    private MsgPressPopMenu menu;

    private LinearLayout waitingLL; //等待界面
    private TextView refreshTV;
    private ProgressBar waitingPB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msginfo);
        app = (ABDApplication) getApplication();
        // Static reference that other code uses to reach this screen; onDestroy clears it.
        ABDApplication.msgZuoyeReceiveInfoActivity = this;

        waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
        refreshTV = (TextView) findViewById(R.id.waitingFailText);
        waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);

        refreshTV.setText("点击屏幕　重新加载");
        // Tapping the failure text retries the whole first load.
        refreshTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                queryDataFirstTime();
            }
        });
        mListView = (XListView) findViewById(R.id.xListView);
        adapter = new MsgAdapter();
        mListView.setAdapter(adapter);
        // Load-more stays off until a full first page arrives (see addMoreListViewValues).
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);

        queryDataFirstTime();
        // Polling loop. Each pass sleeps one second when there is nothing to do or a request
        // fails. It only requests when newMsgTime is set and the first load is done.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!finish) {
                    if (!newBackMsgGet) {
                        if (newMsgTime != null && hasInit) {
                            long fromTime = 0;
                            if (msgList.size() > 0) {
                                try {
                                    // The top item's time is negated: a negative "last" is what
                                    // makes queryData route a reply to addNewListViewValues, and
                                    // the poll always treats its reply as new items.
                                    fromTime = 0 - msgList.get(0).getLong("time");
                                } catch (Exception e) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception e1) {
                                    }
                                    // The top item has no readable time, so wait and retry without
                                    // requesting.
                                    continue;
                                }
                                // Compares whole seconds only. Example: newMsgTime 5000 and top
                                // time 5400 give 5 <= 5, so it skips; with newMsgTime 6200 it
                                // requests with last = -5400.
                                if (newMsgTime / 1000 <= 0 - fromTime / 1000) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception e) {
                                    }
                                    continue;//过滤掉
                                }
                            }
                            // On an empty list, fromTime stays 0, so the poll asks for the same
                            // newest page as the first load.
                            Map<String, String> paramsMap = app.getJsonTokenMap();
                            paramsMap.put("s", "moreZuoyeRecMsg");//入口
                            paramsMap.put("last", String.valueOf(fromTime));
                            paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));

                            // Blocking request, run here on the background thread instead of
                            // through the async helper used elsewhere.
                            final JSONObject result = new GKHttp(MsgZuoyeReceiveInfoActivity.this)
                                    .postReJSONObject("http://203.0.113.29/app/parent/parent.app", paramsMap);
                            if (result != null) {
                                if (HttpReturnJsonUtil.isSuccess(result)) {
                                    // Set before posting so the loop does not poll again until the
                                    // UI thread has merged this reply and cleared the flag.
                                    newBackMsgGet = true;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                JSONArray msgs = result.getJSONArray("msgs");
                                                if (msgs.length() == 0) {
                                                    // An empty reply means nothing newer is waiting, so
                                                    // polling stops until newMsgTime is set again.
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
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {

                            }
                        }
                        if (finish) {
                            return;//结束了，那么就可以退出了
                        }
                    }
                }
            }
        });
        thread.start();
    }

    @Override
    public void onRefresh() {//既然下拉拉刷新是刷最新的数据，那么就找本地处于第一个位置的作为标志
        int size = msgList.size();
        long fromTime = 0;
        if (size > 0) {
            try {
                fromTime = 0 - msgList.get(0).getLong("time");
            } catch (Exception e) {

            }
        }
        queryData(fromTime);
    }

    @Override
    public void onLoadMore() {
        int size = msgList.size();
        long fromTime = 0;
        if (size > 0) {
            try {
                // Uses the bottom (oldest) item's positive time, so queryData appends the reply as
                // an older page.
                fromTime = msgList.get(size - 1).getLong("time");
            } catch (Exception e) {

            }
        }
        queryData(fromTime);
    }

    /**
     * Prepends only items newer than the current top item, dropping any already shown. The array
     * is walked from its end when the list is empty, so the newest item lands on top. Example: an
     * empty list and times [30,20,10] insert 10, then 20, then 30 at index 0, giving [30,20,10],
     * and the last step records 30 as read. When the list is not empty, items are inserted in
     * array order, and the read time updates only if the array's final item was newer than the old
     * top.
     */
    protected synchronized void addNewListViewValues(JSONArray msgs) throws JSONException {
        long localFirstTime = 0;
        if (msgList.size() > 0) {
            localFirstTime = msgList.get(0).getLong("time");
        }
        int l = msgs.length();
        boolean newestFirst = msgList.size() == 0; // 空列表的轮询取的是最新一页（新→旧）
        for (int i = 0; i < l; i++) {
            JSONObject jo = msgs.getJSONObject(newestFirst ? l - 1 - i : i);
            long time = jo.getLong("time");
            if (localFirstTime < time) {
                msgList.add(0, jo);
                if ((i + 1) == l) {
                    updateReadTime(time);//表示是最新的
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    protected synchronized void addMoreListViewValues(JSONArray msgs) throws JSONException {
        // Exactly ONE_PAGE_COUNT items suggests there may be more, so load-more is enabled; fewer
        // disables it.
        if (msgs.length() < ONE_PAGE_COUNT) {
            mListView.setPullLoadEnable(false);
        } else {
            mListView.setPullLoadEnable(true);
        }
        int l = msgs.length();
        for (int i = 0; i < l; i++) {
            JSONObject jo = msgs.getJSONObject(i);
            // Appended in reply order after the current oldest item, with no duplicate check.
            msgList.add(jo);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes only the first item with this msgid. The loop breaks right after removal, so the
     * stale size l is never used past the shrink.
     */
    protected synchronized void removeListViewValue(String msgid) throws JSONException {
        int l = msgList.size();
        for (int i = 0; i < l; i++) {
            JSONObject jo = msgList.get(i);
            if (msgid.equals(jo.getString("msgid"))) {
                msgList.remove(i);
                adapter.notifyDataSetChanged();
                break;
            }
        }
        // Also removes the msgid from the other message screen when it exists, keeping both lists
        // the same.
        if (ABDApplication.msgReceiveInfoActivity != null) {
            ABDApplication.msgReceiveInfoActivity.removeListViewValue(msgid);//同时也把另一个给移除掉
        }
    }

    /**
     * Ends both pull gestures and stamps the current time as the last refresh; called after every
     * list request, successful or not.
     */
    protected void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime(DateUtil.formatTimestampToStr1(new Timestamp(System.currentTimeMillis())));
    }

    private void queryDataFirstTime() {
        // Hides the list and shows the spinner until the reply decides between success and the
        // retry text.
        showWaiting();//进行第一次进入之前进行提示
        Map<String, String> paramsMap = app.getJsonTokenMap();
        paramsMap.put("s", "moreZuoyeRecMsg");
        paramsMap.put("last", String.valueOf(0));
        paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
        new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.29/app/parent/parent.app", false
                , 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
                    @Override
                    public void onHttpReturn(JSONObject result) {
                        if (result == null) {
                            showWaitingFail();
                        } else if (HttpReturnJsonUtil.isSuccess(result)) {
                            // Cleared only on success, so a failed reload shows the retry text
                            // instead of an empty list.
                            msgList.clear();//因为每一次到第一次之前都是刷新，所以都需要清空的
                            showWaitingSuccess();//拿到就要隐藏起来
                            try {
                                JSONArray msgs = result.getJSONArray("msgs");
                                addMoreListViewValues(msgs);
                                // Element 0 of the reply is taken as the newest, and its time is
                                // recorded as read.
                                if (msgs.length() > 0) {//拿到最新的更新时间
                                    long time = msgs.getJSONObject(0).getLong("time");
                                    updateReadTime(time);
                                }
                                // Only reached if parsing succeeded; a malformed reply leaves
                                // polling disabled until a later successful load.
                                hasInit = true;//第一次初始化完毕
                            } catch (Exception e) {

                            }
                        } else {
                            showWaitingFail();
                        }
                        onLoad();//结束loadmore
                    }
                });
    }

    private void queryData(final long fromTime) {
        Map<String, String> paramsMap = app.getJsonTokenMap();
        paramsMap.put("s", "moreZuoyeRecMsg");
        paramsMap.put("last", String.valueOf(fromTime));
        paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
        new GKHttp(MsgZuoyeReceiveInfoActivity.this).requestReJSONObjectAsync("http://203.0.113.29/app/parent/parent.app", false,
                0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
                    @Override
                    public void onHttpReturn(JSONObject result) {
                        if (result == null) {
                            showShortToast(R.string.toast_http_fail2);
                        } else if (HttpReturnJsonUtil.isSuccess(result)) {
                            try {
                                JSONArray msgs = result.getJSONArray("msgs");
                                // The sign of fromTime decides where the reply goes: 0 or positive
                                // appends older items, negative prepends newer ones (see onRefresh
                                // and onLoadMore).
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
                        onLoad();//不管成功与否都要结束掉
                    }
                });
    }

    private void deleteMsg(final String msgId) {
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap();
        paramsMap.put("s", "delRecMsg");
        paramsMap.put("msgid", msgId);
        // Unlike the list requests, this call passes 1 as the third argument to the request
        // helper.
        new GKHttp(MsgZuoyeReceiveInfoActivity.this).requestReJSONObjectAsync("http://203.0.113.29/app/parent/parent.app", false,
                1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
                    @Override
                    public void onHttpReturn(JSONObject result) {
                        if (result == null) {
                            showShortToast(R.string.toast_http_fail2);
                        } else if (HttpReturnJsonUtil.isSuccess(result)) {
                            try {
                                // The item is removed locally only after the request reports
                                // success.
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
     * Keeps the stored read time for this student's homework messages moving forward only. With no
     * row yet, it inserts one with 0 in the third field and this time; with a row it updates only
     * when time is larger, so an older page cannot move it back.
     */
    private void updateReadTime(long time) {
        StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(this);
        StudentNewMsg studentNewMsg = studentNewMsgDB.select(app.getStudentId(), StudentNewMsgDB.TYPE_ZUOYE);
        if (studentNewMsg == null) {
            studentNewMsgDB.insert(app.getStudentId(), StudentNewMsgDB.TYPE_ZUOYE, 0, time);
        } else {
            if (time > studentNewMsg.getReadMsgTime()) {
                studentNewMsgDB.updateReadMsgTime(studentNewMsg.getId(), time);
            }
        }
    }

    /**
     * Binds each JSON message to a freshly inflated row; getItem and getItemId return
     * placeholders, and the list reads msgList directly.
     */
    protected class MsgAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return msgList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View v, ViewGroup parent) {
            final JSONObject msg = msgList.get(i);
            LayoutInflater layoutInflater = LayoutInflater.from(MsgZuoyeReceiveInfoActivity.this);
            // A new row is inflated on every call instead of reusing v, so the listeners and tag
            // set below always belong to this position.
            final LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.msginfo_item, null);
            try {
                final String nameS = msg.getString("username");
                final String msgidS = msg.getString("msgid");
                final String timeS = msg.getString("time");
                final String contentS = msg.getString("content");
                final String teacheridS = msg.getString("teacherid");

                TextView nameTV = (TextView) itemView.findViewById(R.id.name);
                nameTV.setText(nameS);
                TextView timeTV = (TextView) itemView.findViewById(R.id.time);
                timeTV.setText(msg.getString("timeshow"));
                TextView msgTV = (TextView) itemView.findViewById(R.id.msg);
                msgTV.setText(contentS);
                // If any field read here is missing, the catch below returns the row unfilled and
                // without click handlers.
                int isRead = msg.getInt("isread");
                final int msgType = msg.getInt("msgtype");

                //千位表示消息来源，余数表示实际的消息类型
                int realType = msgType%1000;
                // Example: msgtype 2003 gives source 2 and real type 3; the source decides between
                // the parent and teacher icon sets.
                int msgFromType = msgType/1000;
                final int imageRes, imageResU;
                if (msgFromType == StringConstant.MSG_FROM_TYPE_PARENT) {
                    imageRes = StringConstant.getParentMsgInfoIcon(realType);//已读
                    imageResU = StringConstant.getParentMsgInfoIconU(realType);
                } else {
                    imageRes = StringConstant.getTeacherMsgInfoIcon(realType);
                    imageResU = StringConstant.getTeacherMsgInfoIconU(realType);
                }

                final ImageView icon = (ImageView) itemView.findViewById(R.id.icon);

                icon.setImageResource(isRead == 1 ? imageRes : imageResU);
                // Holds the read state from when the row was bound, so the click handler can send
                // the state from before the click.
                itemView.setTag(isRead);//每一次tag标记都是变化的

                final boolean canReply = msg.getBoolean("canreply");
                final boolean canDelete = msg.getBoolean("candelete");

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        icon.setImageResource(imageRes);
                        try {
                            // Marks the shared JSON object read, so a later rebind of this row
                            // shows the read icon without reloading.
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
                        // The tag's value before this click is sent to the detail screen; the tag
                        // then becomes 1, so later clicks report it as read.
                        int isRead = (int)v.getTag();
                        i.putExtra("isread", isRead);
                        itemView.setTag(1);
                        i.putExtra("teacherid", teacheridS);
                        i.setClass(MsgZuoyeReceiveInfoActivity.this,
                                MsgZuoyeReceiveInfoDetailActivity.class);
                        // Started through the parent activity, so the result comes back via
                        // onTabActivityResult instead of this activity's own callback.
                        getParent().startActivityForResult(i, 1);
                    }
                });
                if (canDelete) {
                    itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // The popup is built on the first long press and then shared by all
                            // rows; each show passes the row's msgid, which the listener uses to
                            // delete.
                            if (menu == null) {
                                List<String[]> msgTypeList = new ArrayList<String[]>();
                                msgTypeList.add(new String[]{"1", "删除该信息"});
                                menu = new MsgPressPopMenu(getParent(),
                                        new MsgPressPopMenu.OnDataSelectListener() {
                                            @Override
                                            public void onDataSelect(String[] selectedData, String msgId) {
                                                if ("1".equals(selectedData[0])) {
                                                    deleteMsg(msgId);
                                                }
                                            }
                                        }, msgTypeList);//只创建一次
                            }
                            menu.show(msgidS);//任何一个都弹出的是同一个menu
                            return true;
                        }
                    });
                }
            } catch (Exception e) {

            }
            return itemView;
        }
    }

    /**
     * Loading state: the spinner is visible while the list and retry text are hidden.
     */
    protected void showWaiting() {
        mListView.setVisibility(View.GONE);
        refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.VISIBLE);
        waitingLL.setVisibility(View.VISIBLE);
    }

    /**
     * Failure state: the retry text replaces the spinner and the list stays hidden.
     */
    protected void showWaitingFail() {
        mListView.setVisibility(View.GONE);
        waitingPB.setVisibility(View.GONE);
        refreshTV.setVisibility(View.VISIBLE);
        waitingLL.setVisibility(View.VISIBLE);
    }

    /**
     * Success state: the whole waiting layout is hidden and the list is shown.
     */
    protected void showWaitingSuccess() {
        refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.GONE);
        waitingLL.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
        if (RESULT_CODE_DELETE == resultCode) {
            // Any failure here, such as an unmatched or missing msgid, is swallowed by the catch
            // below.
            String msgid = data.getStringExtra("msgid");
            try {
                removeListViewValue(msgid);
            } catch (Exception e) {

            }
        }
    }


    @Override
    protected void onDestroy(){
        // The poll thread sees this at its next loop check and exits; an in-flight request still
        // finishes first.
        finish = true;//线程结束了
        ABDApplication.msgZuoyeReceiveInfoActivity = null;
        super.onDestroy();
    }
    @Override
    public void onBackPressed(){
        // Back is handled by the parent activity instead of closing this screen alone.
        getParent().onBackPressed();
    }
}
