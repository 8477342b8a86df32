/*
 * Launch entry point that routes the user. It initializes the application, logs device ids,
 * ensures storage directories exist and updates launch statistics in settings. It then opens
 * either the registration screen or the dialer tabs, depending on isRegistered(). When the user is
 * registered, data from the launching intent is copied onto the dialer intent before it starts,
 * and Main finishes.
 */
package com.dalromex.vcall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalromex.vcall.registration.DeviceId;
import com.dalromex.vcall.registration.number.RegistrationActivity;
import com.dalromex.vcall.settings.SettingsEditor;
import com.dalromex.vcall.util.NativeActionInterceptHelper;
import com.dalromex.vcall.util.ShareActionHelper;
import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Main extends Activity {
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		VippieApplication.init();
                Log.d("New device Id sip instance like: " + DeviceId.getDeviceIdSipInstanceLikeFormat());
                Log.d("New device Id for reg: " + DeviceId.generateVippieRegistrationLikeUdidNew(this));
		createVippieDirectories();
		
		Settings s = VippieApplication.getSettings();
		
		SettingsEditor editor = VippieApplication.getSettings().getEditor();

        // check whether the feedback request was already shown
		boolean viwed_feedback_request = editor.get("feedback_request_shown").getValueBoolean();
		// Launch statistics are kept only until the feedback request has been shown.
		if(!viwed_feedback_request) {
            // A stored first launch date of 0 means none was recorded yet, so the current time in
            // milliseconds is saved once and later launches keep it.
            if(Long.parseLong(editor.get("key_first_launch_date").getValue())==0) {
                long _time = System.currentTimeMillis();
                editor.get("key_first_launch_date").setValue(_time+"");
                editor.commit();
            }
            if(!editor.get("settings_key_first_run").getValueBoolean()) {
                // The pre-increment makes the saved and logged values match: a stored 3 becomes 4
                // and the log shows 4. The first run itself is not counted.
                int lCounter = editor.get("launch_counter").getValueInt();
                editor.get("launch_counter").setValue(++lCounter);
                editor.commit();
                
                Log.d("App launch counter value: " + lCounter);
            }
		}
		
		
		// Unregistered users get the contacts name file reset and the registration screen. This
		// branch does not call finish(), so Main stays behind it.
		if(!s.isRegistered())
                {
                    /*
                     * For first run: 
                     * 1. clean contacts file with names
                     * 2. show RegistrationActivity (First time app launch) 
                     */
                    Main.cleanContactsFile(this);
                    
                    Intent i = new Intent(this, RegistrationActivity.class);
                    startActivity(i);
		} else {
                    if(!s.wasIntroShowed()) {
                    }

                    //show dialler tabs activity
                    Intent dialerTabsIntent = new Intent(this, DialerTabsActivity.class);
                    Intent intent = getIntent();
                    NativeActionInterceptHelper.extractDataFromStartIntent(intent, dialerTabsIntent);
										ShareActionHelper.extractDataFromStartIntent(intent, dialerTabsIntent);

                    if (ShareActionHelper.isActionShareForIntent(intent)) {
                    	Log.d("Received share action in Main Activity");
                        dialerTabsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    startActivity(dialerTabsIntent);
                    // Finishing removes Main, so Back from the dialer tabs does not return here.
                    this.finish();
		}
	}
	protected void createVippieDirectories() {
		/* create vippie directories for attachments and avatars if they don't exist */

		createDirIfNotExists("/sdcard/Vippie/attachments/");
		createDirIfNotExists("/sdcard/Vippie/attachments/");
		createDirIfNotExists("/sdcard/Vippie/avatars/");
		createDirIfNotExists("/sdcard/Vippie/avatars/temp/");
	}
	/**
	 * Returns true when the directory already exists or mkdirs creates it along with any missing
	 * parents. Returns false only when creation fails, which is also logged.
	 */
	public static boolean createDirIfNotExists(String path) {
		boolean ret = true;

		File file = new File(path);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				Log.e("Problem creating direcotry" + path);
				ret = false;
			}
		}
		return ret;
	}
	/*
	 * Clean up of the file storing contacts names. Called on first run (in Main).
	 */
	public static Boolean cleanContactsFile(Context ctx) {
		// Opening with MODE_PRIVATE overwrites the existing private file, so afterwards it holds
		// only the bytes of this fixed text.
		String toClean = "error";
		try {
			FileOutputStream fos = ctx.openFileOutput("vconlist",
					Context.MODE_PRIVATE);
			if (fos != null) {
				fos.write(toClean.getBytes());
				fos.close();
			}

		} catch (FileNotFoundException e) {
			// Every caught failure, runtime exceptions included, is printed and reported as false
			// instead of reaching onCreate.
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (RuntimeException runtime) {
			runtime.printStackTrace();
			return false;
		}

		return true;
	}

}
