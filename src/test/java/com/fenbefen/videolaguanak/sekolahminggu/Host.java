/*
 * Shadows ContextImpl so that services behave within one test much as on a device. startService
 * finds or creates the single instance of the intent's class and posts onStartCommand to the main
 * looper, or holds it while start sets a screen up. bindService posts a connection carrying the
 * service's own binder, and unbindService only records the connection. The static state is dropped
 * lazily when services() sees a new Application. pump drives the main looper and the worker
 * loopers to idle, and ManagedDialogs sends dialog calls to Activity's own code.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The device's part that Robolectric leaves out, for the start command and the tests (registered in
 * robolectric.properties): one instance per service class, each startService intent delivered to its
 * onStartCommand, each bindService answered with the service's own binder, AsyncTasks run on the
 * calling thread, and a media-info provider standing in for the device's decoder.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class Host extends ShadowContextImpl
{
	/** What the decoder stand-in reports for every source: its length in ms. */
	static final int TRACK_DURATION = 5000;
	/**
	 * Keyed by class: every start and bind of that class in a test reaches this one instance.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * The last startId given to onStartCommand; it counts across all services and restarts at 1
	 * after resetHost.
	 */
	private static int startId;
	/** Robolectric calls no @Resetter of a shadow named in robolectric.properties: a new Application means a new test. */
	private static Object application;
	/** While start sets a screen up, the intents it starts wait: a device delivers them after the screen's start. */
	private static List<Runnable> held;
	/** The connections given to unbindService, in order. */
	static final List<ServiceConnection> unbound = new ArrayList<>();

	/** Sets up the parts that Robolectric resets before each test. */
	static void install()
	{
		// An executor that calls run directly, so a task finishes inside the call that executes
		// it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every source reports TRACK_DURATION with no preparation delay; tests that need a delay
		// install their own provider afterwards.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
	}

	/** Starts a screen as the launcher does and lets it settle. */
	static <T extends Activity> ActivityController<T> start(final Class<T> screen)
	{
		// Tests may start a screen without having called install first.
		install();
		// A non-null held list makes startService queue deliveries instead of posting them.
		held = new ArrayList<>();
		final ActivityController<T> controller;
		try
		{
			// setup takes the screen through create, start, postCreate, resume and visible.
			controller = Robolectric.buildActivity(screen).setup();
		}
		finally
		{
			// Runs even if setup throws: queued deliveries are posted in start order and held is
			// cleared, so later startService calls post directly.
			held.forEach(new Handler(Looper.getMainLooper())::post);
			held = null;
		}
		// Now delivers the held starts and the connections that setup requested.
		pump();
		return controller;
	}

	/** The running instance of a service class, or null. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(final Class<T> type)
	{
		// The map is keyed by the service's own class, so the cast matches the type asked for.
		return (T) services().get(type);
	}

	/** Runs the main looper and every service worker until all are idle. */
	static void pump()
	{
		// At most 100 rounds. Each round idles the main looper, then every other looper that has
		// work; a round that finds no worker busy and the main looper idle returns. After 100
		// rounds it returns without failing even if work remains.
		for (int round = 0; round < 100; round++)
		{
			ShadowLooper.idleMainLooper();
			boolean busy = false;
			for (final Looper looper : ShadowLooper.getAllLoopers())
			{
				if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle())
				{
					shadowOf(looper).idle();
					busy = true;
				}
			}
			// The main looper is checked again because worker tasks may have posted to it.
			if (!busy && shadowOf(Looper.getMainLooper()).isIdle())
				return;
		}
	}

	/** Lets time pass on the main looper, as a playing track's clock does. */
	static void advance(final long ms)
	{
		// Moves the clock forward and runs main-looper tasks due by then; for example,
		// advance(1000) fires a one-second update once, and pump then finishes whatever it
		// started.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		pump();
	}

	private static Map<Class<?>, Service> services()
	{
		// Identity check: a different Application object means a new test, so the previous test's
		// services, connections and ids are dropped.
		if (application != RuntimeEnvironment.getApplication())
		{
			resetHost();
			application = RuntimeEnvironment.getApplication();
		}
		return services;
	}

	private static Service instance(final Intent intent)
	{
		try
		{
			// Needs an explicit intent: the class comes from its component's name.
			final Class<?> type = Class.forName(intent.getComponent().getClassName());
			Service service = services().get(type);
			if (service == null)
			{
				// create() calls onCreate once, on first use; the put goes straight to the map
				// because services() has already reset it.
				service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
				services.put(type, service);
			}
			return service;
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	@Implementation
	@Override
	protected ComponentName startService(final Intent intent)
	{
		// super still records the intent in Robolectric's own list of started services.
		super.startService(intent);
		final Service service = instance(intent);
		final int id = ++startId;
		// Captures this intent and id, for a delivery that happens only when the main looper runs.
		final Runnable delivery = () -> service.onStartCommand(intent, 0, id);
		if (held != null)
			held.add(delivery);
		else
			new Handler(Looper.getMainLooper()).post(delivery);
		// Returns the component, as a device does when the service is found.
		return intent.getComponent();
	}

	@Implementation
	@Override
	protected boolean bindService(final Intent intent, final ServiceConnection connection, final int flags)
	{
		// Created inside the delivery: creating runs the main looper, which would connect the screen mid-start.
		new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), instance(intent).onBind(intent)));
		// The binding always reports success.
		return true;
	}

	@Implementation
	@Override
	protected void unbindService(final ServiceConnection connection)
	{
		// Records the connection only; the service is neither unbound nor destroyed, so tests call
		// onDestroy themselves.
		unbound.add(connection);
	}

	/** Forgets the services of the test before. */
	public static void resetHost()
	{
		// Called by services() on a new application and directly by tests between screens.
		services.clear();
		unbound.clear();
		startId = 0;
	}

	/**
	 * The framework's own managed dialogs, as on a device: Robolectric's activity shadow prepares a
	 * dialog only when it creates it, and its removeDialog neither dismisses it nor keeps a rotation
	 * from bringing it back. getDialogById reads the activity's own dialogs.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends org.robolectric.shadows.ShadowActivity
	{
		/**
		 * Methods marked Direct reach Activity's own implementation, bypassing this shadow, so the
		 * overrides below do not recurse.
		 */
		@org.robolectric.util.reflector.ForType(Activity.class)
		interface Real
		{
			@org.robolectric.util.reflector.Direct
			boolean showDialog(int id, android.os.Bundle args);

			@org.robolectric.util.reflector.Direct
			void dismissDialog(int id);

			@org.robolectric.util.reflector.Direct
			void removeDialog(int id);
		}

		private Real real()
		{
			return org.robolectric.util.reflector.Reflector.reflector(Real.class, realActivity);
		}

		@Implementation
		@Override
		protected boolean showDialog(final int id, final android.os.Bundle args)
		{
			return real().showDialog(id, args);
		}

		@Implementation
		@Override
		protected void showDialog(final int id)
		{
			// The one-argument form goes through the Bundle form with null arguments.
			real().showDialog(id, null);
		}

		@Implementation
		@Override
		protected void dismissDialog(final int id)
		{
			real().dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(final int id)
		{
			real().removeDialog(id);
		}

		@Override
		public android.app.Dialog getDialogById(final int id)
		{
			// Reads the activity's private fields by reflection; null when no managed dialog has
			// been made, or none with this id.
			final android.util.SparseArray<?> dialogs = org.robolectric.util.ReflectionHelpers.getField(realActivity, "mManagedDialogs");
			final Object dialog = (dialogs == null) ? null : dialogs.get(id);
			return (dialog == null) ? null : org.robolectric.util.ReflectionHelpers.getField(dialog, "mDialog");
		}
	}
}
