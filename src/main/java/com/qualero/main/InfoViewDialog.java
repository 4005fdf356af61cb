/*
 * A dialog showing the current student, class, terminal status and last position, with a picker
 * for choosing another child or device. setMenuInfo fills the two choice lists from a menu JSON
 * object and sets the first labels on the UI thread. It also turns on polling when a student or
 * terminal is present. A Timer and show() both call getUserInfo off the UI thread. getUserInfo
 * posts the server's user info, then writes the labels back through runOnUiThread. Two flags keep
 * polling off until there is something to show and allow only one request at a time.
 */
package com.qualero.main;

import android.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.MenuListBoxDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoViewDialog extends AlertDialog{
    private WaitDialogActivity context;
    private TextView bbnc;
    private TextView bbbj;
    private TextView dqzt;
    private TextView zxwz;
    private TextView zxwz2;
    private ImageView childselect;

    private MenuListBoxDialog parentsTerminalList;
    /**
     * Each entry is {terminal id, id, soft version}, holding only terminals that no child entry
     * already refers to.
     */
    private List<String[]> parentsTerminals = new ArrayList<String[]>();
    /**
     * Each entry is {name, id, class, terminal id}; setMenuInfo matches on index 3 when it filters
     * parentsTerminals.
     */
    private List<String[]> childs = new ArrayList<String[]>();

    /**
     * Written by setMenuInfo and read on the timer and show threads, so it is volatile; while
     * false, getUserInfo does nothing.
     */
    private volatile boolean needGetUserInfo = false;
    /**
     * Stops the timer thread and the thread started by show() from sending two requests at once.
     */
    private AtomicBoolean isGettingUserInfo = new AtomicBoolean(false);
    private Timer timer = new Timer();

    public InfoViewDialog(WaitDialogActivity context, final MenuListBoxDialog.OnDataSelectListener listener) {
        super(context);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.zd_info_view, null);

        this.setView(view, 0, 0, 0, 0);

        bbnc = (TextView)view.findViewById(R.id.bbnctxt);
        bbbj = (TextView)view.findViewById(R.id.bbbjtxt);
        dqzt = (TextView)view.findViewById(R.id.dqzttxt);
        zxwz = (TextView)view.findViewById(R.id.zxwztxt);
        zxwz2 = (TextView)view.findViewById(R.id.zxwz2txt);
        childselect = (ImageView)view.findViewById(R.id.childselect);

        childselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With both lists empty, only a toast is shown and no picker is opened.
                if(parentsTerminals.size() == 0 && childs.size() == 0) {
                    InfoViewDialog.this.context.showShortToast("没有可选孩子或设备，请联系老师添加孩子或进入设备管理添加设备");
                } else {
                    // The picker is built once and then refreshed with the current lists before
                    // each showing.
                    if (parentsTerminalList == null) {
                        parentsTerminalList = new MenuListBoxDialog(InfoViewDialog.this.context, listener, parentsTerminals, childs);
                    } else {
                        parentsTerminalList.setParentsTerminalsList(parentsTerminals, childs);
                    }
                    parentsTerminalList.show();
                }
            }
        });

        // Polling starts when the dialog is built, not when it is shown. It first fires after 1
        // ms, then every 60 s until cancelTimer. Early runs do nothing until setMenuInfo sets
        // needGetUserInfo.
        timer.schedule(new TimerTask(){public void run() {getUserInfo();}}, 1, 60000);
    }

    /**
     * Any missing key throws and is swallowed. Everything done before that point stays in place,
     * for example a cleared childs list that is only partly refilled.
     */
    public void setMenuInfo(JSONObject menuinfo) {
        try {
            String stidck = menuinfo.getString("stidck");

            JSONArray stsJa = menuinfo.getJSONArray("sts");
            childs.clear();
            for (int i = 0, l = stsJa.length(); i < l; i++) {
                JSONObject jo = (JSONObject) stsJa.get(i);
                childs.add(new String[] {jo.getString("stname"), jo.getString("stid"), jo.getString("stclass"), jo.getString("stterminalid")});
            }

            JSONArray ptsJa = menuinfo.getJSONArray("pts");
            parentsTerminals.clear();
            for (int i = 0, l = ptsJa.length(); i < l; i++) {
                JSONObject jo = (JSONObject) ptsJa.get(i);
                String ptTerId = jo.getString("ptterminalid");
                // terminals already bound to a child are not listed separately
                boolean isNeedAdd = true;
                // For example, if a child has terminal "T1" and pts holds "T1" and "T2", only "T2"
                // is added.
                for(String[] info:childs){
                    if(ptTerId.equals(info[3])) {
                        isNeedAdd = false;
                        break;
                    }
                }
                if(isNeedAdd) {
                    parentsTerminals.add(new String[] {ptTerId, jo.getString("ptid"), jo.getString("ptsoftversion")});
                }
            }

            String bbnctxt;
            String bbbjtxt;
            String dqzttxt;
            boolean hasStudent = false;
            boolean hasTerminal = false;
            // An empty stidck means no student is selected, so placeholder texts are used.
            if("".equals(stidck)) {
                bbnctxt = "学生：空";
                bbbjtxt = "无学校信息";
            } else {
                hasStudent = true;

                String stnameck = menuinfo.getString("stnameck");
                String stclassck = menuinfo.getString("stclassck");

                bbnctxt = "学生：" + stnameck;
                bbbjtxt = stclassck;
            }
            bbbj.setText(bbbjtxt);

            String ptidck = menuinfo.getString("ptidck");
            if("".equals(ptidck)) {
                dqzttxt = "没绑定儿童机，无儿童安全管理信息";
            } else {
                hasTerminal = true;

                String terminalId = menuinfo.getString("ptterminalidck");
                // The terminal id is added in full-width brackets after the student label.
                bbnctxt = bbnctxt + "（" + terminalId + "）";
                dqzttxt = "";
            }
            dqzt.setText(dqzttxt);
            bbnc.setText(bbnctxt);

            zxwz.setText("");
            zxwz2.setText("");

            // Polling runs only when there is a student or a bound terminal to refresh.
            if(!hasStudent && !hasTerminal) {
                needGetUserInfo = false;
            } else {
                needGetUserInfo = true;
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    private void getUserInfo() {
        // compareAndSet claims the single in-flight slot; a call that loses the race returns at
        // once instead of waiting.
        if(needGetUserInfo && isGettingUserInfo.compareAndSet(false, true)) {
            Map<String, String> paramsMap = ((ABDApplication)(context.getApplication())).getJsonTokenMap();
            paramsMap.put("s", "userInfo");

            // A blocking network call on the calling thread, which is the timer thread or the one
            // started by show().
            JSONObject result = new GKHttp(context).postReJSONObject("http://203.0.113.10/app/parent/parent.app", paramsMap);
            if (result != null && HttpReturnJsonUtil.isSuccess(result)) {
                // View updates must run on the UI thread, so the parsed result is applied there.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String bbnctxt;
                            String bbbjtxt;
                            // A response without "name" falls back to the same placeholders that
                            // setMenuInfo uses.
                            if(result.has("name")) {
                                bbnctxt = "学生：" + result.getString("name");
                                bbbjtxt = result.getString("class");
                            } else {
                                bbnctxt = "学生：空";
                                bbbjtxt = "无学校信息";
                            }
                            bbbj.setText(bbbjtxt);

                            if(result.has("terminalid")) {
                                String terminalId = result.getString("terminalid");
                                bbnctxt = bbnctxt + "（" + terminalId + "）";
                                // The status is rendered as HTML; address, date and mode are
                                // filled only when a terminal id is present.
                                dqzt.setText(Html.fromHtml(result.getString("status")));
                                zxwz.setText(result.getString("addr"));
                                zxwz2.setText(result.getString("date") + "　" + result.getString("mode"));
                            } else {
                                dqzt.setText("没绑定儿童机，无儿童安全管理信息");
                                zxwz.setText("");
                                zxwz2.setText("");
                            }
                            bbnc.setText(bbnctxt);
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                });
            }

            // Frees the slot after every request, including a null or failed result, so the next
            // tick can try again.
            isGettingUserInfo.set(false);
        }
    }

    /**
     * 页面销毁时停止定时刷新
     */
    public void cancelTimer() {
        // After this no further timer runs happen; show() still triggers a single fetch.
        timer.cancel();
    }
    @Override
    public void show() {
        super.show();

        // Each showing starts an immediate refresh on a new thread; it is skipped if a timer fetch
        // is already under way.
        new Thread() {public void run() {getUserInfo();}}.start();
    }
}
