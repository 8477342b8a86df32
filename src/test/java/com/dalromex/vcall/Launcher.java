package com.dalromex.vcall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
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

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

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

	/** Starts the launcher activity and returns the activity the app lands on. */
	public static Activity launch() {
		webService();
		// as in a new process, the settings are read from their store, not from an earlier test's cache
		SettingsManagerImpl.release();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		return follow(start(main));
	}

	/**
	 * An earlier test's application is gone, as a process is: the singletons that hold its context, its receivers
	 * and its database, and the SIP stack that runs inside the process, start again from their defaults. Each test's
	 * application ({@link NewProcessApplication}) calls it as it is created.
	 */
	static void newProcess() {
		// the stack's start-up on the earlier process's worker thread ends first
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("SipServiceInit".equals(thread.getName())) {
				try {
					thread.join(5000);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		for (Class<?> type : new Class<?>[] { VippieApplication.class, SipManager.class, PJSIPManager.class,
				ContactsRepositoryImpl.class, FeaturesManager.class, VippieDatabase.class, PJSIPWrapper.class,
				SettingsManagerImpl.class }) {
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
					if (value instanceof ExecutorService) {
						((ExecutorService) value).shutdownNow();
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

	/**
	 * Does what the platform does for the services the app starts: creates each (an implicit intent is resolved
	 * through the manifest) unless it runs already, runs its start command and lets later binds reach it. An intent
	 * that no service of the manifest takes starts nothing. Robolectric lists each bind as a start too.
	 */
	public static void startServices() {
		Application app = RuntimeEnvironment.getApplication();
		if (sServicesOf != app) {
			sServices.clear();
			sServicesOf = app;
			sStartId = 0;
			// the platform tells a connection of a disconnect only when the service dies, not when the app unbinds
			shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info == null) {
				continue;
			}
			ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			ServiceController<? extends Service> running = sServices.get(name);
			if (running != null) {
				running.startCommand(0, ++sStartId);
				continue;
			}
			try {
				// the controller names the service in the intent it gets; the app binds with the intent as it wrote it
				Intent started = new Intent(intent);
				ServiceController<? extends Service> created = Robolectric.buildService(
						Class.forName(name.getClassName()).asSubclass(Service.class), intent).create().startCommand(0, ++sStartId);
				sServices.put(name, created);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(started, name, created.get().onBind(intent));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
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
