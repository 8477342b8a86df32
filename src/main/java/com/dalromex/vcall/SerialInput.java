/*
 * Activity with no members, relying entirely on default Activity behaviour.
 */
package com.dalromex.vcall;

import android.app.Activity;

public class SerialInput extends Activity {

}
