package com.dalvivik.android.doorbl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalvivik.android.doorbl.data.DataManager;
import com.dalvivik.android.doorbl.settings.AppSettings;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowToast;

/**
 * Shared by the tests: each test starts with fresh app singletons, and waits for the app's
 * background tasks by running the main looper.
 */
public final class TestSupport {

	private TestSupport() { }

	/** The app keeps its settings and data manager in statics, which outlive one test's application. */
	public static void resetSingletons() throws Exception {
		for (Field field : new Field[] { AppSettings.class.getDeclaredField("appSettings"), DataManager.class.getDeclaredField("dataManager") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}
}
