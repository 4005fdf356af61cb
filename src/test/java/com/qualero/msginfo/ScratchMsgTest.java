package com.qualero.msginfo;

import android.content.Intent;
import android.widget.TabHost;
import com.qualero.AppTestBase;
import com.qualero.msginfoqingjia.MsgInfoQingjiaTabActivity;
import org.junit.Test;

public class ScratchMsgTest extends AppTestBase {
	@Test
	public void t() throws Exception {
		login(0, "13800000001", "123456");
		MsgInfoQingjiaTabActivity q = launch(MsgInfoQingjiaTabActivity.class, new Intent());
		TabHost h = q.getTabHost();
		System.err.println("TABHOST " + h + " " + h.getTabWidget() + " " + h.getTabContentView() + " id=" + Integer.toHexString(h.getId()) + " android=" + Integer.toHexString(android.R.id.tabhost));
	}
}
