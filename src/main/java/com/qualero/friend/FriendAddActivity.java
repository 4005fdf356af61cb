/*
 * Form for adding a friend: a nickname and a phone ID. Both are trimmed and must be non-empty
 * before addFriend posts them with s=savefriend. On success the screen sets
 * RESULT_CODE_REFRESH_FRIEND and closes, which makes FriendActivity reload its list. On failure
 * the screen stays open with a toast, so the input can be corrected and sent again.
 */
package com.qualero.friend;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.util.HttpReturnJsonUtil;

import java.util.Map;

import org.json.JSONObject;

public class FriendAddActivity extends WaitDialogActivity {

    private EditText friendNameET;
    private EditText friendTerminalIdET;
    private TextView resultTV;
    private Button submitB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.friendadd);

        // 主界面
        LinearLayout mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
        // A touch that starts on the background hides the keyboard; returning false lets the
        // touched field still get focus.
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
        headtitle.setText("同伴添加");

        friendNameET = (EditText)this.findViewById(R.id.friendName);
        friendTerminalIdET = (EditText)this.findViewById(R.id.friendTerminalId);
        resultTV = (TextView)this.findViewById(R.id.result);

        submitB = (Button)this.findViewById(R.id.submit);
        submitB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means input of only spaces, such as "   ", counts as empty and stops
                // here with a toast before any request is made.
                String friendName = friendNameET.getText().toString().trim();
                if(friendName.length() < 1) {
                    showShortToast("请输入同伴昵称");
                    return;
                }
                // Checked only after the name passes, so at most one missing-field toast is shown
                // per tap.
                String friendTerminalId = friendTerminalIdET.getText().toString().trim();
                if(friendTerminalId.length() < 1) {
                    showShortToast("请输入同伴手机ID");
                    return;
                }
                // The keyboard is hidden and resultTV is cleared before each submission.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                resultTV.setText("");
                // 提交添加请求
                addFriend(friendName, friendTerminalId);
            }
        });
    }

    /**
     * Sends the already-trimmed name and terminal ID together with the parameters from
     * getJsonTokenMap; a null result means no usable response and shows the generic failure toast.
     */
    private void addFriend(String friendName, String friendTerminalId) {
        ABDApplication abdApplication = (ABDApplication)getApplication();
        Map<String, String> paramsMap = abdApplication.getJsonTokenMap();
        paramsMap.put("s", "savefriend");
        paramsMap.put("j", "j");
        paramsMap.put("friendName", friendName);
        paramsMap.put("friendTerminalId", friendTerminalId);

        GKHttp gkHttp = new GKHttp(FriendAddActivity.this);
        gkHttp.requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

            @Override
            public void onHttpReturn(JSONObject result) {

                if (result == null) {
                    showShortToast(R.string.toast_http_fail2);
                } else {
                    if(HttpReturnJsonUtil.isSuccess(result)) {
                        showShortToast("同伴添加成功");
                        // The result must be set before finish so FriendActivity's
                        // onActivityResult receives this code and re-queries.
                        setResult(FriendActivity.RESULT_CODE_REFRESH_FRIEND);
                        finish();
                    } else {
                        // A rejected save keeps the form open with the entered values, showing the
                        // server's error text.
                        showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
                    }
                }
            }
        });
    }

}
