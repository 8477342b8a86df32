package com.dalromex.vcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalromex.vcall.contacts.ContactsRepositoryImpl;
import com.dalromex.vcall.features.FeaturesManager;
import com.dalromex.vcall.service.pjsip.PJSIPManager;
import com.dalromex.vcall.settings.SettingsManagerImpl;
import com.dalromex.vcall.sip.SipManager;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import phonebook.StandInContactsProvider;
import webservice.StandInWebService;

/**
 * Host glue: starts the app as a launcher does (the MAIN/LAUNCHER activity of the manifest), with the web-service
 * stand-in running, follows the activities it starts, and tells the screen it lands on.
 */
public final class Launcher {

	private Launcher() {
	}

	public static StandInWebService webService() {
		try {
			return StandInWebService.start();
		} catch (Exception e) {
			throw new IllegalStateException("web-service stand-in could not start", e);
		}
	}

	private static Application sPhoneBookOf;

	/** Registers the phone's contacts provider (its stand-in) in the application, once, as the phone has it. */
	public static void phoneBook() {
		if (sPhoneBookOf != RuntimeEnvironment.getApplication()) {
			Robolectric.buildContentProvider(StandInContactsProvider.class).create(ContactsContract.AUTHORITY);
			sPhoneBookOf = RuntimeEnvironment.getApplication();
		}
	}

	/** Starts the launcher activity and returns the activity the app lands on. */
	public static Activity launch() {
		webService();
		phoneBook();
		// as in a new process, the settings are read from their store, not from an earlier test's cache
		SettingsManagerImpl.release();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		return follow(start(main));
	}

	/** The classes whose statics live as long as the app's process. */
	private static final Class<?>[] PROCESS = { VippieApplication.class, SipManager.class, PJSIPManager.class,
			ContactsRepositoryImpl.class, FeaturesManager.class, VippieDatabase.class, PJSIPWrapper.class,
			SettingsManagerImpl.class };

	/**
	 * The process's threads end with it, at the end of its test ({@link NewProcessApplication#onTerminate()}): the
	 * stack's start-up, and the executors (the SIP stack's events among them), so that none of them reaches the main
	 * looper of the next test before its application is created.
	 */
	static void endProcess() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("SipServiceInit".equals(thread.getName())) {
				try {
					thread.join(5000);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		for (Class<?> type : PROCESS) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && ExecutorService.class.isAssignableFrom(field.getType())) {
					try {
						field.setAccessible(true);
						ExecutorService executor = (ExecutorService) field.get(null);
						if (executor != null) {
							executor.shutdownNow();
							executor.awaitTermination(5, TimeUnit.SECONDS);
						}
					} catch (ReflectiveOperationException | InterruptedException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}

	/**
	 * An earlier test's application is gone, as a process is: the singletons that hold its context, its receivers
	 * and its database, and the SIP stack that runs inside the process, start again from their defaults. Each test's
	 * application ({@link NewProcessApplication}) calls it as it is created.
	 */
	static void newProcess() {
		endProcess();
		for (Class<?> type : PROCESS) {
			for (Field field : type.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) || field.getType().isArray()) {
					continue;
				}
				try {
					field.setAccessible(true);
					Object value = field.get(null);
					if (value == RuntimeEnvironment.getApplication()) {
						continue; // set by this process's Application.onCreate
					}
					if (value instanceof Map && Modifier.isFinal(field.getModifiers())) {
						((Map<?, ?>) value).clear();
					} else if (value instanceof Collection && Modifier.isFinal(field.getModifiers())) {
						((Collection<?>) value).clear();
					} else if (!Modifier.isFinal(field.getModifiers())) {
						Class<?> t = field.getType();
						Object none = t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : null;
						field.set(null, t == long.class ? (Object) 0L : none);
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		try {
			Field account = PJSIPManager.class.getDeclaredField("sAccountId");
			account.setAccessible(true);
			account.set(null, -1);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Builds and shows the activity an intent names, as the platform does. */
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts each activity that the given one starts, in turn, and returns the last that stays open. */
	public static Activity follow(Activity activity) {
		Activity current = activity;
		Intent next;
		while ((next = shadowOf(current).getNextStartedActivity()) != null && next.getComponent() != null) {
			Activity started = start(next);
			if (!started.isFinishing() || current.isFinishing()) {
				current = started;
			}
			startServices();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return current;
	}

	/** The services running in the application {@link #sServicesOf}, each created once, as the platform does. */
	private static final Map<ComponentName, ServiceController<? extends Service>> sServices = new HashMap<>();
	private static Application sServicesOf;
	private static int sStartId;
	/** The binds served and not yet taken off Robolectric's list of started services, which lists each bind too. */
	private static final List<Intent.FilterComparison> sBinds = new ArrayList<>();

	/**
	 * Does what the platform does for the services the app starts: creates each (an implicit intent is resolved
	 * through the manifest) unless it runs already and runs its start command. An intent that no service of the
	 * manifest takes starts nothing. A bind starts nothing: {@link Binds} serves it.
	 */
	public static void startServices() {
		Intent intent;
		while ((intent = shadowOf(running()).getNextStartedService()) != null) {
			ServiceController<? extends Service> running = sBinds.remove(new Intent.FilterComparison(intent)) ? null : service(intent);
			if (running != null) {
				running.startCommand(0, ++sStartId);
			}
		}
	}

	/** The application, whose services run in {@link #sServices}: none yet when it is a new one. */
	private static Application running() {
		Application app = RuntimeEnvironment.getApplication();
		if (sServicesOf != app) {
			sServices.clear();
			sBinds.clear();
			sServicesOf = app;
			sStartId = 0;
			// the platform tells a connection of a disconnect only when the service dies, not when the app unbinds
			shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		}
		return app;
	}

	/** The service of the manifest that takes the intent, created unless it runs already; null when none does. */
	private static ServiceController<? extends Service> service(Intent intent) {
		ResolveInfo info = running().getPackageManager().resolveService(intent, 0);
		if (info == null) {
			return null;
		}
		ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		if (!sServices.containsKey(name)) {
			try {
				// the controller names the service in the intent it gets, not in the app's
				sServices.put(name, Robolectric.buildService(
						Class.forName(name.getClassName()).asSubclass(Service.class), new Intent(intent)).create());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return sServices.get(name);
	}

	/**
	 * Serves a bind when the app makes it, as the platform does: the service of the manifest that takes the intent
	 * (the app's own, or the store app's billing service) is created unless it runs, and the connection gets its
	 * binder. Robolectric alone connects a bind only to a binder set beforehand. robolectric.properties turns it on.
	 */
	@Implements(Instrumentation.class)
	public static class Binds extends ShadowInstrumentation {

		@Override
		protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
			ServiceController<? extends Service> running = service(intent);
			if (running == null) {
				return super.getServiceConnectionDataWrapper(intent);
			}
			sBinds.add(new Intent.FilterComparison(new Intent(intent)));
			return new ServiceConnectionDataWrapper(new ComponentName(running.get(), running.get().getClass()), running.get().onBind(intent));
		}
	}

	/** The activity's name and the texts its views show. */
	public static String describe(Activity activity) {
		StringBuilder sb = new StringBuilder("Screen: ").append(activity.getClass().getName()).append('\n');
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() == 0 && view instanceof EditText ? text.getHint() : text.getText();
			if (shown != null && shown.length() > 0) {
				sb.append("  ").append(view instanceof EditText ? "[" + shown + "]" : shown).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
