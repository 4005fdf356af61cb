/*
 * Shows one student's contact record, fetched by the id passed in the launching intent, and lets
 * the teacher edit or delete it when the student belongs to one of the teacher's own classes.
 * queryContact sends the "queryStudent" request and hands a successful reply to initContactView,
 * which fills either the editable or the read-only layout and wires their buttons. editContact and
 * deleteContact post changes using the shared fields studentId, gender and the mYear/mMonth/mDay
 * birthday. On back or after a delete, the activity returns the student id (and, on back, the
 * parent name and phone) to the caller as a result, so the list screen can refresh or drop the
 * row.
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.teacher.constant.TchHttpConstant;
import com.qualero.teacher.msgsend.TchMsgSendActivity;
import com.qualero.teacher.widget.TchContactSelectDateView;
import com.qualero.util.DateUtil;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.TDAlertDialog;
import com.qualero.widget.time.DatePickerDialog;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TchContactInfoActivity extends WaitDialogActivity {

    /**
     * Three sibling layouts share the screen: the loading/failure panel, the read-only view and
     * the edit form; queryContact and initContactView switch which one is visible.
     */
    private LinearLayout waitingLL;
    private LinearLayout viewLayout;
    private LinearLayout editLayout;
    private ProgressBar waitingPB;
    private TextView refreshTV;

    /**
     * Created lazily on the first birthday tap and reused afterwards, so its listener is attached
     * only once.
     */
    private DatePickerDialog datePickerDialog;

    /**
     * studentId comes from the intent and keys every request; parentName and parentPhone stay null
     * until a record loads, which onBackPressed relies on.
     */
    private String studentId = null;
    private String parentName = null;
    private String parentPhone = null;

    /**
     * Birthday parts as Calendar returns them, so mMonth is zero-based (0 to 11); editContact
     * reads these, not the birthday text, when it builds the request.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * 1 is shown as male; in the edit form every other value is turned into 2, so an edit only
     * ever sends 1 or 2.
     */
    private int gender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_contactdetail);
        TextView textView = (TextView) findViewById(R.id.headtitle);
        textView.setText("通讯录");

        ImageView headback = (ImageView) findViewById(R.id.headback);
        headback.setVisibility(View.VISIBLE);

        headback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // May be null if the caller did not set "id"; it is then sent as-is with every request.
        Intent it = getIntent();
        studentId = it.getStringExtra("id");

        waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
        viewLayout = (LinearLayout) findViewById(R.id.viewlayout);
        editLayout = (LinearLayout) findViewById(R.id.editlayout);
        refreshTV = (TextView) findViewById(R.id.waitingFailText);
        waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
        refreshTV.setText("点击屏幕　重新加载");
        // Tapping the failure text reruns the whole query, which resets the panels to the loading
        // state first.
        refreshTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryContact();
            }
        });
        queryContact();
    }

    /**
     * Hides both content layouts and shows the spinner before each request, so a retry always
     * starts from a clean loading state.
     */
    private void queryContact() {
        waitingLL.setVisibility(View.VISIBLE);
        viewLayout.setVisibility(View.GONE);
        editLayout.setVisibility(View.GONE);
        refreshTV.setVisibility(View.GONE);
        waitingPB.setVisibility(View.VISIBLE);

        // Adds the service name and student id to the token map supplied by the application object
        // before sending.
        ABDApplication app = (ABDApplication) getApplication();
        Map<String, String> paramsMap = app.getJsonTokenMap();
        paramsMap.put("s", "queryStudent");
        paramsMap.put("id", studentId);

        GKHttp http = new GKHttp(this);
        http.requestReJSONObjectAsync(TchHttpConstant.URL, false,
                0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
                    @Override
                    public void onHttpReturn(JSONObject result) {
                        // A null result is treated as a network failure: the spinner is swapped
                        // for the tap-to-retry text.
                        if (result == null) {
                            waitingPB.setVisibility(View.GONE);
                            refreshTV.setVisibility(View.VISIBLE);
                        } else {
                            if (HttpReturnJsonUtil.isSuccess(result)) {
                                waitingLL.setVisibility(View.GONE);
                                // A JSONException from a missing field (or any other exception
                                // while filling the views) puts the waiting panel back with the
                                // retry text instead of leaving a half-built screen as the only
                                // thing visible.
                                try {
                                    initContactView(result);
                                } catch (Exception e) {
                                    waitingLL.setVisibility(View.VISIBLE);
                                    waitingPB.setVisibility(View.GONE);
                                    refreshTV.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // A reply that is not a success shows the same retry state as a
                                // network failure.
                                waitingPB.setVisibility(View.GONE);
                                refreshTV.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    /**
     * A reply without "id" means the record no longer exists. Otherwise every listed field must be
     * present, because getString and getInt throw on a missing key, which queryContact catches.
     */
    private void initContactView(JSONObject result) throws JSONException {
        if (result.has("id")) {
            String name = result.getString("name");
            String banjiId = result.getString("banjiId");
            String number = result.getString("number");
            gender = result.getInt("gender");
            String birthday = result.getString("birthday");
            parentPhone = result.getString("parentPhone");
            parentName = result.getString("parentName");

            // Starts at the current date so the picker has a sensible start even when no birthday
            // can be read.
            Calendar c = Calendar.getInstance();
            boolean hasBirthday = false;
            // An empty birthday skips parsing; hasBirthday stays false and the text shown is left
            // as the empty string.
            if (birthday.length() > 0) {
                try {
                    // A parse failure is swallowed: the calendar keeps the current date and
                    // hasBirthday stays false.
                    c.setTime(DateUtil.getDateByStr(birthday));
                    hasBirthday = true;
                } catch (Exception e) {
                }
            }
            // These fields are set even without a birthday, so the picker opens on today's date in
            // that case.
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);

            // Month is shifted to one-based and both parts are zero-padded; for example mMonth 2
            // and mDay 7 give "03月07日" after the year.
            if (hasBirthday) {
                StringBuilder dateTimeSB = new StringBuilder().append(mYear)
                        .append("年")
                        .append(mMonth + 1 < 10 ? "0" + (mMonth + 1)
                                : (mMonth + 1)).append("月")
                        .append((mDay < 10) ? "0" + mDay : mDay).append("日");
                birthday = dateTimeSB.toString();
            }

            ABDApplication app = (ABDApplication) getApplication();
            // Each entry is read as [classId, className]; a match marks the student as one of the
            // teacher's own.
            List<String[]> mBanjiList = app.getMbanji();
            boolean isMStudent = false;
            String mBanjiName = null;
            for (String[] ss : mBanjiList) {
                if (banjiId.equals(ss[0])) {
                    isMStudent = true;
                    mBanjiName = ss[1];
                    break;
                }
            }

            // Students of the teacher's own classes are editable; others are shown read-only
            if (isMStudent) {
                // Views are found inside editLayout only; the final locals are captured by the
                // listeners created below.
                final LinearLayout itemView = editLayout;
                editLayout.setVisibility(View.VISIBLE);
                final EditText parentNameE = (EditText) itemView
                        .findViewById(R.id.parentNameE);
                parentNameE.setText(parentName);
                final EditText parentPhoneE = (EditText) itemView
                        .findViewById(R.id.parentPhoneE);
                parentPhoneE.setText(parentPhone);

                final EditText nameE = (EditText) itemView
                        .findViewById(R.id.nameE);
                nameE.setText(name);

                final ImageView iconMale = (ImageView) itemView
                        .findViewById(R.id.iconMale);
                final ImageView iconFemale = (ImageView) itemView
                        .findViewById(R.id.iconFemale);

                // Sets the radio-style icons from the loaded value and normalises anything other
                // than 1 to 2.
                if (gender == 1) {
                    iconMale.setImageResource(R.drawable.choose_y);
                    iconFemale.setImageResource(R.drawable.choose_n);
                } else {
                    gender = 2;
                    iconMale.setImageResource(R.drawable.choose_n);
                    iconFemale.setImageResource(R.drawable.choose_y);
                }

                // Touching outside an input hides the soft keyboard; returning false lets the
                // touch still reach child views and scrolling.
                LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainlayout);
                mainLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        return false;
                    }
                });
                ScrollView scrolllayout = (ScrollView) itemView
                        .findViewById(R.id.scrolllayoutE);
                // Same keyboard-hiding handler on the scroll view, since touches inside it do not
                // reach the main layout's listener.
                scrolllayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        return false;
                    }
                });
                LinearLayout genderMale = (LinearLayout) itemView
                        .findViewById(R.id.genderMale);
                // Choosing a gender updates the shared field that editContact sends, then swaps
                // the two icons.
                genderMale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        gender = 1;
                        iconMale.setImageResource(R.drawable.choose_y);
                        iconFemale.setImageResource(R.drawable.choose_n);
                    }
                });
                LinearLayout genderFemale = (LinearLayout) itemView
                        .findViewById(R.id.genderFemale);
                genderFemale.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        gender = 2;
                        iconMale.setImageResource(R.drawable.choose_n);
                        iconFemale.setImageResource(R.drawable.choose_y);
                    }
                });

                // Shows the formatted birthday, while the actual value to send is kept in mYear,
                // mMonth and mDay.
                final TchContactSelectDateView birthdayT = (TchContactSelectDateView) itemView
                        .findViewById(R.id.birthdayE);
                birthdayT.setText(hasBirthday ? birthday : ""); // 读不出的生日留空，保存前须重选
                birthdayT.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (datePickerDialog == null) {
                            datePickerDialog = new DatePickerDialog(
                                    TchContactInfoActivity.this,
                                    new DatePickerDialog.DateTimeChosenListener() {
                                        @Override
                                        public void onDateTimeChosen(
                                                int year, int month, int dayOfMonth,
                                                int hour, int minute) {
                                            // Picker values overwrite the shared birthday fields;
                                            // the display text is rebuilt with the same padding
                                            // rule used when loading.
                                            mYear = year;
                                            mMonth = month;
                                            mDay = dayOfMonth;
                                            StringBuilder dateTimeSB = new StringBuilder()
                                                    .append(mYear)
                                                    .append("年")
                                                    .append(mMonth + 1 < 10 ? "0"
                                                            + (mMonth + 1)
                                                            : (mMonth + 1))
                                                    .append("月")
                                                    .append((mDay < 10) ? "0"
                                                            + mDay : mDay)
                                                    .append("日");
                                            birthdayT.setText(dateTimeSB);
                                        }
                                    });
                        }
                        // Moves the reused dialog to the currently held date before every show, so
                        // it reflects the last choice or the loaded birthday.
                        datePickerDialog.updateDateTime(mYear, mMonth, mDay,4,5);

                        datePickerDialog.show();
                    }
                });

                final EditText numberE = (EditText) itemView
                        .findViewById(R.id.numberE);
                numberE.setText(number);

                final TextView classNameT = (TextView) itemView
                        .findViewById(R.id.classNameE);
                classNameT.setText(mBanjiName);

                // Opens the message screen addressed to this student's parent, using the
                // parentName field current at tap time.
                Button contacts = (Button) itemView.findViewById(R.id.contactE);
                contacts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent();
                        it.putExtra("totype", 1);
                        it.putExtra("toname", parentName);
                        it.putExtra("toid", studentId);
                        it.setClass(TchContactInfoActivity.this,
                                TchMsgSendActivity.class);
                        startActivity(it);

                    }
                });

                // Checks run in order and stop at the first empty or invalid field, showing its
                // toast; gender needs no check because it always holds 1 or 2 here.
                Button saveBtn = (Button) itemView.findViewById(R.id.submitE);
                saveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String parentNameS = parentNameE.getText().toString()
                                .trim();
                        if (parentNameS.length() < 1) {
                            showShortToast("请输入家长昵称");
                            return;
                        }
                        String phone = parentPhoneE.getText().toString().trim();
                        if (phone.length() < 1) {
                            showShortToast("请输入家长手机");
                            return;
                        } else {
                            // The whole trimmed string must match: 11 digits, starting with 1 and
                            // a second digit from 3 to 9. A 10-digit number or one starting "12"
                            // is rejected.
                            String telRegex = "[1][3-9]\\d{9}";
                            if (!phone.matches(telRegex)) {
                                showShortToast("请输入有效的11位手机号码");
                                return;
                            }
                        }
                        String nameS = nameE.getText().toString().trim();
                        if (nameS.length() < 1) {
                            showShortToast("请输入学生姓名");
                            return;
                        }
                        // Only checks that some birthday text is present; the value sent is
                        // rebuilt from mYear, mMonth and mDay.
                        String birthdayS = birthdayT.getText().toString();
                        if (birthdayS.length() < 1) {
                            showShortToast("请输入学生生日");
                            return;
                        }
                        // Unlike the other inputs, the student number is not trimmed, so a value
                        // of only spaces passes this check.
                        String numberS = numberE.getText().toString();
                        if (numberS.length() < 1) {
                            showShortToast("请输入学生学号");
                            return;
                        }
                        // Gender and birthday are not passed in; editContact reads them from the
                        // fields.
                        editContact(parentNameS, phone, nameS, numberS);
                    }
                });

                Button deleteBtn = (Button) itemView
                        .findViewById(R.id.deleteE);
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion runs only after the user confirms in this dialog; the dialog is
                        // dismissed right after the request is sent.
                        final TDAlertDialog dlg = new TDAlertDialog(
                                TchContactInfoActivity.this,
                                "确定删除该学生家长吗？");
                        dlg.setSubmitListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteContact();
                                dlg.dismiss();
                            }
                        });
                        dlg.setTitleTxt("学生家长删除");
                        dlg.show();
                    }
                });

            } else {
                // Read-only branch: the class name is looked up in the other class list and stays
                // null if no entry matches.
                List<String[]> nBanjiList = app.getNbanji();
                String nBanjiName = null;
                for (String[] ss : nBanjiList) {
                    if (banjiId.equals(ss[0])) {
                        nBanjiName = ss[1];
                        break;
                    }
                }

                LinearLayout itemView = viewLayout;

                viewLayout.setVisibility(View.VISIBLE);
                TextView parentNameV = (TextView) itemView
                        .findViewById(R.id.parentNameV);
                parentNameV.setText(parentName);
                TextView parentPhoneV = (TextView) itemView
                        .findViewById(R.id.parentPhoneV);
                parentPhoneV.setText(parentPhone);

                TextView nameV = (TextView) itemView.findViewById(R.id.nameV);
                nameV.setText(name);

                TextView genderT = (TextView) itemView
                        .findViewById(R.id.genderV);
                // Any value other than 1 is shown as female here.
                genderT.setText(gender == 1 ? "男" : "女");

                TextView birthdayT = (TextView) itemView
                        .findViewById(R.id.birthdayV);
                // Shows the formatted birthday, or the raw string when it could not be parsed.
                birthdayT.setText(birthday);

                TextView numberV = (TextView) itemView.findViewById(R.id.numberV);
                numberV.setText(number);

                TextView classNameT = (TextView) itemView
                        .findViewById(R.id.classNameV);
                classNameT.setText(nBanjiName);

                Button contacts = (Button) itemView.findViewById(R.id.contactV);
                contacts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent();
                        it.putExtra("totype", 1);
                        it.putExtra("toname", parentName);
                        it.putExtra("toid", studentId);
                        it.setClass(TchContactInfoActivity.this,
                                TchMsgSendActivity.class);
                        startActivity(it);

                    }
                });
            }

        } else {
            // A reply without an id means the record is gone, so the caller is told to remove this
            // student, as after a delete.
            showShortToast("学生家长信息不存在");
            Intent it = new Intent();
            it.putExtra("id", studentId);
            setResult(TchContactsActivity.RESULT_CODE_DELETE, it);
            finish();
        }
    }


    /**
     * The parameters shadow the fields of the same names; the fields change only after the server
     * confirms the save.
     */
    private void editContact(final String parentName, final String parentPhone, final String name, final String number) {

        ABDApplication app = (ABDApplication) getApplication();
        Map<String, String> paramsMap = app.getJsonTokenMap();
        paramsMap.put("s", "editStudent");
        paramsMap.put("id", studentId);
        paramsMap.put("parentName", parentName);
        paramsMap.put("parentPhone", parentPhone);
        paramsMap.put("name", name);
        paramsMap.put("number", number);
        // Birthday goes out as year-month-day with padding, built from the held fields; for
        // example mMonth 0 and mDay 5 give "-01-05" after the year.
        paramsMap.put("gender", gender + "");
        StringBuilder dateTimeSB = new StringBuilder()
                .append(mYear)
                .append("-")
                .append(mMonth + 1 < 10 ? "0" + (mMonth + 1) : (mMonth + 1))
                .append("-").append((mDay < 10) ? "0" + mDay : mDay);
        paramsMap.put("birthday", dateTimeSB.toString());

        GKHttp http = new GKHttp(this);
        http.requestReJSONObjectAsync(TchHttpConstant.URL, false,
                1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
                    @Override
                    public void onHttpReturn(JSONObject result) {
                        if (result == null) {
                            showShortToast(R.string.toast_http_fail2);
                        } else {
                            if (HttpReturnJsonUtil.isSuccess(result)) {
                                showShortToast("学生家长保存成功");
                                // Stores the saved values in the fields so onBackPressed returns
                                // them to the caller.
                                TchContactInfoActivity.this.parentName = parentName;
                                TchContactInfoActivity.this.parentPhone = parentPhone;
                            } else {
                                // Any other reply shows the server's error message; the form keeps
                                // what was typed.
                                showShortToast(HttpReturnJsonUtil
                                        .getErrorMsg(result));
                            }
                        }
                    }
                });
    }


    /**
     * Sends the delete request; the screen stays open unless the server reports success.
     */
    private void deleteContact() {

        ABDApplication app = (ABDApplication) getApplication();
        Map<String, String> paramsMap = app.getJsonTokenMap();
        paramsMap.put("s", "deleteStudent");
        paramsMap.put("id", studentId);

        GKHttp http = new GKHttp(this);
        http.requestReJSONObjectAsync(TchHttpConstant.URL, false,
                1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
                    @Override
                    public void onHttpReturn(JSONObject result) {
                        if (result == null) {
                            showShortToast(R.string.toast_http_fail2);
                        } else {
                            if (HttpReturnJsonUtil.isSuccess(result)) {
                                showShortToast("学生家长删除成功");
                                Intent it = new Intent();
                                it.putExtra("id", studentId);
                                // Returns the deleted id with the delete result code so the caller
                                // can remove the row, then closes.
                                setResult(TchContactsActivity.RESULT_CODE_DELETE, it);
                                finish();
                            } else {
                                showShortToast(HttpReturnJsonUtil
                                        .getErrorMsg(result));
                            }
                        }
                    }
                });
    }

    /**
     * Always returns the id, parent name and phone to the caller; after a successful save these
     * hold the saved values.
     */
    @Override
    public void onBackPressed() {
        Intent it = new Intent();
        it.putExtra("id", studentId);
        it.putExtra("parentName", parentName);
        it.putExtra("parentPhone", parentPhone);
        if (parentName != null) // 未载入时不回写空的姓名、电话
            setResult(TchContactsActivity.RESULT_CODE_REFRESH, it);
        super.onBackPressed();
    }
}
