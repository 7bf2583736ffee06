package com.bravino.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example host app under Robolectric, against the stand-in ad server, and lets two
 * minutes of ads pass; the host's listener and the stand-in print what happens.
 */
@RunWith(ExampleRunner.class)
public class RunExample {

	private static final long STEP = 250;

	/** Lets simulated time pass on the main looper while the SDK's background work runs. */
	public static void pass(long millis) {
		for (long t = 0; t < millis; t += STEP) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	@Test
	public void run() {
		ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
		pass(120000);
		host.get().finish();
		host.pause().stop().destroy();
		pass(2000);
	}
}
