package com.dalromex.vcall;

/**
 * The app's application in each test (robolectric.properties): as the platform starts an app in a new process, what
 * an earlier test's application left in the JVM is let go before the app is created.
 */
public class NewProcessApplication extends VippieApplication {

	@Override
	public void onCreate() {
		Launcher.newProcess();
		super.onCreate();
	}

	/** Robolectric ends the application with its test. */
	@Override
	public void onTerminate() {
		Launcher.endProcess();
		super.onTerminate();
	}
}
