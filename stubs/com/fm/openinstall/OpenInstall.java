package com.fm.openinstall;

import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the OpenInstall install attribution service (not served by any registry here):
 * it only logs (tag "OpenInstall") what it was given.
 */
public class OpenInstall
{
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.i("OpenInstall", "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions)
                + " " + Arrays.toString(grantResults));
    }
}
