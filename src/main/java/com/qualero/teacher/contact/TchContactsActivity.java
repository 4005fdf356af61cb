/*
 * Shows the teacher's contacts: one row per class from the application's two class lists, then one
 * row per student parent. The student list is fetched from the server once and cached on
 * ABDApplication, and later loads build the rows from that cache. Rows are indexed by student id
 * in studentItemsMap. This lets edits returned by child activities, or edits queued in
 * newContactInfo and applied by a background thread, update, insert or remove a single row while
 * keeping the cached list in step. The activity publishes itself in a static field of
 * ABDApplication while it is alive, and onDestroy clears that field and stops the worker thread.
 */
package com.qualero.teacher.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.GKHttp.AsyncCallBack;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.teacher.msgsend.TchMsgSendActivity;
import com.qualero.util.HttpReturnJsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class TchContactsActivity extends WaitDialogActivity {
    /**
     * Result codes that child activities send back. onActivityResult treats REFRESH as
     * update-or-insert and DELETE as removal, and both are keyed by the "id" extra.
     */
    public static int RESULT_CODE_REFRESH = 21;
    public static int RESULT_CODE_DELETE = 22;
    private ABDApplication app;
    private LinearLayout showLayout;
    private LinearLayout newContact;
    private LinearLayout waitingLL;
    private LinearLayout contactsLayout;
    private TextView refreshTV;
    private ProgressBar waitingPB;

    /**
     * Each entry is a pair of type code and JSON text. The JSON always carries "id", and
     * non-delete entries also carry "parentName" and "parentPhone". A missing field makes the
     * entry throw, and it is then skipped.
     */
    public BlockingQueue<String[]> newContactInfo = new LinkedBlockingQueue<String[]>();
    private Thread thread;
    /**
     * Maps each student id to its row. It stays null until initContactsView first runs, and every
     * update path checks that to tell whether the list has been built.
     */
    private Map<String, LinearLayout> studentItemsMap = null;
    /**
     * Number of class rows at the top of contactsLayout. refreshContact inserts new student rows
     * at this index, so they land just below the classes and above the other students.
     */
    private int classEndIndex = 0;

    /**
     * This flag is written by onDestroy on the UI thread and read by the worker loop, so it is
     * volatile to make the write visible to the loop.
     */
    private volatile boolean finish = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_contacts);
        this.app = (ABDApplication) getApplication();

        ABDApplication.tchContactsActivity = this;

        this.waitingLL = (LinearLayout) this.findViewById(R.id.waitingLayout);
        this.showLayout = (LinearLayout) this.findViewById(R.id.showLayout);
        this.newContact = (LinearLayout) this.findViewById(R.id.newContact);
        // The add-contact entry appears only when getMbanji() is non-empty. TchContactAddActivity
        // runs under request code 1, and its result is handled like any other in onActivityResult.
        if (this.app.getMbanji().size() > 0) {
            this.newContact.setVisibility(View.VISIBLE);
            this.newContact.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.setClass(TchContactsActivity.this,
                            TchContactAddActivity.class);
                    startActivityForResult(i, 1);
                }
            });
        }

        this.refreshTV = (TextView) this.findViewById(R.id.waitingFailText);
        this.waitingPB = (ProgressBar) this.findViewById(R.id.statusWaiting);

        this.refreshTV.setText("点击屏幕　重新加载");
        this.refreshTV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                queryContacts();
            }
        });

        this.contactsLayout = (LinearLayout) this
                .findViewById(R.id.contactsLayout);

        // The first load starts before the worker thread does. Queue entries that arrive before
        // the rows exist are discarded by the null check on studentItemsMap.
        this.queryContacts();

        // Applies contact changes queued in newContactInfo: "0" deletes, anything else adds or updates
        this.thread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (!finish) {
                    try {
                        // take() blocks while the queue is empty. When onDestroy interrupts it,
                        // the exception lands in the empty catch and the loop ends because finish
                        // is already true. A malformed entry also lands there, is dropped, and the
                        // loop continues.
                        String[] info = newContactInfo.take();
                        JSONObject jo = new JSONObject(info[1]);
                        if ("0".equals(info[0])) {
                            final String id = jo.getString("id");
                            // The JSON is parsed on the worker thread and only the final values
                            // are captured. Views may only be changed on the UI thread, so the
                            // change itself is posted there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (studentItemsMap != null) // 通讯录未载入时不处理，载入时已是最新
                                        deleteContact(id);
                                }
                            });
                        } else {
                            final String id = jo.getString("id");
                            final String parentName = jo.getString("parentName");
                            final String parentPhone = jo.getString("parentPhone");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (studentItemsMap != null)
                                        refreshContact(id, parentName, parentPhone);
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
        this.thread.start();
    }

    /**
     * Also called from the retry text. It always shows the waiting layout with the spinner first,
     * then either fetches from the server or builds straight from the cache.
     */
    private void queryContacts() {
        this.waitingLL.setVisibility(View.VISIBLE);
        this.showLayout.setVisibility(View.GONE);
        this.refreshTV.setVisibility(View.GONE);
        this.waitingPB.setVisibility(View.VISIBLE);

        // The server is asked only when the application has no cached students. After a successful
        // parse, setStudents makes every later call take the else branch.
        if (this.app.getStudents() == null) {
            Map<String, String> paramsMap = app.getJsonTokenMap();
            // Joins Mbanji ids and then Nbanji ids with commas. For example, ids 3 and 7 followed
            // by 9 give "3,7,9", and the length check prevents a leading comma.
            String ids = "";
            for (String[] s : app.getMbanji()) {
                if (ids.length() > 0) {
                    ids += ",";
                }
                ids += s[0];
            }
            for (String[] s : app.getNbanji()) {
                if (ids.length() > 0) {
                    ids += ",";
                }
                ids += s[0];
            }
            paramsMap.put("s", "queryStudents");
            paramsMap.put("banjiIds", ids);
            GKHttp gkHttp = new GKHttp(this);
            gkHttp.requestReJSONObjectAsync("http://203.0.113.29/app/teacher/teacher.app", false, 0, paramsMap,
                    new AsyncCallBack<JSONObject>() {
                        @Override
                        public void onHttpReturn(JSONObject result) {
                            // A null result means the request produced nothing. The waiting layout
                            // stays visible with the spinner swapped for the retry text.
                            if (result == null) {
                                waitingPB.setVisibility(View.GONE);
                                refreshTV.setVisibility(View.VISIBLE);
                            } else {
                                if (HttpReturnJsonUtil.isSuccess(result)) {
                                    waitingLL.setVisibility(View.GONE);
                                    // getString throws if any student lacks a field. setStudents
                                    // runs only after every entry has parsed, so a failure leaves
                                    // the cache null and a retry fetches again.
                                    try {
                                        List<String[]> studentsList = new ArrayList<String[]>();
                                        JSONArray students = result.getJSONArray("students");
                                        for (int i = 0, l = students.length(); i < l; i++) {
                                            JSONObject student = students.getJSONObject(i);
                                            String id = student.getString("id");
                                            String parentName = student.getString("parentName");
                                            String parentPhone = student.getString("parentPhone");

                                            studentsList.add(new String[] { id, parentName, parentPhone });
                                        }
                                        // This list is shared state. refreshContact and
                                        // deleteContact later change it in place, so it keeps
                                        // matching the rows on screen.
                                        app.setStudents(studentsList);

                                        initContactsView(studentsList);
                                        showLayout.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        waitingLL.setVisibility(View.VISIBLE);
                                        waitingPB.setVisibility(View.GONE);
                                        refreshTV.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    waitingPB.setVisibility(View.GONE);
                                    refreshTV.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
        } else {
            waitingLL.setVisibility(View.GONE);
            initContactsView(app.getStudents());
            showLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds every row from scratch and replaces studentItemsMap. Class rows come first, and
     * each opens TchMsgSendActivity with totype 2 and that class's id (s[0]) and name (s[1]).
     * Student rows follow in list order.
     */
    private void initContactsView(List<String[]> students) {
        this.contactsLayout.removeAllViews();

        final LayoutInflater layoutInflater = LayoutInflater.from(this);

        this.studentItemsMap = new HashMap<String, LinearLayout>();

        LinearLayout tagLayout = null;
        for (final String[] s : app.getMbanji()) {
            tagLayout = (LinearLayout) layoutInflater.inflate(R.layout.t_contacts_banji_item, null);
            ((TextView) tagLayout.findViewById(R.id.name)).setText(s[1]);
            tagLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.putExtra("totype", 2);
                    i.putExtra("toname", s[1]);
                    i.putExtra("toid", s[0]);
                    i.setClass(TchContactsActivity.this, TchMsgSendActivity.class);
                    startActivity(i);
                }
            });
            this.contactsLayout.addView(tagLayout);
            // This counter advances once per class row, which is what places inserted students
            // right after the classes.
            this.classEndIndex++;
        }
        for (final String[] s : app.getNbanji()) {
            tagLayout = (LinearLayout) layoutInflater
                    .inflate(R.layout.t_contacts_banji_item, null);
            ((TextView) tagLayout.findViewById(R.id.name)).setText(s[1]);
            tagLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.putExtra("totype", 2);
                    i.putExtra("toname", s[1]);
                    i.putExtra("toid", s[0]);
                    i.setClass(TchContactsActivity.this, TchMsgSendActivity.class);
                    startActivity(i);
                }
            });
            this.contactsLayout.addView(tagLayout);
            this.classEndIndex++;
        }
        for (final String[] s : students) {
            tagLayout = (LinearLayout) layoutInflater.inflate(R.layout.t_contacts_student_item, null);
            final String id = s[0];
            final String parentName = s[1];
            final String parentPhone = s[2];
            ((TextView) tagLayout.findViewById(R.id.name)).setText(parentName);
            ((TextView) tagLayout.findViewById(R.id.phone)).setText(parentPhone);
            tagLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.setClass(TchContactsActivity.this, TchContactInfoActivity.class);
                    i.putExtra("id", id);
                    // Request code 2. TchContactInfoActivity can answer with RESULT_CODE_REFRESH
                    // or RESULT_CODE_DELETE.
                    startActivityForResult(i, 2);
                }
            });
            this.studentItemsMap.put(id, tagLayout);
            this.contactsLayout.addView(tagLayout);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before the rows exist are ignored. Any other result code, such as a
        // cancel, changes nothing.
        if (this.studentItemsMap != null) {
            if (RESULT_CODE_REFRESH == resultCode) {
                String id = data.getStringExtra("id");
                String parentName = data.getStringExtra("parentName");
                String parentPhone = data.getStringExtra("parentPhone");
                this.refreshContact(id, parentName, parentPhone);
            } else if (RESULT_CODE_DELETE == resultCode) {
                String id = data.getStringExtra("id");
                this.deleteContact(id);
            }
        }
    }

    /**
     * Both update paths run on the UI thread. For a known id, it rewrites the row's texts and the
     * cached array, whose fields are changed in place. For an unknown id, it inserts a new row at
     * classEndIndex. For example, with two class rows the new row goes at index 2, which is the
     * top of the students.
     */
    private synchronized void refreshContact(final String id, String parentName, String parentPhone) {
        LinearLayout itemView = this.studentItemsMap.get(id);
        if (itemView != null) {
            ((TextView) itemView.findViewById(R.id.name)).setText(parentName);
            ((TextView) itemView.findViewById(R.id.phone)).setText(parentPhone);
            for (String[] s : this.app.getStudents()) {
                if (id.equals(s[0])) {
                    s[1] = parentName;
                    s[2] = parentPhone;
                    break;
                }
            }
        } else {
            itemView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.t_contacts_student_item, null);
            ((TextView) itemView.findViewById(R.id.name)).setText(parentName);
            ((TextView) itemView.findViewById(R.id.phone)).setText(parentPhone);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.setClass(TchContactsActivity.this, TchContactInfoActivity.class);
                    i.putExtra("id", id);
                    startActivityForResult(i, 2);
                }
            });
            this.studentItemsMap.put(id, itemView);
            this.contactsLayout.addView(itemView, this.classEndIndex);
            // Prepending keeps the cache in on-screen order, so a later rebuild from the cache
            // shows the new student in the same position.
            this.app.getStudents().add(0, new String[] { id, parentName, parentPhone });
        }
    }

    /**
     * Ids with no row are ignored. Otherwise the row and the first cached entry with that id are
     * removed.
     */
    private synchronized void deleteContact(String id) {
        LinearLayout itemView = this.studentItemsMap.get(id);
        if (itemView != null) {
            this.studentItemsMap.remove(id);
            this.contactsLayout.removeView(itemView);

            // l is read once before the loop. The loop breaks right after the removal, so the
            // stale size is never used on the shortened list.
            for (int i = 0, l = this.app.getStudents().size(); i < l; i++) {
                if (id.equals(this.app.getStudents().get(i)[0])) {
                    this.app.getStudents().remove(i);
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // finish is set before the interrupt, so the loop exits once take() is broken off instead
        // of waiting again.
        this.finish = true;
        this.thread.interrupt(); // 队列空时工作线程停在take()，打断它使其结束
        // Clearing the static field stops it from pointing at the destroyed activity.
        ABDApplication.tchContactsActivity = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is passed to the parent activity that hosts this one.
        getParent().onBackPressed();
    }
}
