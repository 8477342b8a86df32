/*
 * Chooses the splash screen layout by checking the current date against a fixed table of date and
 * layout pairs. The default layout is used when no entry matches or when the lookup throws.
 */
package com.dalromex.vcall.features.event;

import com.dalromex.vcall.R;
import com.dalromex.vcall.util.DateAndTimeFormater;
import com.jalvatra.util.Log;

import java.util.Calendar;
import java.util.Date;

public class SplashEventManager {
	private static int defaultLay =  R.layout.splash;
	
	private static SplashEvent[] splashEvents ={
		new SplashEvent( new Date(2013-1900,1,14), R.layout.splash_02_14 ),
	};

	/**
	 * Returns the layout of the first event, in table order, for which
	 * DateAndTimeFormater.compareDatesByDate returns true for the given date; otherwise it returns
	 * defaultLay.
	 */
	public static int getSplashLayoutForDate(Date date){
		for (SplashEvent splashEvent : splashEvents) {
			
			Log.d("SplashEventManager date date" + splashEvent.date.toString() + date.toString());
			if ( DateAndTimeFormater.compareDatesByDate(date, splashEvent.date )){
				return splashEvent.splashLay;
			}
		}
		
		return defaultLay;
	}

	public static int getSplashLayout() {
		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		
		return getSplashLayoutForDate(date);
	}

	/**
	 * Any Throwable, errors included, is caught and logged, so the caller always gets a layout id,
	 * with defaultLay as the fallback.
	 */
	public static int getSplashLayoutSafe() {	
		int splash = defaultLay;
		
		try {
			splash = getSplashLayout();
		} catch (Throwable e) {
			Log.e("SplashEventManager sth went wrong getting splash layout ");
		}
		
		return splash;
	}

	private static class SplashEvent {
		Date date;
		int splashLay;

		public SplashEvent(Date date,int splashLayout) {
			this.date = date;
			this.splashLay = splashLayout;
		}

	}
}
