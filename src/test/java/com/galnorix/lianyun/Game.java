package com.galnorix.lianyun;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the game received through UnityPlayer.UnitySendMessage, read from the Unity stand-in's log. */
public final class Game
{
    public static List<String> sent(String method)
    {
        return logged("UnityPlayer", "UnitySendMessage CustomManager." + method + ": ");
    }

    /** The messages logged under tag that start with prefix, without it. */
    public static List<String> logged(String tag, String prefix)
    {
        List<String> texts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            if (item.msg.startsWith(prefix))
            {
                texts.add(item.msg.substring(prefix.length()));
            }
        }
        return texts;
    }

    /** Runs the main looper until the game gets its first message for method (10 s at most) and returns it. */
    public static String await(String method) throws InterruptedException
    {
        for (long end = System.currentTimeMillis() + 10000; sent(method).isEmpty() && System.currentTimeMillis() < end; )
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<String> texts = sent(method);
        return texts.isEmpty() ? null : texts.get(0);
    }
}
