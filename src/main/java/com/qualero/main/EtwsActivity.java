/*
 * Shows a menu of six tiles, each opening another screen when tapped. Tiles 1, 3 and 5 open
 * LoginWebViewActivity with a page address, a title and a form body from getToken, so the page is
 * loaded by POST with the session token. Tile 4 passes on the name received from the launching
 * intent. Tiles 2 and 6 start their screens with no extras.
 */
package com.qualero.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;

public class EtwsActivity extends WaitDialogActivity {
    private LinearLayout etws1LL;
    private LinearLayout etws2LL;
    private LinearLayout etws3LL;
    private LinearLayout etws4LL;
    private LinearLayout etws5LL;
    private LinearLayout etws6LL;
    /**
     * Read once in onCreate and used only when tile 4 is tapped; it stays null if the launching
     * intent carried no "name" extra.
     */
    private String name;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.etws);

        name = this.getIntent().getStringExtra("name");

        TextView headtv = (TextView)findViewById(R.id.headtitle);
        headtv.setText("安全卫士");
        ImageView backiv = (ImageView)findViewById(R.id.headback);
        backiv.setVisibility(View.VISIBLE);
        // The header back arrow does the same as the hardware back key.
        backiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EtwsActivity.this.onBackPressed();
            }
        });

        etws1LL = (LinearLayout)findViewById(R.id.etws1LL);
        etws2LL = (LinearLayout)findViewById(R.id.etws2LL);
        etws3LL = (LinearLayout)findViewById(R.id.etws3LL);
        etws4LL = (LinearLayout)findViewById(R.id.etws4LL);
        etws5LL = (LinearLayout)findViewById(R.id.etws5LL);
        etws6LL = (LinearLayout)findViewById(R.id.etws6LL);
        // The three web tiles differ only in address and title, and each builds its post body at
        // click time so it uses the token the application holds at that moment.
        etws1LL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(EtwsActivity.this, LoginWebViewActivity.class);
                intent.putExtra("url", "http://203.0.113.10/wx/family/basesetting/index.jsp");
                // The "post" extra makes LoginWebViewActivity use postUrl instead of loadUrl.
                intent.putExtra("post", getToken());
                intent.putExtra("title", "绑定亲情号码");

                startActivity(intent);
            }
        });
        etws2LL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(EtwsActivity.this, RemoteControlActivity.class);

                startActivity(intent);
            }
        });
        etws3LL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(EtwsActivity.this, LoginWebViewActivity.class);
                intent.putExtra("url", "http://203.0.113.10/wx/family/systemsetting/index.jsp");
                intent.putExtra("post", getToken());
                intent.putExtra("title", "安全管理");

                startActivity(intent);
            }
        });
        etws5LL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(EtwsActivity.this, LoginWebViewActivity.class);
                intent.putExtra("url", "http://203.0.113.10/wx/family/sallite/sySet1.jsp");
                intent.putExtra("post", getToken());
                intent.putExtra("title", "其他设置");

                startActivity(intent);
            }
        });
        etws4LL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(EtwsActivity.this, TerminalPhoneSetActivity.class);
                // The name is passed through unchanged, including when it is null.
                intent.putExtra("name", name);
                startActivity(intent);
            }
        });
        etws6LL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(EtwsActivity.this, TerminalInfoActivity.class);

                startActivity(intent);
            }
        });
    }
    /**
     * Builds a URL-encoded form body; for a token "abc" it gives "from=paxy&token=abc&ttt=0.42…",
     * where the random ttt value makes each body different. If the application returns a null
     * token, the text "null" is put in its place.
     */
    private String getToken() {
        return "from=paxy&token=" + ((ABDApplication)getApplication()).getToken() + "&ttt=" + Math.random();
    }
}
