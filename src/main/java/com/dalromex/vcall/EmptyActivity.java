/*
 * Activity with no overrides, so it shows no layout of its own.
 */
package com.dalromex.vcall;

import android.app.Activity;

public class EmptyActivity extends Activity {

}
