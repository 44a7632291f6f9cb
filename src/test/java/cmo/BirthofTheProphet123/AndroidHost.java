/*
 * Base for Robolectric tests of the cache and download services. Subclasses record local
 * broadcasts and start or bind services. They then run the IntentServices the app queued and step
 * the main looper, so that posted work and broadcasts arrive before the assertions.
 */
package cmo.BirthofTheProphet123;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests: runs the services the app starts, delivers broadcasts.
 * Each test starts with a new app, so the receivers of earlier tests' components are dropped.
 */
public abstract class AndroidHost {

	@Before
	public void dropEarlierReceivers() throws Exception {
		// LocalBroadcastManager keeps its instance in this static field; clearing it makes the
		// next getInstance build a new manager with no receivers.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Binds to the running cache service, as a client in the same process does. */
	@SuppressWarnings("unchecked")
	static AudioCacheController bind(ServiceController<AudioCacheService> service) {
		// onBind must return a ServiceBinder holding an AudioCacheController, or the cast fails.
		return ((ServiceBinder<AudioCacheController>) service.get().onBind(new Intent())).getService();
	}

	/** Delivers what was posted to the main thread. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for work on other threads, delivering what they post to the main thread. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 seconds, running the main looper after each
		// sleep. The assert then fails if the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The next service the app started of the given class; those of other classes are passed over. */
	static Intent nextStarted(Class<?> cls) {
		// Each call takes the intent off Robolectric's queue of started services. Skipped intents
		// of other classes are therefore gone for later calls, and the first match left in the
		// queue is returned.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(cls.getName()))
				return intent;
		}
		throw new AssertionError(cls.getSimpleName() + " was not started");
	}

	/** Creates the IntentService the app started last and hands it the intent, as Android does. */
	static <T extends IntentService> T runStarted(Class<T> cls) throws Exception {
		Intent intent = nextStarted(cls);
		// Building and creating the service does not handle the intent, so onHandleIntent is
		// called directly next.
		T service = Robolectric.buildService(cls, intent).create().get();
		handle(service, intent);
		return service;
	}

	static void handle(IntentService service, Intent intent) throws Exception {
		// getDeclaredMethod looks only at the concrete class, which must declare onHandleIntent
		// itself.
		Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		idle();
	}

	/** Records the local broadcasts of the given actions. */
	static List<Intent> record(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// The filter must hold every category a sent intent carries; with DEFAULT listed, intents
		// sent with that category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		List<Intent> received = new ArrayList<>();
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// LocalBroadcastManager delivers on the main thread, so this list grows only when
				// the looper runs.
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/** The last broadcast of the action; fails when there is none. */
	static Intent last(List<Intent> received, String action) {
		Intent found = null;
		for (Intent intent : received) {
			if (action.equals(intent.getAction()))
				found = intent;
		}
		assertNotNull("no broadcast " + action, found);
		return found;
	}
}
