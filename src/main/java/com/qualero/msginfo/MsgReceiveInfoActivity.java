/*
 * Shows a paged list of received messages, kept newest-first in msgList, and keeps it current in
 * three ways. It loads the newest page first, then serves XListView pull-to-refresh and load-more
 * requests, and runs a background thread that polls for newer messages while newMsgTime is set.
 * Every request goes to the same moreRecMsg service: a non-negative last asks for messages older
 * than it, and a negative last asks for messages newer than its absolute value. Results are merged
 * on the UI thread by addNewListViewValues or addMoreListViewValues, and the newest time seen is
 * saved as the student's read time and reported through the main tab listener. Deletions from the
 * long-press menu or from the detail screen's result both end in removeListViewValue.
 */
package com.qualero.msginfo;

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
import com.qualero.main.MaipuMainActivity;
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

public class MsgReceiveInfoActivity extends WaitDialogChildActivity implements XListView.IXListViewListener, MsgInfoTabActivity.TabOnActivityResultListener {
    /**
     * Page size sent as count; a page shorter than this means no older messages remain, which
     * turns load-more off.
     */
    public static final int ONE_PAGE_COUNT = 10;
    public static int RESULT_CODE_DELETE = 41;
    protected XListView mListView;
    protected MsgAdapter adapter;
    /**
     * Read by the polling thread and changed on the UI thread, hence the synchronized wrapper; new
     * messages are inserted at index 0 and older pages appended at the end.
     */
    protected List<JSONObject> msgList = Collections.synchronizedList(new ArrayList<JSONObject>());

    private MaipuMainActivity.MainTabListener mainTabListener;
    private LinearLayout waitingLL;
    private TextView refreshTV;
    private ProgressBar waitingPB;
    private ABDApplication app;
    private Thread thread;
    /**
     * Set in onDestroy; the polling loop checks it to exit.
     */
    private volatile boolean finish = false;
    /**
     * Becomes true only after the first page has loaded and been merged; the polling thread waits
     * for it so it does not race the initial load.
     */
    private volatile boolean hasInit = false;
    /**
     * True while a polled result is queued for the UI thread, so the polling thread sends no new
     * request before the previous result has been merged.
     */
    private volatile boolean newBackMsgGet = false;
    /**
     * Public so other code can signal that a newer message exists; polling runs only while it is
     * non-null, and it is cleared when a poll returns an empty page.
     */
    public volatile Long newMsgTime;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msginfo);

        mainTabListener = (MaipuMainActivity.MainTabListener) this.getIntent().getSerializableExtra("listener");
        app = (ABDApplication) getApplication();
        // Static reference lets other code reach this instance; onDestroy clears it.
        ABDApplication.msgReceiveInfoActivity = this;
        waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
        refreshTV = (TextView) findViewById(R.id.waitingFailText);
        waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
        refreshTV.setText("点击屏幕　重新加载");
        refreshTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the failure text retries the full initial load.
                queryDataFirstTime();
            }
        });

        mListView = (XListView) findViewById(R.id.xListView);
        adapter = new MsgAdapter();
        mListView.setAdapter(adapter);
        // Load-more stays off until the first page shows whether a full page came back.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);

        queryDataFirstTime();

        // Polls for messages newer than the first one in the list while newMsgTime is set
        thread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (!finish) {
                    if (!newBackMsgGet) {
                        if (newMsgTime != null && hasInit) {
                            long last = 0;
                            // With an empty list last stays 0, so the poll fetches the newest page
                            // just like the initial load.
                            if (msgList.size() > 0) {
                                long firstTime;
                                try {
                                    firstTime = msgList.get(0).getLong("time");
                                } catch (Exception e) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception e1) {
                                    }
                                    continue;
                                }
                                // A negative last asks for messages newer than the current top
                                // one; a top time of 5000 gives last -5000.
                                last = 0 - firstTime;
                                // Skip unless newMsgTime falls in a later second than the top
                                // message: with top time 5000, a newMsgTime of 5999 gives 5 <= 5
                                // and waits, while 6000 gives 6 > 5 and fetches.
                                if (newMsgTime / 1000 <= 0 - last / 1000) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (Exception e) {
                                    }
                                    continue;
                                }
                            }

                            Map<String, String> paramsMap = app.getJsonTokenMap();
                            paramsMap.put("s", "moreRecMsg");
                            paramsMap.put("last", String.valueOf(last));
                            paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
                            GKHttp gkHttp = new GKHttp(MsgReceiveInfoActivity.this);
                            final JSONObject result = gkHttp.postReJSONObject("http://203.0.113.10/app/parent/parent.app", paramsMap);
                            if (result != null && HttpReturnJsonUtil.isSuccess(result)) {
                                // Set before posting so the next loop pass does not query again
                                // until the UI thread has merged this result.
                                newBackMsgGet = true;
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            JSONArray msgs = result.getJSONArray("msgs");
                                            // An empty page means nothing newer exists, so polling
                                            // pauses until newMsgTime is set again.
                                            if (msgs.length() == 0) {
                                                newMsgTime = null;
                                            }

                                            addNewListViewValues(msgs);
                                        } catch (Exception e) {
                                        }
                                        // Cleared even when parsing throws, otherwise polling
                                        // would stay paused.
                                        newBackMsgGet = false;
                                    }
                                });
                            }
                            if (result == null || !HttpReturnJsonUtil.isSuccess(result)) try { Thread.sleep(1000); } catch (Exception e) { } // 取失败：隔一秒再取
                        } else {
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

    public boolean isHasInit() {
        return hasInit;
    }

    @Override
    public void onRefresh() {
        // Refresh sends the top message's time negated to ask for newer messages; with an empty
        // list first stays 0, which queryData treats as a request for the newest page and appends
        // it.
        long first = 0;
        if (msgList.size() > 0) {
            try {
                first = 0 - msgList.get(0).getLong("time");
            } catch (Exception e) {
            }
        }
        queryData(first);
    }

    @Override
    public void onLoadMore() {
        // Load-more sends the bottom message's time as a positive last to get the next older page.
        long last = 0;
        int size = msgList.size();
        if (size > 0) {
            try {
                last = msgList.get(size - 1).getLong("time");
            } catch (Exception e) {
            }
        }
        queryData(last);
    }

    /**
     * Inserts at the front only the messages newer than the current top, so repeats and older ones
     * are dropped; with an empty list localFirstTime is 0 and any positive time passes.
     */
    protected synchronized void addNewListViewValues(JSONArray msgs) throws JSONException {
        long localFirstTime = 0;
        if (msgList.size() > 0) {
            localFirstTime = msgList.get(0).getLong("time");
        }

        int l = msgs.length();
        boolean newestFirst = msgList.size() == 0; // 空列表的轮询取的是最新一页（新→旧）
        for (int i = 0; i < l; i++) {
            // Example: an empty list and a page with times [30, 20, 10] is walked 10, 20, 30, each
            // inserted at index 0, giving [30, 20, 10].
            JSONObject jo = msgs.getJSONObject(newestFirst ? l - 1 - i : i);
            long time = jo.getLong("time");
            if (localFirstTime < time) {
                msgList.add(0, jo);

                // The read time and the notice follow only when the final element walked is
                // inserted; if it was filtered out, neither happens.
                if (i + 1 == l) {
                    updateReadTime(time);
                    mainTabListener.newMsgNotice(app.getStudentId());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends an older page in array order, after the existing messages.
     */
    protected synchronized void addMoreListViewValues(JSONArray msgs) throws JSONException {
        // A page of 7 disables load-more; a full page of 10 enables it, since more may remain.
        if (msgs.length() < ONE_PAGE_COUNT) {
            mListView.setPullLoadEnable(false);
        } else {
            mListView.setPullLoadEnable(true);
        }

        int l = msgs.length();
        for (int i = 0; i < l; i++) {
            JSONObject jo = msgs.getJSONObject(i);
            msgList.add(jo);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes only the first message whose msgid matches, and stops right after so the loop never
     * indexes past the shortened list; a message without msgid makes getString throw.
     */
    public synchronized void removeListViewValue(String msgid) throws JSONException {
        int l = msgList.size();
        for (int i = 0; i < l; i++) {
            JSONObject jo = msgList.get(i);
            if (msgid.equals(jo.getString("msgid"))) {
                msgList.remove(i);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Called after every list request whatever its result, stopping both the refresh and load-more
     * indicators and stamping the refresh time.
     */
    protected void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime(DateUtil.formatTimestampToStr1(new Timestamp(System.currentTimeMillis())));
    }

    /**
     * Loads the newest page (last 0) behind the waiting view; on success it replaces the whole
     * list, so a retry never duplicates rows.
     */
    private void queryDataFirstTime() {
        showWaiting();

        Map<String, String> paramsMap = app.getJsonTokenMap();
        paramsMap.put("s", "moreRecMsg");
        paramsMap.put("last", "0");
        paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
        new GKHttp(MsgReceiveInfoActivity.this).requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
            @Override
            public void onHttpReturn(JSONObject result) {
                if (result == null) {
                    showWaitingFail();
                } else {
                    if (HttpReturnJsonUtil.isSuccess(result)) {
                        msgList.clear();
                        showWaitingSuccess();
                        try {
                            JSONArray msgs = result.getJSONArray("msgs");
                            addMoreListViewValues(msgs);
                            // Enables the polling thread; not reached if parsing throws.
                            hasInit = true;
                            if (msgs.length() > 0) {
                                // Element 0 of this page is taken as the newest, so its time
                                // becomes the read time.
                                long time = msgs.getJSONObject(0).getLong("time");
                                updateReadTime(time);
                                mainTabListener.newMsgNotice(app.getStudentId());
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        showWaitingFail();
                    }
                }
                onLoad();
            }

        });
    }

    /**
     * The sign of fromTime picks the merge: 0 or positive appends an older page, negative prepends
     * newer messages.
     */
    private void queryData(final long fromTime) {
        Map<String, String> paramsMap = app.getJsonTokenMap();
        paramsMap.put("s", "moreRecMsg");
        paramsMap.put("last", String.valueOf(fromTime));
        paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
        new GKHttp(MsgReceiveInfoActivity.this).requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
            @Override
            public void onHttpReturn(JSONObject result) {
                if (result == null) {
                    showShortToast(R.string.toast_http_fail2);
                } else {
                    if (HttpReturnJsonUtil.isSuccess(result)) {
                        try {
                            JSONArray msgs = result.getJSONArray("msgs");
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
                }
                onLoad();
            }

        });
    }

    /**
     * On success only the local row is removed; failures just show a toast.
     */
    private void deleteMsg(final String msgId) {
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap();
        paramsMap.put("s", "delRecMsg");
        paramsMap.put("msgid", msgId);
        new GKHttp(MsgReceiveInfoActivity.this).requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
            @Override
            public void onHttpReturn(JSONObject result) {
                if (result == null) {
                    showShortToast(R.string.toast_http_fail2);
                } else {
                    if (HttpReturnJsonUtil.isSuccess(result)) {
                        try {
                            removeListViewValue(msgId);
                        } catch (Exception e) {
                        }
                    } else {
                        showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
                    }
                }
            }

        });
    }

    // msgtype decide icon and item jump
    protected class MsgAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return msgList.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId are placeholders; getView reads msgList directly by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A new row is inflated on every call; the recycled view is not reused.
            final JSONObject msg = msgList.get(position);
            LayoutInflater layoutInflater = LayoutInflater.from(MsgReceiveInfoActivity.this);
            LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.msginfo_item, null);
            try {
                final String nameS = msg.getString("username");
                final String msgidS = msg.getString("msgid");
                final String timeS = msg.getString("time");
                final String contentS = msg.getString("content");
                final String teacheridS = msg.getString("teacherid");
                ((TextView) itemView.findViewById(R.id.name)).setText(nameS);
                ((TextView) itemView.findViewById(R.id.time)).setText(msg.getString("timeshow"));
                ((TextView) itemView.findViewById(R.id.msg)).setText(contentS);
                int isRead = msg.getInt("isread");
                final int msgType = msg.getInt("msgtype");
                // msgtype packs two values: the thousands give the sender type and the remainder
                // the message type, so 2005 gives sender 2 and type 5.
                int realType = msgType % 1000;
                int msgFromType = msgType / 1000;
                final int imageResId;
                final int imageResIdU;
                if (msgFromType == StringConstant.MSG_FROM_TYPE_PARENT) {
                    // 家长发来的
                    imageResId = StringConstant.getParentMsgInfoIcon(realType);
                    imageResIdU = StringConstant.getParentMsgInfoIconU(realType);
                } else {
                    imageResId = StringConstant.getTeacherMsgInfoIcon(realType);
                    imageResIdU = StringConstant.getTeacherMsgInfoIconU(realType);
                }
                final ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
                // isread 1 shows imageResId, anything else shows the unread icon imageResIdU; a
                // click switches to the read icon.
                icon.setImageResource(isRead == 1 ? imageResId : imageResIdU);
                // The tag holds the read state from before any click, so the click handler can
                // pass it on to the detail screen.
                itemView.setTag(isRead);
                final boolean canReply = msg.getBoolean("canreply");
                final boolean canDelete = msg.getBoolean("candelete");
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        icon.setImageResource(imageResId);
                        try {
                            // Marks the cached JSON as read so the row keeps the read icon when
                            // the list is redrawn.
                            msg.put("isread", 1);
                        } catch (Exception e) {
                        }
                        Intent i = new Intent();
                        i.putExtra("name", nameS);
                        i.putExtra("msgid", msgidS);
                        i.putExtra("time", timeS);
                        i.putExtra("canreply", canReply);
                        i.putExtra("candelete", canDelete);
                        i.putExtra("content", contentS);
                        i.putExtra("msgtype", msgType);
                        int isRead = (Integer) v.getTag();
                        i.putExtra("isread", isRead);
                        // Later clicks on this row report the message as read, so the detail
                        // screen does not mark it read again.
                        v.setTag(1);
                        i.putExtra("teacherid", teacheridS);
                        i.setClass(MsgReceiveInfoActivity.this, MsgReceiveInfoDetailActivity.class);
                        // Started from the parent activity, so the result goes to the parent
                        // rather than to this activity.
                        getParent().startActivityForResult(i, 1);
                    }
                });

                if (canDelete) {
                    itemView.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            // One menu is created lazily and reused by every row; the msgid passed
                            // to show tells the callback which message to delete.
                            if (menu == null) {
                                List<String[]> msgTypeList = new ArrayList<String[]>();
                                msgTypeList.add(new String[] { "1", "删除该信息" });
                                menu = new MsgPressPopMenu(getParent(), new MsgPressPopMenu.OnDataSelectListener() {

                                    @Override
                                    public void onDataSelect(String[] selectedData, String msgId) {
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
            // If any field is missing, the exception is swallowed and the partly filled row is
            // still returned.
            return itemView;
        }
    }

    /**
     * Stores the student's newest read time under TYPE_ALL, creating the record if absent; the
     * stored value only ever increases.
     */
    private void updateReadTime(long time) {
        // 更新个人阅读最新时间
        StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(MsgReceiveInfoActivity.this);
        StudentNewMsg studentNewMsg = studentNewMsgDB.select(app.getStudentId(), StudentNewMsgDB.TYPE_ALL);
        if (studentNewMsg == null) {
            studentNewMsgDB.insert(app.getStudentId(), StudentNewMsgDB.TYPE_ALL, 0L, time);
        } else {
            if (time > studentNewMsg.getReadMsgTime()) {
                studentNewMsgDB.updateReadMsgTime(studentNewMsg.getId(), time);
            }
        }
    }

    /**
     * Hides the list and the retry text and shows the spinner.
     */
    protected void showWaiting() {
        mListView.setVisibility(View.GONE);
        refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.VISIBLE);
        waitingLL.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the spinner with the tap-to-retry text.
     */
    protected void showWaitingFail() {
        mListView.setVisibility(View.GONE);
        waitingPB.setVisibility(View.GONE);
        refreshTV.setVisibility(View.VISIBLE);
        waitingLL.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the whole waiting area and shows the list.
     */
    protected void showWaitingSuccess() {
        refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.GONE);
        waitingLL.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
        // The detail screen returns this code with the deleted msgid; the row is removed here
        // without another server call.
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
        // Stops the polling thread at its next check of finish.
        finish = true;
        // Cleared only if it still refers to this instance, so a newer instance registered since
        // is kept.
        if (ABDApplication.msgReceiveInfoActivity == this) ABDApplication.msgReceiveInfoActivity = null;
        super.onDestroy();
    }

    /**
     * Shared long-press menu, created on first use.
     */
    private MsgPressPopMenu menu;

    @Override
    public void onBackPressed() {
        // Back is handled by the enclosing parent activity.
        getParent().onBackPressed();
    }

}
