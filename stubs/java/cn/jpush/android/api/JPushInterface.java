// Stand-in for the JPush push service SDK (the real service can't be had here).
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;

import java.util.Set;

/**
 * Stand-in for the JPush push service SDK (the real service can't be had here): it keeps what the app sets.
 * A push reaches the app as the service delivers it: a broadcast with ACTION_MESSAGE_RECEIVED and EXTRA_MESSAGE.
 */
public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_UNREGISTER = "cn.jpush.android.intent.UNREGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	/** the alias the app set last (s_<pid>, t_<userId> or logout) */
	public static String alias;

	public static void setDebugMode(boolean debug) {
	}

	/**
	 * Does nothing here, whereas the real JPush init starts the push service for the app.
	 */
	public static void init(Context context) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	/**
	 * Only remembers the alias, and the context and tags are ignored, whereas the real call sends
	 * the alias and tags to the JPush server.
	 */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		JPushInterface.alias = alias;
	}
}
