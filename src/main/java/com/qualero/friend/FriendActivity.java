/*
 * Shows the user's friend list from the server and is the hub for adding, editing, removing and
 * syncing friends. onCreate wires the buttons and calls queryFriend, which refills textList and
 * tells FriendListAdapter to redraw. Each row's delete icon confirms and then calls deleteFriend,
 * which reloads the list on success. The row's edit icon and the add button open child screens.
 * When a child finishes with RESULT_CODE_REFRESH_FRIEND, onActivityResult reloads the list.
 * textList is the only state shared between the network callbacks and the adapter.
 */
package com.qualero.friend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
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

public class FriendActivity extends WaitDialogActivity {
    /**
     * Result code that FriendAddActivity and FriendEditActivity set after a successful save;
     * onActivityResult compares only against this value and ignores the request code.
     */
    public static int RESULT_CODE_REFRESH_FRIEND = 21;

    private LinearLayout friendsearchLL;
    private LinearLayout friendaddLL;
    private ListView friendListView;
    private TextView friendrefreshTV;

    /**
     * Each entry is the raw JSON object for one friend, read by getView through the keys tfId,
     * friendName and friendTerminalId; only queryFriend writes it.
     */
    private List<JSONObject> textList = new ArrayList<JSONObject>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.friendview);

        // 主界面
        LinearLayout mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
        // Any touch that starts on the root layout hides the soft keyboard; returning false leaves
        // the event unconsumed so child views still receive it.
        mainlayout.setOnTouchListener(new View.OnTouchListener() {
            // 隐藏键盘
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });

        TextView headtitle = (TextView) findViewById(R.id.headtitle);
        headtitle.setText("同伴管理");

        friendsearchLL = (LinearLayout) findViewById(R.id.friendsearch);
        friendsearchLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchFriend();
            }
        });

        friendaddLL = (LinearLayout) findViewById(R.id.friendadd);
        friendaddLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(FriendActivity.this, FriendAddActivity.class);
                // Request code 1 is not checked later; the reload depends only on the result code
                // the add screen sets.
                startActivityForResult(i, 1);
            }
        });

        friendListView = (ListView) findViewById(R.id.friendlist);
        friendListView.setAdapter(new FriendListAdapter());

        friendrefreshTV = (TextView) findViewById(R.id.friendrefresh);
        friendrefreshTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryFriend();
            }
        });
        // Initial load, so the list appears without a tap on the refresh label.
        queryFriend();
    }

    /**
     * Fetches the list with s=listfriend. On success the list is shown and the refresh label
     * hidden; on any other outcome the list is hidden and the label shown, so tapping it retries
     * this method.
     */
    private void queryFriend() {
        ABDApplication abdApplication = (ABDApplication)getApplication();
        Map<String, String> paramsMap = abdApplication.getJsonTokenMap();
        paramsMap.put("s", "listfriend");
        paramsMap.put("j", "j");

        GKHttp gkHttp = new GKHttp(FriendActivity.this);
        gkHttp.requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

            @Override
            public void onHttpReturn(JSONObject result) {

                // A response counts as usable only if it is non-null, passes isSuccess and has a
                // "friends" array; a success reply without that key takes the failure branch.
                if (result != null && HttpReturnJsonUtil.isSuccess(result) && result.has("friends")) {
                    try {
                        // 隐藏刷新按钮，显示同伴列表
                        friendrefreshTV.setVisibility(View.GONE);
                        friendListView.setVisibility(View.VISIBLE);
                        // Cleared before refilling so repeated refreshes don't stack entries:
                        // reloading a 3-friend reply twice still leaves 3 rows, not 6.
                        textList.clear();
                        JSONArray friendArray = result.getJSONArray("friends");
                        int count = friendArray.length();
                        for (int index = 0; index < count; index++) {
                            JSONObject friendObj = friendArray.getJSONObject(index);
                            textList.add(friendObj);
                        }
                        ((FriendListAdapter)friendListView.getAdapter()).notifyDataSetChanged();
                    } catch (Exception e) { }
                } else {
                    // textList is left as it was here, but the hidden list means stale rows are
                    // not seen until a later successful query.
                    friendListView.setVisibility(View.GONE);
                    friendrefreshTV.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Removes the friend identified by tfId (s=deletefriend). A null result shows the generic HTTP
     * failure toast. On success the list is re-queried, so the row disappears only once the new
     * server list arrives. On refusal the server's error message is shown.
     */
    private void deleteFriend(String tfId) {
        ABDApplication abdApplication = (ABDApplication)getApplication();
        Map<String, String> paramsMap = abdApplication.getJsonTokenMap();
        paramsMap.put("s", "deletefriend");
        paramsMap.put("j", "j");
        paramsMap.put("tfId", tfId);

        GKHttp gkHttp = new GKHttp(FriendActivity.this);
        gkHttp.requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

            @Override
            public void onHttpReturn(JSONObject result) {

                if (result == null) {
                    showShortToast(R.string.toast_http_fail2);
                } else {
                    if(HttpReturnJsonUtil.isSuccess(result)) {
                        showShortToast("同伴移除成功");
                        queryFriend();
                    } else {
                        showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
                    }
                }
            }
        });
    }

    /**
     * Sends a sync command (s=syncfriend) and changes nothing locally; on success the toast only
     * confirms that the command was sent, because results arrive later by another channel.
     */
    private void searchFriend() {
        ABDApplication abdApplication = (ABDApplication)getApplication();
        Map<String, String> paramsMap = abdApplication.getJsonTokenMap();
        paramsMap.put("s", "syncfriend");
        paramsMap.put("j", "j");

        GKHttp gkHttp = new GKHttp(FriendActivity.this);
        gkHttp.requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

            @Override
            public void onHttpReturn(JSONObject result) {

                if (result == null) {
                    showShortToast(R.string.toast_http_fail2);
                } else {
                    if(HttpReturnJsonUtil.isSuccess(result)) {
                        showShortToast("指令发送成功，正在查询，预计会在5分钟之后发送搜索结果到监护人手机");
                    } else {
                        showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child screen that calls setResult with this code triggers a reload; leaving a child
        // with Back gives RESULT_CANCELED and keeps the current list.
        if (RESULT_CODE_REFRESH_FRIEND == resultCode) {
            // 刷新同伴列表
            queryFriend();
        }
    }

    // --------------------ListView------------------------
    private class FriendListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Row count follows textList directly, so notifyDataSetChanged after a refill is
            // enough to update the view.
            return textList == null ? 0 : textList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is never reused.
            LinearLayout friendBox = (LinearLayout) LayoutInflater.from(FriendActivity.this).inflate(
                    R.layout.friend_listbox_item, null);

            // If an entry lacks any of the three keys, getString throws and the catch returns the
            // inflated row with its texts and listeners unset.
            try {
                // These values are final so the click listeners below capture this row's own
                // friend rather than whatever position is drawn last.
                final JSONObject friendJo = textList.get(position);
                final String tfId = friendJo.getString("tfId");
                final String friendName = friendJo.getString("friendName");
                final String friendTerminalId = friendJo.getString("friendTerminalId");

                TextView friendNameT = (TextView) friendBox.findViewById(R.id.friendName);
                friendNameT.setText(friendName);
                TextView friendTerminalIdT = (TextView) friendBox.findViewById(R.id.friendTerminalId);
                friendTerminalIdT.setText(friendTerminalId);

                friendBox.findViewById(R.id.deleteImg).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removal always goes through a confirmation dialog that names the friend;
                        // only the positive button calls deleteFriend.
                        new AlertDialog.Builder(FriendActivity.this)
                                .setTitle("同伴移除")
                                .setMessage("确定移除同伴" + friendName + "吗？")
                                .setPositiveButton("移除", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 移除同伴
                                        deleteFriend(tfId);
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                });

                friendBox.findViewById(R.id.editImg).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 编辑同伴
                        Intent i = new Intent();
                        i.setClass(FriendActivity.this, FriendEditActivity.class);
                        // These extra keys must match the names FriendEditActivity reads in
                        // onCreate.
                        i.putExtra("tfId", tfId);
                        i.putExtra("friendName", friendName);
                        i.putExtra("friendTerminalId", friendTerminalId);
                        startActivityForResult(i, 1);
                    }
                });
            } catch (Exception e) {}
            return friendBox;
        }
    }

}
