/*
 * Shadows that let tab screens run their framework code under Robolectric, so a TabHost tab backed
 * by an activity really starts it. Switching tabs reaches LocalActivityManager.startActivity,
 * which Manager handles by building, wiring and resuming one controller per tab id. Manager also
 * keeps the last started id so the group's current activity can be found. TabActivity getters are
 * sent to the framework methods, so the tab host they return is the real one driving Manager.
 */
package com.qualero;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Real tab screens under Robolectric: its stock TabHost / TabSpec / TabActivity shadows fake the tabs
 * (no embedded activity ever starts), and the framework's own LocalActivityManager path needs a running system. These
 * let the real TabHost code run and start each tab's activity as Robolectric builds activities, embedded in its group
 * (parent and embedded id set, so startActivityForResult and the results go through the group as on a device).
 */
public class EmbeddedTabs {
	/**
	 * Declares no methods of its own, so TabHost runs its own code under this shadow.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/**
	 * Empty for the same reason: TabSpec's own indicator and content handling runs.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * Each getter below calls the framework method directly, bypassing the ShadowTabActivity
	 * versions it overrides.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowTabActivity {
		@RealObject
		TabActivity tabs;

		/**
		 * The host this returns is the one whose tab changes reach Manager.startActivity.
		 */
		@Implementation
		protected TabHost getTabHost() {
			return Shadow.directlyOn(tabs, TabActivity.class, "getTabHost");
		}

		@Implementation
		protected TabWidget getTabWidget() {
			return Shadow.directlyOn(tabs, TabActivity.class, "getTabWidget");
		}

		/**
		 * ActivityGroup's version asks its LocalActivityManager, which here is Manager, so this
		 * yields the tab activity Manager last started.
		 */
		@Implementation
		protected Activity getCurrentActivity() {
			return Shadow.directlyOn(tabs, ActivityGroup.class, "getCurrentActivity");
		}
	}

	/**
	 * Fields live on the shadow of each LocalActivityManager, so every tab group keeps its own
	 * map.
	 */
	@Implements(LocalActivityManager.class)
	public static class Manager {
		@RealObject
		LocalActivityManager real;
		/**
		 * Tab id to controller, in start order irrelevant; an entry exists from first start of an
		 * id until destroyActivity removes it.
		 */
		final Map<String, ActivityController<? extends Activity>> started = new HashMap<String, ActivityController<? extends Activity>>();
		/**
		 * Null until the first startActivity; getActivity(null) then finds no key and returns
		 * null.
		 */
		String current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// A second start of an id reuses the running activity and ignores the new intent, so
			// switching back to a tab does not recreate it.
			ActivityController<? extends Activity> c = started.get(id);
			if (c == null) {
				// The intent needs an explicit component naming an Activity subclass; asSubclass
				// throws ClassCastException otherwise.
				c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				// mParent on the real manager is the owning group activity, read by reflection
				// because it has no public getter.
				Activity parent = ReflectionHelpers.getField(real, "mParent");
				// Parent and embedded id are set before create runs, so the activity already
				// behaves as a child in onCreate and routes startActivityForResult through the
				// group.
				ReflectionHelpers.setField(Activity.class, c.get(), "mParent", parent);
				ReflectionHelpers.setField(Activity.class, c.get(), "mEmbeddedID", id);
				((ShadowActivity) Shadow.extract(c.get())).setParent(parent);
				started.put(id, c);
				// Drives the full launch sequence up to resumed, so the returned window already
				// holds the content set in onCreate.
				c.create().start().postCreate(null).resume();
			}
			// Updated on every call, including for an id already running, so the last tab selected
			// becomes current.
			current = id;
			return c.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			// Returns null for ids never started or already destroyed.
			return started.containsKey(id) ? started.get(id).get() : null;
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return getActivity(current);
		}

		@Implementation
		protected Window destroyActivity(String id, boolean finish) {
			// Removing first means a second destroy of the same id finds nothing and returns null
			// without running the lifecycle again.
			ActivityController<? extends Activity> c = started.remove(id);
			if (c != null)
				c.pause().stop().destroy();
			return c == null ? null : c.get().getWindow();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			// Ids are copied to an array first because destroyActivity removes from the map;
			// iterating keySet directly would throw ConcurrentModificationException.
			for (String id : started.keySet().toArray(new String[0]))
				destroyActivity(id, finishing);
		}
	}
}
