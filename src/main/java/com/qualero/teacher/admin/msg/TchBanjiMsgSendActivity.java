/*
 * Lets the user write a notice and send it to one or more chosen banji ids. Recipients come back
 * from TchBanjiMsgSendToChooseActivity through onActivityResult, which adds each new id to toIds
 * and a matching removable tag to msgto, keeping the two in step. sendMsg checks the content and
 * toIds, joins the ids with commas and posts them with the content and the isNoticeMsg flag.
 * Touches on the background hide the soft keyboard, and a checkbox row switches isNoticeMsg
 * between "0" and "1".
 */
package com.qualero.teacher.admin.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.WordWrapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发送班级消息.
 */
public class TchBanjiMsgSendActivity extends WaitDialogActivity {
    /**
     * Result code the chooser must return for onActivityResult to read its ids; the request code
     * is not checked.
     */
    public static int RESULT_CODE_CHOOSE = 31;
    private WordWrapView msgto;
    /**
     * Chosen ids in the order they were picked, without duplicates; each one has exactly one tag
     * in msgto.
     */
    private List<String> toIds = new ArrayList<String>();
    private EditText msgcontent;
    private ImageView add;
    private LinearLayout chkLL;
    private ImageView chkIV;
    /**
     * Sent as the isnoticemsg parameter; it only ever holds "0" or "1" and is flipped by taps on
     * chkLL.
     */
    private String isNoticeMsg = "0";

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_msgsend);

        LinearLayout mainLL = (LinearLayout) findViewById(R.id.mainlayout);
        mainLL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN hides the keyboard, and returning false lets the touch continue
                // to other handlers.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
        ScrollView scrolllayout = (ScrollView) findViewById(R.id.scrolllayout);
        scrolllayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Same keyboard hiding for touches on the scroll view.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });
        ((TextView) findViewById(R.id.headtitle)).setText("班级通知");
        // 返回
        ImageView headback = (ImageView) findViewById(R.id.headback);
        headback.setVisibility(View.VISIBLE);
        headback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // 选择
        chkLL = (LinearLayout)findViewById(R.id.chkLL);
        chkLL.setVisibility(View.VISIBLE);
        chkIV = (ImageView)findViewById(R.id.chk);
        chkLL.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Each tap flips the flag and its image together, so the icon always matches the
                // value that will be sent.
                if ("0".equals(isNoticeMsg)) {
                    chkIV.setImageResource(R.drawable.choose_y);
                    isNoticeMsg = "1";
                } else {
                    chkIV.setImageResource(R.drawable.choose_n);
                    isNoticeMsg = "0";
                }
            }
        });

        msgto = (WordWrapView) findViewById(R.id.msgto);
        msgcontent = (EditText) findViewById(R.id.msgcontent);
        // 发消息给
        LinearLayout msgtypeLL = (LinearLayout) findViewById(R.id.msgtypeLL);
        // The message-type row is hidden on this screen.
        msgtypeLL.setVisibility(View.GONE);
        TextView msgtoTxt = (TextView)findViewById(R.id.msgtoTxt);
        msgtoTxt.setText("通知班级");

        add = (ImageView) findViewById(R.id.add);

        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(TchBanjiMsgSendActivity.this, TchBanjiMsgSendToChooseActivity.class);
                // Request code 1 is passed, but onActivityResult tells results apart only by
                // result code.
                startActivityForResult(i, 1);
            }
        });

        Button submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                sendMsg();
            }
        });
    }

    /**
     * 发送班级通知
     */
    private void sendMsg() {
        // 通知内容
        String msgcontentS = msgcontent.getText().toString().trim();
        // The content is trimmed first, so input made only of whitespace counts as empty.
        if (msgcontentS.length() < 1) {
            showShortToast("请输入发送内容");
            return;
        }
        // 接收方信息
        if (toIds.size() < 1) {
            showShortToast("请选择通知班级");
            return;
        }
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap();
        paramsMap.put("s", "sendBanjiMsg");
        // Joins the ids with commas and no trailing separator; for example, toIds holding "7" and
        // "9" gives "7,9".
        String paramToId = "";
        for(String toId : toIds){
            if(paramToId.length() > 0){
                paramToId += ",";
            }
            paramToId += toId;
        }
        paramsMap.put("banjis", paramToId);
        // A fixed prefix is put in front of the typed text before sending.
        paramsMap.put("content", "班级通知：" + msgcontentS);
        paramsMap.put("isnoticemsg", isNoticeMsg);

        GKHttp http = new GKHttp(this);
        http.requestReJSONObjectAsync("http://203.0.113.10/app/teacher/teacher.app", false, 1, paramsMap,
                new GKHttp.AsyncCallBack<JSONObject>() {
                    @Override
                    public void onHttpReturn(JSONObject result) {
                        // A null result is treated as a failed request and shows the generic
                        // failure toast.
                        if (result == null) {
                            showShortToast(R.string.toast_http_fail2);
                        } else {
                            if (HttpReturnJsonUtil.isSuccess(result)) {
                                showShortToast("通知发送成功");
                                // On success only the text box is cleared; toIds and the tags are
                                // kept for the next message.
                                msgcontent.setText("");
                            } else {
                                // Failure replies show the server's message taken from the result
                                // by HttpReturnJsonUtil.getErrorMsg.
                                showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
                            }
                        }
                    }
                });
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other result code leaves the recipients unchanged.
        if (TchBanjiMsgSendActivity.RESULT_CODE_CHOOSE == resultCode) { // 选择通知班级
            LayoutInflater layoutInflater = LayoutInflater.from(this);

            // Each entry has the form id-name and is split at the first hyphen, so "12-Class A"
            // gives id "12" and name "Class A", and the name itself may contain hyphens.
            ArrayList<String> choseToIds = data.getStringArrayListExtra("ids");
            for (final String choseToId : choseToIds) {
                int index = choseToId.indexOf("-");
                final String id = choseToId.substring(0, index);
                String name = choseToId.substring(index + 1);
                // 判断id是否存在
                if (toIds.contains(id)) {
                    // Ids already present are skipped, so choosing the same banji twice adds no
                    // second tag.
                    continue;
                }
                toIds.add(id);

                final TextView textview =
                        (TextView) layoutInflater.inflate(R.layout.t_msgsendto_item, null);
                textview.setText(name);

                textview.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The last remaining tag cannot be removed, so at least one recipient
                        // stays once any has been chosen.
                        if (msgto.getChildCount() <= 1) {
                            showShortToast("至少保留一个班级");
                            return;
                        }
                        // Removes the id by value together with its tag, which keeps toIds in step
                        // with the children of msgto.
                        toIds.remove(id);
                        msgto.removeView(textview);
                    }
                });

                msgto.addView(textview);
            }
        }
    }
}
