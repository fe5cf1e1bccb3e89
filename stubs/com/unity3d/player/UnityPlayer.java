package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view (the engine is not rebuilt here): an empty FrameLayout
 * whose every call writes one log line (tag "UnityPlayer") naming it, so that what the game receives can be read.
 */
public class UnityPlayer extends FrameLayout
{
    private static final String TAG = "UnityPlayer";

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents)
    {
        super(context);
        setFocusable(true);
        Log.i(TAG, "created, lifecycle listener " + lifecycleEvents);
    }

    public static void UnitySendMessage(String gameObject, String method, String text)
    {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + ": " + text);
    }

    public void newIntent(Intent intent)
    {
        Log.i(TAG, "newIntent " + intent);
    }

    public void destroy()
    {
        Log.i(TAG, "destroy");
    }

    public void pause()
    {
        Log.i(TAG, "pause");
    }

    public void resume()
    {
        Log.i(TAG, "resume");
    }

    public void lowMemory()
    {
        Log.i(TAG, "lowMemory");
    }

    public void configurationChanged(Configuration newConfig)
    {
        Log.i(TAG, "configurationChanged " + newConfig);
    }

    public void windowFocusChanged(boolean hasFocus)
    {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    public boolean injectEvent(InputEvent event)
    {
        Log.i(TAG, "injectEvent " + event);
        return true;
    }
}
