/*
 * Shows one day's attendance records for the banjiId passed in the intent. onCreate reads the
 * banji name and starting date from the intent, seeds mYear, mMonth and mDay from that date, and
 * calls queryCheckInfo. queryCheckInfo posts the date currently shown in dateckTV together with
 * banjiId; on a successful reply it hands the JSON to initCheckInfoView, which rebuilds the totals
 * and the list of rows. The date picker and the retry text both lead back to queryCheckInfo, so
 * the text of dateckTV is the shared state that decides which day is fetched.
 */
package com.qualero.teacher.admin.checkinfo;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.teacher.widget.TchSelectDateView;
import com.qualero.util.DateUtil;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.time.DatePickerDialog;

import java.sql.Date;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TchSchoolCheckInfoDetailActivity extends WaitDialogActivity {

    /**
     * Waiting panel holding the progress bar and the retry text; visible while a request runs and
     * after any failure, hidden once rows are built.
     */
    private LinearLayout waitingLL;
    private LinearLayout showLayout;
    private TextView refreshTV;
    private ProgressBar waitingPB;

    private TextView totalCountTV;
    private TextView warnCountTV;

    /**
     * Read once from the intent and sent unchanged with every query.
     */
    private String banjiId = null;
    private TextView banjiTV;
    private TchSelectDateView dateckTV;

    private LinearLayout checkInfoLayout;

    /**
     * Date the picker opens on; mMonth is zero-based as returned by Calendar, so the first month
     * is 0.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Created lazily on the first tap and reused afterwards, so its listener is bound only once.
     */
    private DatePickerDialog datePickerDialog;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_schoolcheckinfodetail);
        // 标题
        ((TextView) findViewById(R.id.headtitle)).setText(R.string.title_name);
        // 返回
        ImageView headback = (ImageView) findViewById(R.id.headback);
        headback.setVisibility(View.VISIBLE);
        headback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
        showLayout = (LinearLayout) findViewById(R.id.showLayout);
        refreshTV = (TextView) findViewById(R.id.waitingFailText);
        waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
        refreshTV.setText("点击屏幕　重新加载");
        // Tapping the failure text repeats the query for whatever date dateckTV currently shows.
        refreshTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryCheckInfo();
            }
        });

        checkInfoLayout = (LinearLayout) findViewById(R.id.checkInfoLayout);
        banjiId = getIntent().getStringExtra("banjiId");
        banjiTV = (TextView) findViewById(R.id.banjiTxt);
        banjiTV.setText(getIntent().getStringExtra("banjiName"));
        dateckTV = (TchSelectDateView) findViewById(R.id.dateck);
        dateckTV.setTextColor(Color.parseColor("#a9a9a9"));
        dateckTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (datePickerDialog == null) {
                    datePickerDialog = new DatePickerDialog(TchSchoolCheckInfoDetailActivity.this,
                            new DatePickerDialog.DateTimeChosenListener() {
                                public void onDateTimeChosen(int year, int month, int day, int hour,
                                                             int min) {
                                    mYear = year;
                                    mMonth = month;
                                    mDay = day;
                                    // Formats year-month-day with two-digit padding: month index 2
                                    // and day 5 become "-03-05", because the zero-based month is
                                    // shifted by one before padding. The query reads this text, so
                                    // it must be set before queryCheckInfo is called.
                                    dateckTV.setText(mYear + "-"
                                            + (mMonth + 1 < 10 ? ("0" + (mMonth + 1)) : (mMonth + 1))
                                            + "-" + (mDay < 10 ? ("0" + mDay) : mDay));
                                    queryCheckInfo();
                                }
                            });
                }
                // Reopens the picker on the last chosen or starting date; the last two arguments
                // never reach the query, since the chosen-listener stores only year, month and
                // day.
                datePickerDialog.updateDateTime(mYear, mMonth, mDay, 4, 5);
                datePickerDialog.show();
            }
        });

        totalCountTV = (TextView) findViewById(R.id.totalCount);
        warnCountTV = (TextView) findViewById(R.id.warnCount);


        // The intent's date string is shown as received and also parsed to seed the picker; if
        // parsing throws, the exception is swallowed and the Calendar keeps the current time, so
        // the picker opens on today while the text still shows the intent's value.
        String dateTxt = getIntent().getStringExtra("date");
        Calendar c = Calendar.getInstance();
        try {
            Date date = DateUtil.getDateByStr(dateTxt);
            c.setTime(date);
        } catch (Exception e) {}
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        dateckTV.setText(dateTxt);
        queryCheckInfo();
    }


    /**
     * 查询考勤记录.
     */
    private void queryCheckInfo() {
        // Shows the spinner and hides both the content and the retry text before sending, so the
        // retry text cannot be tapped while a request is pending.
        waitingLL.setVisibility(View.VISIBLE);
        showLayout.setVisibility(View.GONE);
        refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.VISIBLE);
        // Starts from the application's token map and adds the service name, the displayed date
        // and banjiId.
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap();
        paramsMap.put("s", "queryCheckStat");
        paramsMap.put("date", dateckTV.getText().toString());
        paramsMap.put("banjiId", banjiId);
        GKHttp http = new GKHttp(this);
        http.requestReJSONObjectAsync(
                "http://203.0.113.10/app/teacher/teacher.app",
                false,
                0,
                paramsMap,
                new GKHttp.AsyncCallBack<JSONObject>() {
                    @Override
                    public void onHttpReturn(JSONObject result) {
                        // A null result is treated as a failed request: the spinner is swapped for
                        // the retry text while the waiting panel stays visible.
                        if (result == null) {
                            waitingPB.setVisibility(View.GONE);
                            refreshTV.setVisibility(View.VISIBLE);
                        } else {
                            if (HttpReturnJsonUtil.isSuccess(result)) {
                                waitingLL.setVisibility(View.GONE);
                                // If a required field is missing, initCheckInfoView throws and the
                                // waiting panel with the retry text comes back, while showLayout
                                // stays hidden over any partly built rows.
                                try {
                                    initCheckInfoView(result);
                                    showLayout.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    waitingLL.setVisibility(View.VISIBLE);
                                    waitingPB.setVisibility(View.GONE);
                                    refreshTV.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // A reply that is not a success is handled like a failed request;
                                // its error message is not shown on this screen.
                                waitingPB.setVisibility(View.GONE);
                                refreshTV.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }


    /**
     * 初始化考勤信息
     *
     * @param result
     */
    private void initCheckInfoView(JSONObject result) throws JSONException{
        // Clears the rows of the previous query so that a new date replaces the list instead of
        // appending to it.
        checkInfoLayout.removeAllViews();
        // checkInfo, totalCount and warnCount are all required; getJSONArray and getString throw
        // JSONException when one is absent, and queryCheckInfo catches it.
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // 考勤记录
        JSONArray ckInfos = result.getJSONArray("checkInfo");
        // 总人数
        totalCountTV.setText("学生人数：" + result.getString("totalCount") + "人");
        // 考勤异常
        warnCountTV.setText("考勤异常：" + result.getString("warnCount") + "人");

        int l = ckInfos.length();
        // An empty array shows a single centred placeholder row instead of leaving the list blank.
        if(l == 0){
            TextView tv = new TextView(this);
            tv.setText("无考勤记录");
            tv.setTextColor(Color.parseColor("#aaaaaa"));
            tv.setTextSize(14);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setPadding(0, 30, 0, 30);
            checkInfoLayout.addView(tv);
        } else {
            for (int i = 0; i < l; i++) {
                JSONObject ckInfo = ckInfos.getJSONObject(i);
                // Inflated without a parent; the row is attached to checkInfoLayout only at the
                // end of the loop body.
                LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.t_checkinfo_item, null);
                String name = ckInfo.getString("name");
                String time = ckInfo.getString("time");
                // Every record must carry name, time, warn and io; one missing field aborts the
                // whole list.
                String warn = ckInfo.getString("warn");
                String io = ckInfo.getString("io");
                ((TextView)itemView.findViewById(R.id.name)).setText(name);
                ((TextView)itemView.findViewById(R.id.time)).setText(time);
                TextView warnTxt = (TextView)itemView.findViewById(R.id.warn);
                warnTxt.setText(warn);
                // The warn text is red when io is exactly "in" and blue for any other value,
                // including an empty one.
                if ("in".equals(io)) {
                    warnTxt.setTextColor(Color.RED);
                }else{
                    warnTxt.setTextColor(Color.BLUE);
                }
                checkInfoLayout.addView(itemView);
            }
        }
    }
}
