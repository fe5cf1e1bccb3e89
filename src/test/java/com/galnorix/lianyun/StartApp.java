/*
 * Starts the app as a launcher would. The package manager's launch intent names the activity
 * class, and Robolectric builds that class with the intent and runs it through create, start and
 * resume, then a pause and a resume. Nothing is asserted, so the test fails only on an exception;
 * log lines go to stdout.
 */
package com.galnorix.lianyun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The start: Robolectric launches the manifest's launcher activity through its launch intent, as Android does. */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void launch() throws Exception
    {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().pause().resume();
    }
}
