/*
 * Launches the app through AppHost with external storage mounted, prints the activity's class name
 * and title, and then walks the window's view tree depth-first, printing the text of every visible
 * TextView in child order.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command (see README): launches the app under Robolectric and prints its screen. Its
 * name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAudioPlayer {
	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final Activity activity = (Activity) new AppHost().launch().get();
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	private static void print(final View view) {
		// An invisible view hides its whole subtree, so the walk stops there without visiting its
		// children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
