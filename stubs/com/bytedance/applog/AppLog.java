package com.bytedance.applog;

import android.content.Context;

import org.json.JSONObject;

/**
 * Replacement for the ByteDance AppLog analytics SDK (not served by any registry here): each event is
 * recorded as one line (name, params, user unique id, app id and channel) handed to the logger of the
 * config given to init; nothing is sent anywhere, and before init events are dropped.
 */
public class AppLog
{
    private static InitConfig config;
    private static String userUniqueId;

    public static void init(Context context, InitConfig initConfig)
    {
        config = initConfig;
    }

    public static void setUserUniqueID(String id)
    {
        userUniqueId = id;
    }

    public static void onPause(Context context)
    {
        onEventV3("pause", null);
    }

    public static void onResume(Context context)
    {
        onEventV3("resume", null);
    }

    public static void onEventV3(String event, JSONObject params)
    {
        if (config != null && config.logger != null)
        {
            config.logger.log("event " + event + " " + params + " user=" + userUniqueId
                    + " app=" + config.appId + " channel=" + config.channel, null);
        }
    }
}
