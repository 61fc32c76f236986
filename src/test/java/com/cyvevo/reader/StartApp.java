package com.cyvevo.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start command (README): runs the app's launch intent under Robolectric on a device whose
 * memory card is mounted, follows the activities it starts, and prints each text it shows and the
 * screen it ends on. The store server stand-in runs beside it, and the app is pointed at it.
 */
public class StartApp {

	public static void main(String[] args) throws java.io.IOException {
		storeserver.StoreServer store = storeserver.StoreServer.start(0);
		System.setProperty(com.cyvevo.bookland.network.CommunicationManager.BASE_URL_PROPERTY, store.getBaseUrl());
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Mounts the memory card before the Application starts (Robolectric's default is "removed"). */
	public static class DeviceRunner extends RobolectricTestRunner {
		public DeviceRunner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
			// ShadowEnvironment is looked up through the sandbox, because the app runs against the
			// sandbox's own loaded copy of the class; calling the copy loaded here would change
			// static state the app never reads.
			sandbox.bootstrappedClass(ShadowEnvironment.class).getMethod("setExternalStorageState", String.class)
					.invoke(null, Environment.MEDIA_MOUNTED);
			super.beforeTest(sandbox, method, bootstrappedMethod);
		}
	}

	@RunWith(DeviceRunner.class)
	public static class Launch {
		private static final long QUIET_MS = 3000, MAX_MS = 120000;

		@Test
		public void launch() throws Exception {
			Context app = RuntimeEnvironment.getApplication();
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// One deadline covers the whole chain of screens, not each screen, so a long chain
			// leaves less time for the last one.
			long end = System.currentTimeMillis() + MAX_MS;
			while (intent != null) {
				String name = intent.getComponent().getClassName();
				System.out.println("Screen: " + name);
				Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
						.setup().get();
				Map<TextView, String> shown = new HashMap<TextView, String>();
				long quietSince = System.currentTimeMillis();
				// Cleared so the inner loop runs until this screen starts another activity, goes
				// quiet, or the deadline passes.
				intent = null;
				while (intent == null && System.currentTimeMillis() < end) {
					shadowOf(Looper.getMainLooper()).idle();
					List<TextView> views = new ArrayList<TextView>();
					collectTexts(activity.getWindow().getDecorView(), views);
					for (TextView v : views) {
						// The map is keyed by view, so the first sighting of a view has old as
						// null and prints its whole text. For example, "Loading" becoming
						// "Loading..." prints only "...".
						String text = v.getText().toString(), old = shown.put(v, text);
						if (!text.equals(old)) {
							// a text that grew prints only what was added
							String added = old != null && text.startsWith(old) ? text.substring(old.length()) : text;
							for (String line : added.split("\n"))
								if (line.length() > 0)
									System.out.println("  " + line);
							// Any change restarts the quiet timer, so a screen ends only after
							// QUIET_MS (3 s) with no new text.
							quietSince = System.currentTimeMillis();
						}
					}
					// getNextStartedActivity removes the intent it returns, so each started
					// activity is followed only once.
					intent = shadowOf(activity).getNextStartedActivity();
					// When MAX_MS runs out first, both loops end with intent still null and the
					// test returns without printing "Ended on", which still counts as a pass.
					if (intent == null && System.currentTimeMillis() - quietSince > QUIET_MS) {
						System.out.println("Ended on: " + name);
						return;
					}
					Thread.sleep(50);
				}
			}
		}

		private static void collectTexts(View v, List<TextView> out) {
			// A view that is not visible is skipped together with its whole subtree, even when its
			// children are set visible.
			if (v.getVisibility() != View.VISIBLE)
				return;
			if (v instanceof TextView && ((TextView) v).length() > 0)
				out.add((TextView) v);
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					collectTexts(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
