/*
 * Starts each launcher activity listed for the application's package under Robolectric. It runs
 * the services the activity asks for and prints the screen's title and the text of each row in its
 * first list. Started services are only recorded, so they are run by hand in rounds, with the main
 * looper idled between rounds.
 */
package com.cyvinex.akoncollectionalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts every launcher screen of the manifest on Robolectric and prints its title and list rows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type).setup().get();
			// Five rounds give services started by other services, and broadcasts posted along the
			// way, a chance to run before output is printed.
			for (int i = 0; i < 5; i++) {
				runStartedServices(app);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("== " + activity.getTitle());
			ListView list = firstList(activity.getWindow().getDecorView());
			// Prints no rows when the screen has no ListView or no adapter.
			for (int row = 0; list != null && list.getAdapter() != null && row < list.getAdapter().getCount(); row++) {
				System.out.println("  " + text(list.getAdapter().getView(row, null, list)));
			}
		}
	}

	/** Robolectric only records started services: runs each (an IntentService's work inline, on this thread). */
	private static void runStartedServices(Application app) throws Exception {
		// Drains the queue of recorded start requests; each one is taken once, so no intent is run
		// twice.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			if (IntentService.class.isAssignableFrom(type)) {
				// The IntentService is destroyed after its single intent.
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			} else {
				// Other services stay alive after startCommand.
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
			}
		}
	}

	/**
	 * Searches depth-first and returns the first ListView in child order, or null when there is
	 * none.
	 */
	private static ListView firstList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = firstList(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	/**
	 * Joins the text of every TextView below the view with spaces; a row holding "A" and "first"
	 * gives "A first". Empty groups can leave doubled inner spaces, and only the ends are trimmed.
	 */
	private static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		String texts = "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += " " + text(((ViewGroup) view).getChildAt(i));
		}
		return texts.trim();
	}
}
