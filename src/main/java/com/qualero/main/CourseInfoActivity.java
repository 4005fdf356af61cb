/*
 * Fetches the class timetable once, splits it into seven per-weekday lists of period rows, and
 * shows one weekday at a time, starting with today. queryCourseInfo handles the waiting and retry
 * layouts and fills courseInfo from the reply. initCourseInfoView renders a chosen weekday from
 * that cache, so picking another day in the weekday menu redraws the list without a new request.
 * Each row holds time, course, teacher name and teacher id. Tapping a row that has a teacher id
 * opens the message screen addressed to that teacher.
 */
package com.qualero.main;

import android.content.Intent;
import android.os.Bundle;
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
import com.qualero.msgsend.MsgSendActivity;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.ShortSelectTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 课程表页面；
 */
public class CourseInfoActivity extends WaitDialogActivity {
    /**
     * Row i of a day is labelled PART_NAMES[i], so each day's list is expected to hold at most ten
     * periods.
     */
    private static String[] PART_NAMES = new String[]{"第一节","第二节","第三节","第四节","第五节","第六节","第七节","第八节","第九节","第十节"};

    private LinearLayout waitingLL;
    private LinearLayout showLayout;
    private TextView refreshTV;
    private ProgressBar waitingPB;
    //课程信息查询部分
    private List<List<String[]>> courseInfo;
    private LinearLayout courseInfoLayout;
    private TextView banjiNameTV;
    private ShortSelectTextView weekdayckTV;

    private float ratio;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.courseinfo);
        // Scale factor passed in by the caller, 1.0 when absent; it is used only to scale the
        // weekday menu's offset.
        this.ratio = this.getIntent().getFloatExtra("ratio",1.0f);
        /**绑定头部控件*/
        ((TextView)findViewById(R.id.headtitle)).setText("课程表");
        ImageView backIV = (ImageView)findViewById(R.id.headback);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(new View.OnClickListener() { //返回上一页
            @Override
            public void onClick(View v) {
                CourseInfoActivity.this.onBackPressed();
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
                queryCourseInfo();
            }
        });

        //绑定控件；
        courseInfo = new ArrayList<List<String[]>>();
        // Exactly seven day lists are created up front because the loader fills indexes 0 to 6 and
        // initCourseInfoView picks one by (dayOfWeek+5)%7. Each entry is {time, course name,
        // teacher name, teacher id}.
        courseInfo.add(new ArrayList<String[]>());
        courseInfo.add(new ArrayList<String[]>());
        courseInfo.add(new ArrayList<String[]>());
        courseInfo.add(new ArrayList<String[]>());
        courseInfo.add(new ArrayList<String[]>());
        courseInfo.add(new ArrayList<String[]>());
        courseInfo.add(new ArrayList<String[]>());
        courseInfoLayout = (LinearLayout) findViewById(R.id.courseInfoLayout);
        banjiNameTV = (TextView) findViewById(R.id.banjiName);
        weekdayckTV = (ShortSelectTextView) findViewById(R.id.weekdayck);
        weekdayckTV.setOnClickListener(new View.OnClickListener() { //星期选择
            @Override
            public void onClick(View v) {
                // Choosing a weekday only relabels the selector and redraws from the cached
                // courseInfo, with no request. The menu opens at the selector with an offset of
                // -30 scaled by ratio; for example, ratio 1.5 gives Math.round(-45.0) = -45.
                new WeekdayChooseMenu(CourseInfoActivity.this){
                    @Override
                    public void onPosClick(int pos) {
                        if(POS_WD1==pos){
                            weekdayckTV.setText("周一");
                            initCourseInfoView(Calendar.MONDAY);
                        }else if(POS_WD2==pos){
                            weekdayckTV.setText("周二");
                            initCourseInfoView(Calendar.TUESDAY);
                        }else if(POS_WD3==pos){
                            weekdayckTV.setText("周三");
                            initCourseInfoView(Calendar.WEDNESDAY);
                        }else if(POS_WD4==pos){
                            weekdayckTV.setText("周四");
                            initCourseInfoView(Calendar.THURSDAY);
                        }else if(POS_WD5==pos){
                            weekdayckTV.setText("周五");
                            initCourseInfoView(Calendar.FRIDAY);
                        }else if(POS_WD6==pos){
                            weekdayckTV.setText("周六");
                            initCourseInfoView(Calendar.SATURDAY);
                        }else if(POS_WD7==pos){
                            weekdayckTV.setText("周日");
                            initCourseInfoView(Calendar.SUNDAY);
                        }
                        // The menu is dismissed after any click, even one that matches none of the
                        // seven positions.
                        this.dismiss();
                    }
                }.show(findViewById(R.id.weekdayck),Math.round(-30*ratio));
            }
        });

        //请求课程信息
        queryCourseInfo();
    }

    /**
     * 请求课程信息；
     */
    private void queryCourseInfo(){
        // Show the spinner and hide both the content and the retry text before the asynchronous
        // call.
        waitingLL.setVisibility(View.VISIBLE);
        showLayout.setVisibility(View.GONE);
        refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.VISIBLE);
        Map<String,String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap();
        // Only the service name is added, with no date or day parameter, and the whole week is
        // parsed from this one reply.
        paramsMap.put("s", "getCourses");
        new GKHttp(CourseInfoActivity.this).requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app",false,0,paramsMap,new GKHttp.AsyncCallBack<JSONObject>() {
            @Override
            public void onHttpReturn(JSONObject result) {
                // A null result keeps the waiting area visible and swaps the spinner for the retry
                // text.
                if(result == null){
                    waitingPB.setVisibility(View.GONE);
                    refreshTV.setVisibility(View.VISIBLE);
                }else if (HttpReturnJsonUtil.isSuccess(result)) {
                    //隐藏等待提示
                    waitingLL.setVisibility(View.GONE);
                    try {
                        //加载课程信息；
                        final String banjiname = result.getString("banjiname");
                        banjiNameTV.setText(banjiname);
                        //当前星期数;
                        final Calendar c = Calendar.getInstance();
                        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                        weekdayckTV.setText(getDayOfWeekString(dayOfWeek));
                        //课程
                        final JSONArray ja = result.getJSONArray("courses");
                        final int l = ja.length();
                        for(List<String[]> dayCourseInfo : courseInfo){ //重新加载时清空上一次的内容
                            dayCourseInfo.clear();
                        }
                        // Each element is one period carrying the day1 to day7 courses, teacher
                        // names and teacher ids. getString throws on any missing key, which sends
                        // the whole load to the retry state through the catch.
                        for(int i=0;i<l;i++){
                            JSONObject jo = ja.getJSONObject(i);
                            String time = jo.getString("time");
                            String day1course = jo.getString("day1");
                            String day2course = jo.getString("day2");
                            String day3course = jo.getString("day3");
                            String day4course = jo.getString("day4");
                            String day5course = jo.getString("day5");
                            String day6course = jo.getString("day6");
                            String day7course = jo.getString("day7");
                            String day1tname = jo.getString("day1tname");
                            String day2tname = jo.getString("day2tname");
                            String day3tname = jo.getString("day3tname");
                            String day4tname = jo.getString("day4tname");
                            String day5tname = jo.getString("day5tname");
                            String day6tname = jo.getString("day6tname");
                            String day7tname = jo.getString("day7tname");
                            String day1tid = jo.getString("day1tid");
                            String day2tid = jo.getString("day2tid");
                            String day3tid = jo.getString("day3tid");
                            String day4tid = jo.getString("day4tid");
                            String day5tid = jo.getString("day5tid");
                            String day6tid = jo.getString("day6tid");
                            String day7tid = jo.getString("day7tid");
                            // The same time string goes into all seven day lists, so row i of
                            // every day refers to the same period.
                            courseInfo.get(0).add(new String[]{time,day1course,day1tname,day1tid});
                            courseInfo.get(1).add(new String[]{time,day2course,day2tname,day2tid});
                            courseInfo.get(2).add(new String[]{time,day3course,day3tname,day3tid});
                            courseInfo.get(3).add(new String[]{time,day4course,day4tname,day4tid});
                            courseInfo.get(4).add(new String[]{time,day5course,day5tname,day5tid});
                            courseInfo.get(5).add(new String[]{time,day6course,day6tname,day6tid});
                            courseInfo.get(6).add(new String[]{time,day7course,day7tname,day7tid});
                        }
                        // Render today's list straight from the freshly filled cache.
                        initCourseInfoView(dayOfWeek);

                        showLayout.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        // Show again the waiting area that was hidden above, so the retry text can
                        // be tapped; the content stays hidden.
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

    /**
     * Maps Calendar's DAY_OF_WEEK constants to the Chinese weekday labels that the menu also uses;
     * any other value yields an empty string.
     */
    private String getDayOfWeekString(int dayOfWeek) {
        String dowString = "";
        if(dayOfWeek==Calendar.MONDAY){
            dowString = "周一";
        }else if(dayOfWeek==Calendar.TUESDAY){
            dowString = "周二";
        }else if(dayOfWeek==Calendar.WEDNESDAY){
            dowString = "周三";
        }else if(dayOfWeek==Calendar.THURSDAY){
            dowString = "周四";
        }else if(dayOfWeek==Calendar.FRIDAY){
            dowString = "周五";
        }else if(dayOfWeek==Calendar.SATURDAY){
            dowString = "周六";
        }else if(dayOfWeek==Calendar.SUNDAY){
            dowString = "周日";
        }
        return dowString;
    }

    /**
     * 返回内容填充页面控件；
     * @param dayOfWeek
     */
    private void initCourseInfoView(int dayOfWeek){
        // Calendar.MONDAY (2) gives (2+5)%7 = 0, SATURDAY (7) gives 12%7 = 5, and SUNDAY (1) gives
        // 8%7 = 1... corrected: SUNDAY (1) gives (1+5)%7 = 6.
        final List<String[]> dayCourseInfo = courseInfo.get((dayOfWeek+5)%7); //day1为周一…day7为周日，Calendar周日为1
        // Remove the previous day's rows before adding the new ones.
        courseInfoLayout.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(CourseInfoActivity.this);
        final int l = dayCourseInfo.size();
        for(int i=0;i<l;i++){
            // ss is final, so each row's click listener keeps its own period's data.
            final String[] ss = dayCourseInfo.get(i);

            LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.courseinfo_item, null);
            ((TextView) itemView.findViewById(R.id.name)).setText(PART_NAMES[i]);
            ((TextView) itemView.findViewById(R.id.time)).setText(ss[0]);
            ((TextView) itemView.findViewById(R.id.courseName)).setText(ss[1]);
            ((TextView) itemView.findViewById(R.id.teacherName)).setText(ss[2]);
            itemView.setOnClickListener(new View.OnClickListener() { //回复老师信息
                @Override
                public void onClick(View v) {
                    // An empty teacher id marks a period with no course, so only a toast is shown.
                    if("".equals(ss[3])){
                        CourseInfoActivity.this.showShortToast("未安排课程");
                    }else{
                        // The message screen gets the teacher name and id, with msgtype passed as
                        // -1.
                        Intent i = new Intent();
                        i.putExtra("toname",ss[2]);
                        i.putExtra("toid",ss[3]);
                        i.putExtra("msgtype",-1);
                        i.setClass(CourseInfoActivity.this,MsgSendActivity.class);
                        CourseInfoActivity.this.startActivity(i);
                    }
                }
            });

            courseInfoLayout.addView(itemView);
        }
    }

}
