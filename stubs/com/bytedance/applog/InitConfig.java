package com.bytedance.applog;

/**
 * Part of the replacement for the ByteDance AppLog analytics SDK (not served by any registry here):
 * the app id, channel and logger that AppLog.init takes; the other settings have no effect here.
 */
public class InitConfig
{
    final String appId;
    final String channel;
    ILogger logger;

    public InitConfig(String appId, String channel)
    {
        this.appId = appId;
        this.channel = channel;
    }

    public void setLogger(ILogger logger)
    {
        this.logger = logger;
    }

    public void setUriConfig(int uriConfig)
    {
    }

    public void setEnablePlay(boolean enablePlay)
    {
    }

    public void setAbEnable(boolean abEnable)
    {
    }

    public void setAutoStart(boolean autoStart)
    {
    }
}
