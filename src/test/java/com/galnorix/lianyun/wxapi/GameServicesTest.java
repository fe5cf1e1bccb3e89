package com.galnorix.lianyun.wxapi;

import static com.galnorix.lianyun.Game.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The network shield, analytics, and signal and battery. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest
{
    private ActivityController<WXEntryActivity> controller;
    private WXEntryActivity activity;

    @Before
    public void launch()
    {
        controller = Robolectric.buildActivity(WXEntryActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void shieldPortCarriesTrafficOnlyOnceAKeyIsSet() throws Exception
    {
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            new Thread(() -> {
                try (Socket peer = echo.accept())
                {
                    peer.getOutputStream().write(peer.getInputStream().read());
                } catch (Exception ignored)
                {
                }
            }).start();
            WXEntryActivity.SetCardNumber1("");
            assertEquals(-1, activity.GetQsuSecurityPort("127.0.0.1", echo.getLocalPort()));

            activity.SetCardNumber("key");
            int port = Integer.parseInt(activity.GetQsuSecurityBackPort("127.0.0.1", echo.getLocalPort()));
            try (Socket game = new Socket(InetAddress.getLoopbackAddress(), port))
            {
                game.getOutputStream().write(42);
                assertEquals(42, game.getInputStream().read());
            }
        }
    }

    @Test
    public void analyticsEventsCarryTheUserOnceInitialised() throws Exception
    {
        activity.RangersUserLogin("before");
        activity.RangersEventUpload("dropped", "k", "v");

        activity.RangersSDKInit("id", "app");
        activity.RangersUserLogin("u1");
        activity.RangersRegister();
        activity.RangersRecharge("o1", "wx", "gem", 6, "p1", true, 2);
        activity.RangersEventUpload("level", "n", "3");
        controller.pause();
        activity.RangersUserExit();
        activity.RangersEventUpload("after", "k", "v");

        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppLog_Unity"))
        {
            if (item.msg.startsWith("event "))
            {
                events.add(item.msg);
            }
        }
        String app = " app=APP_ID_PLACEHOLDER channel=ShenMo";
        assertEquals(Arrays.asList(
                "event register {\"method\":\"ShenMo\",\"is_success\":true} user=u1" + app,
                "event purchase {\"order_id\":\"o1\",\"payment_name\":\"wx\",\"item_name\":\"gem\",\"currency_amount\":6,"
                        + "\"payment_id\":\"p1\",\"currency\":\"¥\",\"is_success\":true,\"amount\":2} user=u1" + app,
                "event level {\"n\":\"3\"} user=u1" + app,
                "event pause null user=u1" + app,
                "event after {\"k\":\"v\"} user=null" + app), events);
    }

    @Test
    public void signalLevelAndBatteryReachTheGameUntilPaused()
    {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 50));
        activity.StartSignOrBattery("");
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        List<CellSignalStrength> strong = Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-60).build());
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(strong).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(CellSignalStrength.SIGNAL_STRENGTH_GREAT + "^60"), sent("SignOrBatteryBack"));

        controller.pause();
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent("SignOrBatteryBack").size());
    }
}
