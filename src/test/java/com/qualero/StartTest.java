/*
 * Boots the app from its launcher activity, prints the visible text of each screen reached, and
 * asserts the second screen is the role chooser. print walks the whole window view tree through
 * texts, so the output shows what a user would see.
 */
package com.qualero;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualero.login.LoginChooseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start (README): the app launched as Android would, each screen reached printed. */
public class StartTest extends AppTestBase {

	@Test
	public void startReachesRoleChoice() throws Exception {
		// setup runs the full create-to-resume sequence, so the layout is inflated before
		// printing.
		Activity screen = Robolectric.buildActivity(GKInitActivity.class).setup().get();
		print(screen);
		screen = open(screen);
		print(screen);
		assertEquals(LoginChooseActivity.class, screen.getClass());
	}

	private static void print(Activity a) {
		// Output looks like "== GKInitActivity: [text] [text]", one bracket per non-empty visible
		// TextView in tree order.
		StringBuilder sb = new StringBuilder("== " + a.getClass().getSimpleName() + ":");
		texts(a.getWindow().getDecorView(), sb);
		System.out.println(sb);
	}

	private static void texts(View v, StringBuilder sb) {
		// An invisible or gone view ends the walk for its whole subtree, since a hidden parent
		// hides its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(" [").append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}
}
