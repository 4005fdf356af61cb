/*
 * Robolectric base for app tests: one StubServer per test class receives the app's HTTP traffic
 * through the JVM proxy properties, and the helpers drive screens as a user would. Most helpers
 * click a view and then poll with waitUntil, which idles the main looper until a condition holds.
 * Others reach into the StubServer's state by reflection or read Robolectric shadows to check
 * toasts, popups and drawable resources.
 */
package com.qualero;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.qualero.login.CommonLoginActivity;
import com.qualero.stub.StubServer;
import com.qualero.widget.XListView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the backend stand-in per test class and points the app's proxy setting at it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = { EmbeddedTabs.RealTabHost.class, EmbeddedTabs.RealTabSpec.class, EmbeddedTabs.RealTabActivity.class, EmbeddedTabs.Manager.class })
public abstract class AppTestBase {
	// Static and shared by every test in the class; answer and lastMsg work on it.
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
		// Plain HTTP connections honour these JVM properties, so requests to any host go to the
		// local server; only the http.* pair is set.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@AfterClass
	public static void stopServer() {
		// The proxy properties stay set; the next class's startServer overwrites the port.
		server.stop();
	}

	/** the app's static screen slots outlive a test in the same sandbox */
	@After
	public void clearScreenSlots() throws Exception {
		// getFields returns public fields only, so non-public static activity references are not
		// cleared.
		for (Field f : ABDApplication.class.getFields())
			if (Modifier.isStatic(f.getModifiers()) && Activity.class.isAssignableFrom(f.getType()))
				f.set(null, null);
	}

	/** runs the main looper until the condition holds (background requests post their answers there) */
	public static void waitUntil(BooleanSupplier condition) {
		// A 10-second deadline, checked between polls; fail throws AssertionError and ends the
		// wait.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep gives background threads time to progress between looper runs.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** waits for the next activity the given one starts */
	public static Intent startedActivity(Activity activity) {
		// The array cell lets the lambda hand the intent back; getNextStartedActivity removes what
		// it returns, so each call consumes one started activity.
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** runs the action and returns the status it passed to System.exit (-1 if none); the exit itself is stopped */
	public static int exitStatus(Runnable action) {
		int[] status = { -1 };
		// checkExit records the status and throws so the JVM keeps running; the empty
		// checkPermission allows everything else, including the later setSecurityManager(null).
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int s) {
				status[0] = s;
				throw new SecurityException("exit");
			}

			public void checkPermission(Permission p) {
			}
		});
		// Any SecurityException from the action is swallowed, not only the one raised on exit.
		try {
			action.run();
		} catch (SecurityException e) {
		} finally {
			// Always uninstalled, even when the action throws something else.
			System.setSecurityManager(null);
		}
		return status[0];
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup() runs create, start, post-create and resume, then makes the activity visible.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** logs in on the login screen (isteacher 0/1) and returns the home screen's intent */
	public static Intent login(int isTeacher, String code, String password) {
		// isteacher selects the login mode; the returned intent is the one the login screen starts
		// after the server answers.
		CommonLoginActivity a = launch(CommonLoginActivity.class, new Intent().putExtra("isteacher", isTeacher));
		((EditText) a.findViewById(R.id.userCode)).setText(code);
		((EditText) a.findViewById(R.id.userPassword)).setText(password);
		a.findViewById(R.id.login).performClick();
		return startedActivity(a);
	}

	/** waits for the screen the given one starts and opens it */
	public static Activity open(Activity from) {
		Intent i = startedActivity(from);
		try {
			// Builds the screen named in the intent's component; an intent without a component
			// throws NullPointerException here.
			return launch(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** taps a view (a tile, a button) and opens the screen it starts */
	public static Activity tap(Activity from, int id) {
		from.findViewById(id).performClick();
		return open(from);
	}

	/** taps a view and opens the screen it starts, of the given class */
	public static <T extends Activity> T open(Activity from, int button, Class<T> cls) {
		from.findViewById(button).performClick();
		// Unlike tap, the class is given, so the intent's component is never consulted.
		return launch(cls, startedActivity(from));
	}

	/** shows the tab as a tap on it does, returns its activity */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(TabActivity group, String tag) {
		group.getTabHost().setCurrentTabByTag(tag);
		// Idling runs whatever the tab switch posted before the tab's activity is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		// Unchecked: a T that does not match the tab's activity fails with ClassCastException at
		// the caller's assignment.
		return (T) group.getLocalActivityManager().getActivity(tag);
	}

	/** waits until the latest toast says text */
	public static void toast(String text) {
		// Only the latest toast counts, and only on an exact match.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** clears the toasts, clicks the view and waits for the toast */
	public static void tap(View v, String toast) {
		// Reset first, so a toast with the same text from an earlier step cannot satisfy the wait.
		ShadowToast.reset();
		v.performClick();
		toast(toast);
	}

	/** clicks view id and waits for the toast */
	public static void click(Activity a, int id, String toast) {
		tap(a.findViewById(id), toast);
	}

	/** clicks view id below root and waits for the toast */
	public static void click(View root, int id, String toast) {
		tap(root.findViewById(id), toast);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		// Looks up through the decor view so a view anywhere in the window is found.
		return text(a.getWindow().getDecorView(), id);
	}

	public static void type(View root, int id, String s) {
		((EditText) root.findViewById(id)).setText(s);
	}

	public static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	public static XListView list(Activity a) {
		return (XListView) a.findViewById(R.id.xListView);
	}

	/** rows of a message list (without XListView's header and footer) */
	public static int count(Activity a) {
		return list(a).getAdapter().getCount() - 2;
	}

	/** the resource the row's icon was made from */
	public static int icon(View row) {
		// Meant to be compared with R.drawable ids: Robolectric's shadow records which resource
		// built the drawable.
		return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	/** the resource the image (or its background) was made from */
	public static int res(ImageView v, boolean background) {
		return shadowOf(background ? v.getBackground() : v.getDrawable()).getCreatedFromResId();
	}

	/** the resource the tile's top drawable was made from */
	public static int tile(Activity menu, int id) {
		// Index 1 of getCompoundDrawables is the top drawable, after the left one.
		return shadowOf(((TextView) menu.findViewById(id)).getCompoundDrawables()[1]).getCreatedFromResId();
	}

	/** the push service delivering a custom message */
	public static void push(String msg) {
		// Broadcasts JPush's message-received action with the message extra, then idles so
		// receivers run before the test goes on.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, msg));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 确定 in the TDAlertDialog that shows */
	public static void confirm() {
		// TDAlertDialog shows through PopDialog's PopupWindow rather than a Dialog, so it is found
		// as the application's latest popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.submit).performClick();
	}

	/** the dialog's OK, whose click the dialog posts to the main looper */
	public static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** lets the stand-in answer service app/s with h; returns the handler it had, to put back */
	@SuppressWarnings("unchecked")
	public static StubServer.Handler answer(String app, String s, StubServer.Handler h) {
		try {
			Field f = StubServer.class.getDeclaredField("services");
			f.setAccessible(true);
			// The previous handler is read from the private services map, keyed app/s, before on()
			// registers h; it is null when none was registered.
			StubServer.Handler old = ((java.util.Map<String, StubServer.Handler>) f.get(server)).get(app + "/" + s);
			server.on(app, s, h);
			return old;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** the message the stand-in stored last */
	public static JSONObject lastMsg() throws JSONException {
		JSONArray ms = server.db.getJSONArray("messages");
		// Assumes at least one message: with an empty array the index is -1 and getJSONObject
		// throws JSONException.
		return ms.getJSONObject(ms.length() - 1);
	}

	/** the date daysAgo days back, as yyyy-MM-dd */
	public static String date(int daysAgo) {
		Calendar c = Calendar.getInstance();
		// Adding negative days rolls back across month and year ends; the format matches
		// DateUtil.formatDateToStr, in the default time zone.
		c.add(Calendar.DAY_OF_YEAR, -daysAgo);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}
}
