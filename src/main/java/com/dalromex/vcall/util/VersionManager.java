package com.dalromex.vcall.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dalromex.vcall.VippieApplication;
import com.jalvatra.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Versions of the app and of the device it runs on.
 */
public final class VersionManager {

	/**
	 * No fixed callback address: VPSCallback derives it from the SIP server.
	 */
	public static final String CALLBACK_URL = null;

	/**
	 * Processor figures read from /proc/cpuinfo.
	 */
	public static class CpuInfo {
		/** BogoMIPS of the first processor, 0 when unknown. */
		public float mips;
	}

	private static CpuInfo sCpuInfo;

	private VersionManager() {
	}

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Messages need the contacts API of Android 2.0 (API level 5) to find their senders.
	 */
	public static boolean isMessagesSupported() {
		return getApiLevel() >= Build.VERSION_CODES.ECLAIR;
	}

	/**
	 * The versionName of the installed package, or "" when it cannot be read.
	 */
	public static String getAppVersion() {
		Context context = VippieApplication.getContext();
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return version != null ? version : "";
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("VersionManager: package not found", e);
			return "";
		}
	}

	public static String getPlatformVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static boolean isSamsung() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static synchronized CpuInfo getCpuInfo() {
		if (sCpuInfo == null) {
			sCpuInfo = readCpuInfo();
		}
		return sCpuInfo;
	}

	private static CpuInfo readCpuInfo() {
		CpuInfo info = new CpuInfo();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("bogomips")) {
					info.mips = Float.parseFloat(line.substring(colon + 1).trim());
					break;
				}
			}
		} catch (IOException e) {
			Log.w("VersionManager: cpuinfo not readable: " + e);
		} catch (NumberFormatException e) {
			Log.w("VersionManager: bad BogoMIPS value: " + e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return info;
	}
}
