package com.qualero.teacher;
import android.content.Intent;
import com.qualero.AppTestBase;
import org.junit.Test;
public class DbgTmpTest extends AppTestBase {
	@Test public void t() {
		Intent i = login(1, "13900000001", "123456");
		System.out.println("INTENT " + i + " " + i.getExtras());
		org.robolectric.android.controller.ActivityController<TchMainActivity> c = org.robolectric.Robolectric.buildActivity(TchMainActivity.class, i);
		try { c.setup(); } catch (Throwable e) { e.printStackTrace(System.out); }
		android.app.Activity a = c.get();
		try { java.lang.reflect.Field f = android.app.TabActivity.class.getDeclaredField("mTabHost"); f.setAccessible(true); Object th = f.get(a);
		System.out.println("MTABHOST " + th + " same " + (th == a.findViewById(android.R.id.tabhost)) + " widget " + ((android.widget.TabHost) a.findViewById(android.R.id.tabhost)).getTabWidget()); } catch (Exception e) { e.printStackTrace(System.out); }
		System.out.println("TABHOST " + a.findViewById(android.R.id.tabhost) + " tabs " + a.findViewById(android.R.id.tabs) + " content " + a.findViewById(android.R.id.tabcontent) + " head " + a.findViewById(com.qualero.R.id.headtitle));
	}
}
