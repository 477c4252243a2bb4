// Stand-in for Qt's QtActivity: the real one loads the Qt libraries and the QML game.
// Here it is a plain Activity, so that MainActivity runs under Robolectric.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
