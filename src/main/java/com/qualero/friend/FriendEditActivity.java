/*
 * Edits the nickname of an existing friend. onCreate fills the form from the extras that
 * FriendActivity puts on the intent (tfId, friendName, friendTerminalId). Only the name is
 * editable; the terminal ID is shown in a plain TextView. tfId is captured by the submit listener
 * and sent with the new name through updateFriend (s=updatefriend). On success the screen returns
 * RESULT_CODE_REFRESH_FRIEND and closes so the list reloads.
 */
package com.qualero.friend;

import android.content.Context;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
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

public class FriendEditActivity extends WaitDialogActivity {

    private EditText friendNameET;
    private TextView friendTerminalIdTV;
    private TextView resultTV;
    private Button submitB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.friendedit);

        // 主界面
        LinearLayout mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
        // A touch that starts on the background hides the keyboard; returning false leaves the
        // event to child views.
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
        headtitle.setText("同伴编辑");

        friendNameET = (EditText)this.findViewById(R.id.friendName);
        // Final so the submit listener can use it; it is the key the server uses to identify which
        // friend to update.
        final String tfId = getIntent().getStringExtra("tfId");
        String friendName = getIntent().getStringExtra("friendName");
        friendNameET.setText(friendName);
        // 光标后置
        CharSequence text = friendNameET.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable)text;
            Selection.setSelection(spanText, text.length());
        }

        friendTerminalIdTV = (TextView)this.findViewById(R.id.friendTerminalId);
        String friendTerminalId = getIntent().getStringExtra("friendTerminalId");
        // Display only: the terminal ID is not sent in the update, so it cannot be changed on this
        // screen.
        friendTerminalIdTV.setText(friendTerminalId);
        resultTV = (TextView)this.findViewById(R.id.result);

        submitB = (Button)this.findViewById(R.id.submit);
        submitB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read from the field at click time, so it holds the edited name, not the
                // prefilled extra; a name that is blank after trimming stops here.
                String friendName = friendNameET.getText().toString().trim();
                if(friendName.length() < 1) {
                    showShortToast("请输入同伴昵称");
                    return;
                }

                // The keyboard is hidden and resultTV is cleared before each submission.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                resultTV.setText("");
                // 提交更新请求
                updateFriend(tfId, friendName);
            }
        });

    }

    /**
     * Sends tfId and the trimmed new name. A null result shows the generic failure toast, a
     * success returns to the list, and a refusal shows the server's error message.
     */
    private void updateFriend(String tfId, String friendName) {
        ABDApplication abdApplication = (ABDApplication)getApplication();
        Map<String, String> paramsMap = abdApplication.getJsonTokenMap();
        paramsMap.put("s", "updatefriend");
        paramsMap.put("j", "j");
        paramsMap.put("friendName", friendName);
        paramsMap.put("tfId", tfId);

        GKHttp gkHttp = new GKHttp(FriendEditActivity.this);
        gkHttp.requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {

            @Override
            public void onHttpReturn(JSONObject result) {

                if (result == null) {
                    showShortToast(R.string.toast_http_fail2);
                } else {
                    if(HttpReturnJsonUtil.isSuccess(result)) {
                        showShortToast("同伴编辑成功");
                        // Must come before finish so FriendActivity sees the refresh code in
                        // onActivityResult and reloads the edited name.
                        setResult(FriendActivity.RESULT_CODE_REFRESH_FRIEND);
                        finish();
                    } else {
                        // A rejected update keeps the screen open with the edited text so it can
                        // be sent again.
                        showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
                    }
                }
            }
        });
    }

}
