/*
 * Gives callers two message loops. setHandleBack starts a new worker thread and binds one Handler
 * to its looper and one to the main looper, each handing messages to its own IHandleBack. toUi and
 * runOnUi go through the main-thread handler and runOnThread through the worker's, so
 * setHandleBack must run before any of them or they meet null handlers.
 */
package com.galnorix.lianyun;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/** A worker thread and the main thread, each handing its messages to its callback. */
public class JMHandler
{
    public interface IHandleBack
    {
        void handle(Message msg);
    }

    private Handler threadHandler;
    private Handler uiHandler;

    public void setHandleBack(IHandleBack onThread, IHandleBack onUi)
    {
        HandlerThread thread = new HandlerThread("JMHandler");
        thread.start();
        threadHandler = handler(thread.getLooper(), onThread);
        uiHandler = handler(Looper.getMainLooper(), onUi);
    }

    private static Handler handler(Looper looper, final IHandleBack back)
    {
        return new Handler(looper, new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                back.handle(msg);
                // Returning true marks the message as consumed, so Handler.handleMessage is not
                // called after the callback. Runnables posted with runOnUi or runOnThread run
                // themselves and never reach this callback.
                return true;
            }
        });
    }

    public void toUi(Message msg, long delayMillis)
    {
        uiHandler.sendMessageDelayed(msg, delayMillis);
    }

    public void runOnUi(Runnable task)
    {
        uiHandler.post(task);
    }

    public void runOnThread(Runnable task)
    {
        threadHandler.post(task);
    }
}
