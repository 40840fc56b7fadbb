/*
 * Stand-in for Qt's own launcher activity, which loads and starts the app's native side. Qt's
 * runtime is the host and can't be had here, so this is an empty activity that the manifest can
 * launch.
 */
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {}
