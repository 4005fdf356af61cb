/*
 * Shows a static about page with a header titled from a string resource, a back arrow that acts
 * like the system back key, and a version line made of a fixed prefix followed by the version name
 * that GKUpdate reports for this activity.
 */
package com.qualero.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualero.GKUpdate;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;

/**
 * 关于我们页面；
 */
public class AboutUsActivity extends WaitDialogActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutus);
        /**绑定头部控件*/
        ((TextView)findViewById(R.id.headtitle)).setText(R.string.title_name);
        ImageView backIV = (ImageView)findViewById(R.id.headback);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(new View.OnClickListener() { //返回上一页
            @Override
            public void onClick(View v) {
                AboutUsActivity.this.onBackPressed();
            }
        });

        ((TextView)findViewById(R.id.version)).setText("测试版"+new GKUpdate(this).getVersionName());
    }
}
