/*
 * A form screen where a homeroom teacher adds a student together with the student's parent, and
 * sends the result to the server. onCreate wires up the inputs: gender toggles, a lazily built
 * date picker, and a class picker fed by the application's class list. It also preselects the
 * first class. On submit, addContact checks the fields in order and posts an addStudent request.
 * On success it returns the new parent's id, name and phone to the calling screen through
 * setResult before finishing.
 */
package com.qualero.teacher.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.qualero.teacher.constant.TchHttpConstant;
import com.qualero.teacher.widget.TchBanjiListBoxDialog;
import com.qualero.teacher.widget.TchContactSelectDateView;
import com.qualero.teacher.widget.TchContactSelectTextView;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.time.DatePickerDialog;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TchContactAddActivity extends WaitDialogActivity {

    private EditText parentName;
    private EditText parentPhone;
    private EditText name;

    /**
     * "1" for male and "2" for female, as set by the two gender toggles; male is preselected.
     */
    private String gender = "1";
    private TchContactSelectDateView birthday;
    private EditText number;
    private TchContactSelectTextView className;

    private Button submit;

    /**
     * Built on the first birthday tap and reused afterwards, so it keeps its listener for the
     * screen's lifetime.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * Last chosen birthday, set to today in onCreate; mMonth is zero-based like Calendar.MONTH, so
     * 1 is added whenever it is shown or sent.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    private TchBanjiListBoxDialog banjiList;
    /**
     * Id of the chosen class, i.e. element 0 of an entry from getMbanji; stays null when that list
     * is empty.
     */
    private String selectedBanjiId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.t_contactadd);

        // 键盘消失
        LinearLayout mainlayout = (LinearLayout)findViewById(R.id.mainlayout);
        // Returning false leaves the touch unconsumed, so children and scrolling still receive it
        // after the keyboard is hidden.
        mainlayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //强制隐藏键盘
                }
                return false;
            }
        });
        ScrollView scrollLayout = (ScrollView)findViewById(R.id.scrolllayout);
        // Same keyboard-hiding rule for touches that land on the scroll view.
        scrollLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //强制隐藏键盘
                }
                return false;
            }
        });

        // 头部
        TextView head = (TextView) findViewById(R.id.headtitle);
        head.setText("通讯录");
        ImageView back = (ImageView) findViewById(R.id.headback);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        parentName = (EditText)findViewById(R.id.parentName);
        parentPhone = (EditText)findViewById(R.id.parentPhone);

        name = (EditText)findViewById(R.id.name);

        final ImageView iconMale = (ImageView)findViewById(R.id.iconMale);
        final ImageView iconFemale = (ImageView)findViewById(R.id.iconFemale);
        LinearLayout checkMale = (LinearLayout)findViewById(R.id.genderMale);
        checkMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //强制隐藏键盘

                gender = "1";
                iconMale.setImageResource(R.drawable.choose_y);
                iconFemale.setImageResource(R.drawable.choose_n);
            }
        });
        LinearLayout checkFemale = (LinearLayout)findViewById(R.id.genderFemale);
        checkFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //强制隐藏键盘

                gender = "2";
                iconMale.setImageResource(R.drawable.choose_n);
                iconFemale.setImageResource(R.drawable.choose_y);
            }
        });

        birthday = (TchContactSelectDateView)findViewById(R.id.birthday);
        birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (datePickerDialog == null) {
                    // Hour and minute from the picker are ignored; only the date is kept.
                    datePickerDialog = new DatePickerDialog(TchContactAddActivity.this, new DatePickerDialog.DateTimeChosenListener() {
                        @Override
                        public void onDateTimeChosen(int year, int monthOfYear, int dayOfMonth, int hour, int minute) {
                            mYear = year;
                            mMonth = monthOfYear;
                            mDay = dayOfMonth;

                            // Pads month and day to two digits, e.g. mMonth 2 and mDay 7 display
                            // as month "03" and day "07".
                            birthday.setText(new StringBuilder().append(mYear).append("年")
                                    .append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1)).append("月")
                                    .append((mDay < 10) ? "0" + mDay : mDay).append("日"));
                        }
                    });
                }

                // Opens the picker on the last chosen date, or today's date if none has been
                // picked.
                datePickerDialog.updateDateTime(mYear, mMonth, mDay, 4, 5);
                datePickerDialog.show();
            }
        });
        // Runs after the listeners are attached but before any tap can reach them, so the picker
        // never reads unset fields.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        number = (EditText)findViewById(R.id.number);

        className = (TchContactSelectTextView)findViewById(R.id.className);
        className.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //强制隐藏键盘

                // Each entry is {id, display name}; an empty list means the teacher heads no
                // class, so no picker is shown.
                List<String[]> mBanji = ((ABDApplication) getApplication()).getMbanji();
                if (mBanji.size() == 0) {
                    showShortToast("您不是班主任");
                } else {
                    if (banjiList == null) {
                        banjiList = new TchBanjiListBoxDialog(TchContactAddActivity.this, new TchBanjiListBoxDialog.OnDataSelectListener() {
                            @Override
                            public void onDataSelect(String[] selectedData) {
                                className.setText(selectedData[1]);
                                selectedBanjiId = selectedData[0];
                            }
                        }, mBanji);
                    } else {
                        // The list is re-read on every tap, so the existing dialog is refreshed
                        // rather than rebuilt.
                        banjiList.setTextList(mBanji);
                    }
                    banjiList.show();
                }
            }
        });
        // Preselects the first class so a teacher with one class need not open the picker.
        List<String[]> mBanji = ((ABDApplication) getApplication()).getMbanji();
        if (mBanji.size() > 0) {
            className.setText(mBanji.get(0)[1]);
            selectedBanjiId = mBanji.get(0)[0];
        }

        submit = (Button)findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContact();
            }
        });
    }

    /**
     * Stops at the first invalid field with a toast, so only one problem is reported per tap.
     * Nothing is sent until every check passes.
     */
    private void addContact() {

        String parentNameS = parentName.getText().toString().trim();
        if (parentNameS.length() < 1) {
            showShortToast("请输入家长昵称");
            return;
        }

        String phone = parentPhone.getText().toString().trim();
        if (phone.length() < 1) {
            showShortToast("请输入家长手机");
            return;
        }
        // Eleven digits: a 1, then a digit from 3 to 9, then nine more digits. A number beginning
        // 15 passes; one beginning 12 fails.
        String telRegex = "[1][3-9]\\d{9}";
        if (!phone.matches(telRegex)) {
            showShortToast("请输入有效的11位手机号码");
            return;
        }

        String nameS = name.getText().toString().trim();
        if (nameS.length() < 1) {
            showShortToast("请输入学生姓名");
            return;
        }

        // Only checks that the view shows some text; the date actually sent is rebuilt from mYear,
        // mMonth and mDay.
        String birthdayS = birthday.getText().toString();
        if (birthdayS.length() < 1) {
            showShortToast("请输入学生生日");
            return;
        }

        // Not trimmed, unlike the other text inputs, so spaces alone pass this check.
        String numberS = number.getText().toString();
        if (numberS.length() < 1) {
            showShortToast("请输入学生学号");
            return;
        }

        // Starts from the application's parameter map and adds the service name under "s", the
        // same key as TchHttpConstant.SERVICE.
        Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap();
        paramsMap.put("s", "addStudent");
        paramsMap.put("parentName", parentNameS);
        paramsMap.put("parentPhone", phone);
        paramsMap.put("name", nameS);
        paramsMap.put("number", numberS);
        paramsMap.put("gender", gender);
        // Sent as year-month-day with a two-digit month and day, e.g. mMonth 8 and mDay 3 give
        // "-09-03".
        paramsMap.put("birthday", mYear + "-" + ((mMonth + 1 < 10) ? ("0" + (mMonth + 1)) : (mMonth + 1)) + "-" + ((mDay < 10) ? ("0" + mDay) : mDay));
        paramsMap.put("banjiId", selectedBanjiId);
        new GKHttp(this).requestReJSONObjectAsync(TchHttpConstant.URL, false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
            @Override
            public void onHttpReturn(JSONObject result) {
                // A null result is treated as a network failure and the form stays open.
                if (result == null) {
                    showShortToast(R.string.toast_http_fail2);
                } else {
                    if (HttpReturnJsonUtil.isSuccess(result)) {
                        showShortToast("学生家长添加成功");

                        try {
                            Intent data = new Intent();
                            // If any of these keys is missing, getString throws, the catch
                            // swallows it, and no result is set. The screen still finishes below.
                            data.putExtra("id", result.getString("id"));
                            data.putExtra("parentName", result.getString("parentName"));
                            data.putExtra("parentPhone", result.getString("parentPhone"));
                            // TchContactsActivity.RESULT_CODE_REFRESH tells the caller to update
                            // its list with the returned parent data.
                            setResult(TchContactsActivity.RESULT_CODE_REFRESH, data);
                        } catch (Exception e) {

                        }

                        finish();
                    } else {
                        // Shows the server's own error text and keeps the form so the teacher can
                        // correct it.
                        showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
                    }
                }
            }
        });
    }
}
