package com.qualero;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.qualero.login.CommonLoginActivity;
import com.qualero.stub.StubServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the backend stand-in per test class and points the app's proxy setting at it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = { EmbeddedTabs.RealTabHost.class, EmbeddedTabs.RealTabSpec.class, EmbeddedTabs.RealTabActivity.class, EmbeddedTabs.Manager.class })
public abstract class AppTestBase {
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** the app's static screen slots outlive a test in the same sandbox */
	@After
	public void clearScreenSlots() throws Exception {
		for (Field f : ABDApplication.class.getFields())
			if (Modifier.isStatic(f.getModifiers()) && Activity.class.isAssignableFrom(f.getType()))
				f.set(null, null);
	}

	/** runs the main looper until the condition holds (background requests post their answers there) */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** waits for the next activity the given one starts */
	public static Intent startedActivity(Activity activity) {
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** logs in on the login screen (isteacher 0/1) and returns the home screen's intent */
	public static Intent login(int isTeacher, String code, String password) {
		CommonLoginActivity a = launch(CommonLoginActivity.class, new Intent().putExtra("isteacher", isTeacher));
		((EditText) a.findViewById(R.id.userCode)).setText(code);
		((EditText) a.findViewById(R.id.userPassword)).setText(password);
		a.findViewById(R.id.login).performClick();
		return startedActivity(a);
	}
}
