/*
 * Hosts two tabs, received messages and sent messages, each running its own activity inside the
 * TabHost. Activity results delivered to this host are passed to whichever tab activity is
 * current, so each tab activity must implement TabOnActivityResultListener.
 */
package com.qualero.teacher.msginfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualero.R;
import com.qualero.app.WaitDialogTabActivity;

import java.io.Serializable;

public class TchMsgInfoTabActivity extends WaitDialogTabActivity {
    /**
     * Contract for tab activities that want results started from inside a tab. It receives the
     * same three arguments as onActivityResult.
     */
    public static interface TabOnActivityResultListener extends Serializable {
        public void onTabActivityResult(int requestCode, int resultCode, Intent data);
    }

    private TabHost tabHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_msginfotab);

        this.initTab();
    }

    private void initTab() {
        this.tabHost = this.getTabHost();
        // Clearing first means a repeated initTab does not stack duplicate tabs.
        this.tabHost.clearAllTabs();

        Intent intent = new Intent(this, TchMsgReceiveInfoActivity.class);

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        TextView tv = (TextView) layoutInflater.inflate(R.layout.t_tabheader, null);
        tv.setText("收到信息");

        TabHost.TabSpec spec = this.tabHost.newTabSpec("receive").setIndicator(tv).setContent(intent);
        this.tabHost.addTab(spec);

        intent = new Intent(this, TchMsgSendInfoActivity.class);
        tv = (TextView) layoutInflater.inflate(R.layout.t_tabheader, null);
        tv.setText("已发信息");
        spec = this.tabHost.newTabSpec("send").setIndicator(tv).setContent(intent);
        this.tabHost.addTab(spec);

        // The host opens on the received tab, which was added first at index 0.
        this.tabHost.setCurrentTab(0);

        this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
            }
        });
    }

    /**
     * The cast throws if the current tab's activity does not implement
     * TabOnActivityResultListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forward the result to the activity shown in the current tab
        ((TabOnActivityResultListener) getCurrentActivity()).onTabActivityResult(
                requestCode,
                resultCode,
                data);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the enclosing parent activity.
        this.getParent().onBackPressed();
    }
}
