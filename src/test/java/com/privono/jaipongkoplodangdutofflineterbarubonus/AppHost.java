/*
 * Drives the app inside Robolectric the way the system would. The constructor creates one
 * AudioCacheService and registers its binder for bindService, and launch builds the launcher
 * activity named by the package manager. runStartedServices keeps popping started-service intents,
 * running each IntentService once and passing AudioCacheService starts to that single instance.
 * Every bind and start therefore reaches one shared cache instance, so its state carries across
 * the activity and the services. close destroys the activity and the cache.
 */
package com.privono.jaipongkoplodangdutofflineterbarubonus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the part of the Android system for tests and the start command: it launches the app's
 * launcher activity from the manifest, binds AudioCacheService and runs the services the app
 * starts.
 */
final class AppHost {
	final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<?> activity;
	final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();

	AppHost() {
		// Any bindService call for the AudioCacheService component now gets this instance's
		// binder, so bound clients share the state of the instance that handles starts.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
	}

	/** Ends what launch started, so no receiver of it outlives the test. */
	void close() {
		if (null != activity) {
			activity.destroy();
		}
		cache.destroy();
	}

	/** Starts the activity that the manifest names as the launcher, as the system does. */
	ActivityController<?> launch() throws ClassNotFoundException {
		final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent).setup();
		runStartedServices();
		return activity;
	}

	/** Runs each service started so far, and those they start in turn. */
	void runStartedServices() throws ClassNotFoundException {
		// Idled first so that work the activity posted to the main thread, starts included,
		// happens before the loop looks for started services.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while (null != (intent = shadowOf(app).getNextStartedService())) {
			// AudioCacheService starts go to the single instance built in the field initialiser,
			// never to a new service.
			if (!AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
				run(intent);
			} else if (null != intent.getAction()) {
				// Robolectric lists the bind intent (no action) among the starts; the system only binds.
				cache.get().onStartCommand(intent, 0, 0);
			}
		}
	}

	/** Runs one start of the app's IntentServices, as the system does, and delivers its broadcasts. */
	static void run(final Intent intent) throws ClassNotFoundException {
		// Uses a fresh service per intent: created, handles the intent, destroyed. Idling
		// afterwards delivers the local broadcasts it sent.
		Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class),
				intent).create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
