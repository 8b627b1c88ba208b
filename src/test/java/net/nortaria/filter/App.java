/*
 * Shared helpers for the Robolectric tests. launch() starts the app the way the launcher would.
 * await() keeps running main-looper work while it polls a condition, so results posted back from
 * background threads get delivered. find() searches the window's view tree for a TextView by its
 * text or hint. Tests usually call launch(), then await() until a control is ready, then find()
 * the controls they click or inspect.
 */
package net.nortaria.filter;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts NortaRia as its launcher does and waits for what its worker threads hand back. */
final class App {
	private App() {}

	/**
	 * The launcher is resolved through the package manager instead of being named directly, so the
	 * manifest's launcher entry is exercised. setup() takes the activity through create, start and
	 * resume and makes it visible.
	 */
	static Activity launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull("no launcher activity in the manifest", intent);
		Class<? extends Activity> launcher =
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	/** Runs the main looper's due work until done holds, for up to the given seconds. */
	static void await(int seconds, BooleanSupplier done) throws InterruptedException {
		// The seconds are widened to long before multiplying, so large timeouts cannot overflow
		// int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			// Idling runs everything already posted to the main looper, such as results handed
			// back by workers. Only after that is the condition tested, so a result that is queued
			// but not yet delivered does not count.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			// The deadline is checked after the condition, so a condition that first holds on the
			// last round still passes. The sleep gives worker threads time between rounds.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	/** The shown view whose text, or hint, is the given text. */
	static <T extends TextView> T find(Activity activity, String text) {
		T view = findOrNull(activity, text);
		assertNotNull("no view shows " + text, view);
		return view;
	}

	static <T extends TextView> T findOrNull(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text);
	}

	@SuppressWarnings("unchecked")
	private static <T extends TextView> T find(View view, String text) {
		// contentEquals compares the characters of any CharSequence, so styled text matches as
		// well as plain strings.
		if (view instanceof TextView shown && (text.contentEquals(shown.getText())
				|| text.contentEquals(String.valueOf(shown.getHint())))) return (T) shown;
		// The search is depth first in child order and returns the first match. When two views
		// show the same text, the one earlier in the tree wins.
		if (view instanceof ViewGroup group) {
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
