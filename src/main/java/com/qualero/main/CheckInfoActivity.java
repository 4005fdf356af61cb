/*
 * Lets the user pick a start and an end date, seven days ending today by default, and fetches the
 * attendance records for that range from the server, listing each record's date and status. The
 * two date fields, the m* date parts and the clickDateS flag are shared by the fields' click
 * handlers and by one picker dialog that is built on first use, so the date chosen goes to
 * whichever field was clicked last. queryCheckInfo checks the range and switches between the
 * waiting, retry and content layouts. On a successful reply it hands the JSON to
 * initCheckInfoView, which rebuilds the list. Any failure leaves the retry text showing, and
 * tapping that text runs the query again.
 */
package com.qualero.main;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.util.DateUtil;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.ShortSelectDateView;
import com.qualero.widget.time.DatePickerDialog;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考勤签到信息页面；
 */
public class CheckInfoActivity extends WaitDialogActivity {
    /**
     * Waiting area that holds the progress bar and the retry text; it stays visible after a failed
     * request so the retry text can be tapped.
     */
    private LinearLayout waitingLL;
    private LinearLayout showLayout;
    private TextView refreshTV;
    private ProgressBar waitingPB;
    //信息查询部分
    private LinearLayout checkInfoLayout;
    private ShortSelectDateView dateckS;
    private ShortSelectDateView dateckE;
    private Button searchB;
    //日期选择
    private boolean clickDateS = true;
    private DatePickerDialog datePickerDialog;
    /**
     * Start date parts, with the month zero-based as Calendar returns it; they seed the picker,
     * while the query itself reads the field text.
     */
    private int mYearS;
    private int mMonthS;
    private int mDayS;
    private int mYearE;
    private int mMonthE;
    private int mDayE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkinfo);
        /**绑定头部控件*/
        ((TextView)findViewById(R.id.headtitle)).setText("考勤");
        ImageView backIV = (ImageView)findViewById(R.id.headback);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(new View.OnClickListener() { //返回上一页
            @Override
            public void onClick(View v) {
                CheckInfoActivity.this.onBackPressed();
            }
        });

        waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
        showLayout = (LinearLayout) findViewById(R.id.showLayout);
        refreshTV = (TextView) findViewById(R.id.waitingFailText);
        waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
        refreshTV.setText("点击屏幕　重新加载");
        refreshTV.setOnClickListener(new View.OnClickListener() { //刷新页面
            @Override
            public void onClick(View v) {
                queryCheckInfo();
            }
        });

        //绑定控件；
        checkInfoLayout = (LinearLayout) findViewById(R.id.checkInfoLayout);
        dateckS = (ShortSelectDateView) findViewById(R.id.dateckS);
        dateckS.setTextColor(Color.parseColor("#a9a9a9"));
        dateckS.setOnClickListener(new View.OnClickListener() { //弹出日期选择
            @Override
            public void onClick(View v) {
                clickDateS = true;
                showDateChoose();
            }
        });
        dateckE = (ShortSelectDateView) findViewById(R.id.dateckE);
        dateckE.setTextColor(Color.parseColor("#a9a9a9"));
        dateckE.setOnClickListener(new View.OnClickListener() { //弹出日期选择
            @Override
            public void onClick(View v) {
                clickDateS = false;
                showDateChoose();
            }
        });
        searchB = (Button) findViewById(R.id.search);
        searchB.setOnClickListener(new View.OnClickListener() { //查询考勤
            @Override
            public void onClick(View v) {
                queryCheckInfo();
            }
        });

        // By default the end date is today and the start is six days earlier, so the first query
        // spans seven calendar days.
        Calendar c = Calendar.getInstance();
        mYearE = c.get(Calendar.YEAR);
        mMonthE = c.get(Calendar.MONTH);
        mDayE = c.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero-based, so one is added, and both month and day are zero-padded:
        // month 0, day 5 is written as -01-05.
        dateckE.setText(mYearE+"-"+(mMonthE+1<10?"0"+(mMonthE+1):(mMonthE+1))+"-"+(mDayE<10?"0"+mDayE:mDayE));
        // Calendar is lenient by default, so a negative day rolls back into the previous month: on
        // the 3rd, day -3 resolves to six days earlier. YEAR and MONTH are read back after the
        // roll.
        c.set(Calendar.DAY_OF_MONTH,mDayE-6); //向前6天；
        mYearS = c.get(Calendar.YEAR);
        mMonthS = c.get(Calendar.MONTH);
        mDayS = c.get(Calendar.DAY_OF_MONTH);
        dateckS.setText(mYearS+"-"+(mMonthS+1<10?"0"+(mMonthS+1):(mMonthS+1))+"-"+(mDayS<10?"0"+mDayS:mDayS));

        //请求考勤信息
        queryCheckInfo();
    }

    /**
     * 日期选择；
     */
    private void showDateChoose() {
        // The dialog is built once and reused; its listener reads clickDateS when a date is
        // chosen, so a single instance serves both fields.
        if(datePickerDialog==null){
            // 创建对象
            datePickerDialog = new DatePickerDialog(CheckInfoActivity.this,
                    new DatePickerDialog.DateTimeChosenListener() {
                        @Override
                        public void onDateTimeChosen(int year, int month,
                                                     int day, int hour, int minute) {
                            if(clickDateS){
                                mYearS = year;
                                mMonthS = month;
                                mDayS = day;
                                dateckS.setText(mYearS+"-"+(mMonthS+1<10?"0"+(mMonthS+1):(mMonthS+1))+"-"+(mDayS<10?"0"+mDayS:mDayS));
                            }else{
                                mYearE = year;
                                mMonthE = month;
                                mDayE = day;
                                dateckE.setText(mYearE+"-"+(mMonthE+1<10?"0"+(mMonthE+1):(mMonthE+1))+"-"+(mDayE<10?"0"+mDayE:mDayE));
                            }

                        }
                    });
        }
        // 显示对话框
        if(clickDateS){
            // Reseed the reused dialog with the clicked field's current date so it does not keep
            // showing the other field's value.
            datePickerDialog.updateDateTime(mYearS, mMonthS, mDayS, 4, 5);
        }else{
            datePickerDialog.updateDateTime(mYearE, mMonthE, mDayE, 4, 5);
        }
        datePickerDialog.show();
    }

    /**
     * 请求考勤信息；
     */
    private void queryCheckInfo(){
        // The check and the request both use the displayed text, so the field text alone decides
        // the range that is sent.
        String st = dateckS.getText().toString();
        String et = dateckE.getText().toString();
        // The default is one millisecond over the limit, so if either date fails to parse, the
        // empty catch leaves t too large and the over-31-days toast appears instead of a request.
        // The last factor is a long, so 31*24*3600 (2,678,400) is widened before the
        // multiplication by 1000, giving 2,678,400,000 ms without int overflow.
        long t = 31*24*3600*1000l+1;
        try{
            t = DateUtil.getDateByStr(et).getTime()-DateUtil.getDateByStr(st).getTime();
        }catch (Exception e){}
        // Equal dates give t = 0 and pass; a span of exactly 31 days also passes, because the
        // check is strictly greater-than.
        if(t<0){
            showShortToast("开始日期不能大于结束日期");
        }else if(t>31*24*3600*1000l){
            showShortToast("查询起止日期不能超过31天");
        }else{
            // Show the spinner and hide both the content and the retry text before the
            // asynchronous call.
            waitingLL.setVisibility(View.VISIBLE);
            showLayout.setVisibility(View.GONE);
            refreshTV.setVisibility(View.GONE);
            waitingPB.setVisibility(View.VISIBLE);
            Map<String,String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap();
            paramsMap.put("s", "attendance");
            //参数：
            paramsMap.put("st", dateckS.getText().toString());
            paramsMap.put("et", dateckE.getText().toString());
            new GKHttp(CheckInfoActivity.this).requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app",false,0,paramsMap,new GKHttp.AsyncCallBack<JSONObject>() {
                @Override
                public void onHttpReturn(JSONObject result) {
                    // A null result keeps the waiting area visible but swaps the spinner for the
                    // tappable retry text.
                    if(result == null){
                        waitingPB.setVisibility(View.GONE);
                        refreshTV.setVisibility(View.VISIBLE);
                    }else if (HttpReturnJsonUtil.isSuccess(result)) {
                        //隐藏等待提示
                        waitingLL.setVisibility(View.GONE);
                        try {
                            initCheckInfoView(result);
                            showLayout.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            // The waiting area was hidden just above, so it is shown again here to
                            // make the retry text reachable; the content layout stays hidden.
                            waitingLL.setVisibility(View.VISIBLE);
                            waitingPB.setVisibility(View.GONE);
                            refreshTV.setVisibility(View.VISIBLE);
                        }
                    }else{
                        waitingPB.setVisibility(View.GONE);
                        refreshTV.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * 返回内容填充页面控件；
     * @param result
     * @throws JSONException
     */
    private void initCheckInfoView(JSONObject result) throws JSONException {
        // Clear earlier rows so that a repeated query replaces the list instead of appending to
        // it.
        checkInfoLayout.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(CheckInfoActivity.this);
        // getJSONArray and getString throw JSONException when a key is missing, and the caller's
        // catch turns that into the retry state.
        final JSONArray ckInfos = result.getJSONArray("attendance");
        final int l = ckInfos.length();
        // An empty array shows one grey, centred placeholder instead of rows.
        if(l==0){
            TextView tv = new TextView(this);
            tv.setText("无考勤记录");
            tv.setTextColor(Color.parseColor("#aaaaaa"));
            tv.setTextSize(14);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setPadding(0,30,0,30);
            checkInfoLayout.addView(tv);
        }else{
            for(int i=0;i<l;i++){
                final JSONObject ckInfo = ckInfos.getJSONObject(i);

                LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.checkinfo_item, null);
                String date = ckInfo.getString("date");
                String warn = ckInfo.getString("inschool");
                TextView dateTxt = (TextView) itemView.findViewById(R.id.date);
                dateTxt.setText(date);
                TextView warnTxt = (TextView) itemView.findViewById(R.id.warn);
                warnTxt.setText(warn);

                checkInfoLayout.addView(itemView);
            }
        }
    }

}
