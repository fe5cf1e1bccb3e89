package com.bytedance.applog;

/**
 * Part of the replacement for the ByteDance AppLog analytics SDK (not served by any registry here):
 * where AppLog hands what it records.
 */
public interface ILogger
{
    void log(String msg, Throwable t);
}
