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
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while (null != (intent = shadowOf(app).getNextStartedService())) {
			final Class<?> service = Class.forName(intent.getComponent().getClassName());
			if (AudioCacheService.class == service) {
				// Robolectric lists the bind intent (no action) among the starts; the system only binds.
				if (null != intent.getAction()) {
					cache.get().onStartCommand(intent, 0, 0);
				}
			} else if (IntentService.class.isAssignableFrom(service)) {
				Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
			} else {
				Robolectric.buildService(service.asSubclass(android.app.Service.class), intent).create().startCommand(0, 0).destroy();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
