/*
 * Drives WXEntryActivity under Robolectric and checks its effects on shadows, the file system, a
 * local socket and log output. launch() builds and sets up a fresh activity before each test, and
 * each test then calls the activity's methods or moves it through the controller. What the game,
 * OpenInstall and the analytics layer received is read back from ShadowLog under the tags
 * UnityPlayer, OpenInstall and AppLog_Unity, through Game.sent and Game.logged, and compared in
 * order.
 */
package com.galnorix.lianyun.wxapi;

import static com.galnorix.lianyun.Game.logged;
import static com.galnorix.lianyun.Game.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The activity's jobs other than WeChat login, through the activity as Robolectric runs it. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest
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
    public void launchShowsTheFocusedUnityPlayerAndAsksForPermissions()
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // mUnityPlayer must be the first child of the content root and must hold focus after
        // setup.
        assertSame(activity.mUnityPlayer, content.getChildAt(0));
        assertTrue(activity.mUnityPlayer.hasFocus());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                "android.permission.READ_PRECISE_PHONE_STATE"}, request.requestedPermissions);

        // Granting RECORD_AUDIO alone makes a second activity request nothing, so whether the
        // request is made depends only on that permission being missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WXEntryActivity granted = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void permissionAnswerIsHandedToOpenInstall()
    {
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The OpenInstall log line lists the request code, the permissions and the grant results,
        // with PERMISSION_GRANTED printed as 0.
        assertEquals("onRequestPermissionsResult 1 [android.permission.RECORD_AUDIO] [0]",
                ShadowLog.getLogsForTag("OpenInstall").get(0).msg);
    }

    @Test
    public void lifecycleAndInputReachTheGame()
    {
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Drops the logs from setup, so the list below holds only this test's calls.
        ShadowLog.clear();
        controller.pause().resume().newIntent(new Intent()).configurationChange(landscape).windowFocusChanged(false);
        activity.onLowMemory();
        // The two trim calls add just one lowMemory entry between them, so only one of these two
        // levels is passed on to the player.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // This constructor builds an ACTION_MULTIPLE event carrying "ab". Together with the down
        // and up events it accounts for three of the five injectEvent entries; the touch and
        // generic motion calls account for the other two.
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "ab", 0, 0));
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        activity.onTouchEvent(touch);
        activity.onGenericMotionEvent(touch);
        controller.destroy();

        List<String> calls = new ArrayList<>();
        for (String call : logged("UnityPlayer", ""))
        {
            // Only the first word, the method name, is kept, so arguments in the log lines don't
            // affect the comparison.
            calls.add(call.split(" ")[0]);
        }
        assertEquals(Arrays.asList("pause", "resume", "newIntent", "configurationChanged", "windowFocusChanged",
                "lowMemory", "lowMemory", "injectEvent", "injectEvent", "injectEvent", "injectEvent", "injectEvent",
                "destroy"), calls);
    }

    @Test
    public void unloadMovesTheTaskBackAndQuitKillsTheProcess()
    {
        activity.onUnityPlayerUnloaded();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        activity.onUnityPlayerQuitted();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void copiedTextIsOnTheClipboardAndReadBack()
    {
        activity.getCopyText("empty");
        activity.copyText("hello");
        activity.getCopyText("t1");

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(Collections.singletonList("success"), sent("CopyTextCallback"));
        assertEquals(Arrays.asList("{tag=\"empty\"; text=\"\";}", "{tag=\"t1\"; text=\"hello\";}"), sent("GetCopyTextCallback"));
    }

    @Test
    public void emulatorIsAnSdkProductOrADeviceWithoutLightOrProximitySensor()
    {
        Context context = activity.getApplicationContext();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric starts with no sensors here, so both checks report an emulator. Adding a
        // light sensor flips only notHasLightSensorManager; isEmulator turns false only once the
        // proximity sensor is present too.
        assertTrue(activity.isEmulator());
        assertTrue(WXEntryActivity.notHasLightSensorManager(context));

        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        assertFalse(WXEntryActivity.notHasLightSensorManager(context));
        assertTrue(activity.isEmulator());

        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        assertFalse(activity.isEmulator());

        // With both sensors present, a product name like this one alone makes it an emulator
        // again.
        ShadowBuild.setProduct("sdk_gphone64_arm64");
        assertTrue(activity.isEmulator());
    }

    /**
     * Native graphics mode does real bitmap encoding, which the JPEG header check below depends
     * on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotIsAJpegInDcim() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage not mounted, getDCIM gives an empty string rather than a path.
        assertEquals("", WXEntryActivity.getDCIM());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.SavePng("x");
        String dcim = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";
        assertEquals(dcim, WXEntryActivity.getDCIM());
        byte[] jpeg = Files.readAllBytes(new File(dcim + "账号密码.jpg").toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        // FF D8 is the JPEG start-of-image marker, so SavePng writes JPEG data despite its name.
        assertEquals((byte) 0xD8, jpeg[1]);

        File lowerCase = new File(Environment.getExternalStorageDirectory(), "dcim");
        assertTrue(lowerCase.mkdir());
        // Once a lower-case dcim directory exists, it is returned with a trailing slash in place
        // of DCIM. mkdir succeeding here needs a case-sensitive file system.
        assertEquals(lowerCase.getPath() + "/", WXEntryActivity.getDCIM());
    }

    @Test
    public void runningAppIsReportedToTheGame()
    {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo("com.other.app", 7, null)));
        activity.CheckAppPackage("com.not.running");
        // A package that is not in the process list gets no reply at all rather than a negative
        // one; a running package gets "1".
        assertTrue(sent("CheckAppPackageBack").isEmpty());
        activity.CheckAppPackage("com.other.app");
        assertEquals(Collections.singletonList("1"), sent("CheckAppPackageBack"));
    }

    @Test
    public void systemTimeIsNowInMilliseconds()
    {
        long before = System.currentTimeMillis();
        long time = activity.getSystemTime();
        assertTrue(before <= time && time <= System.currentTimeMillis());
    }

    @Test
    public void shieldPortCarriesTrafficOnlyOnceAKeyIsSet() throws Exception
    {
        // Backlog 1 on an ephemeral loopback port. The thread below accepts one connection, reads
        // one byte and writes it back, so it serves exactly one round trip.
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
            // With an empty key the port request fails with -1, matching Qsu.CreateSisle's answer
            // when its key is null or empty.
            assertEquals(-1, activity.GetQsuSecurityPort("127.0.0.1", echo.getLocalPort()));

            activity.SetCardNumber("key");
            // The port comes back as a string. A byte written to it must pass through the tunnel
            // to the echo server and back.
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
        // Neither call made before RangersSDKInit shows up among the expected events, which start
        // with register.
        activity.RangersEventUpload("dropped", "k", "v");

        activity.RangersSDKInit("id", "app");
        activity.RangersUserLogin("u1");
        activity.RangersRegister();
        // The arguments map in order to order_id, payment_name, item_name, currency_amount,
        // payment_id, is_success and amount; the expected JSON also carries currency ¥.
        activity.RangersRecharge("o1", "wx", "gem", 6, "p1", true, 2);
        activity.RangersEventUpload("level", "n", "3");
        // Pausing the activity is expected to log a pause event with null params for the current
        // user.
        controller.pause();
        activity.RangersUserExit();
        // After RangersUserExit, events are still logged, but with user=null.
        activity.RangersEventUpload("after", "k", "v");

        String app = " app=APP_ID_PLACEHOLDER channel=ShenMo";
        assertEquals(Arrays.asList(
                "register {\"method\":\"ShenMo\",\"is_success\":true} user=u1" + app,
                "purchase {\"order_id\":\"o1\",\"payment_name\":\"wx\",\"item_name\":\"gem\",\"currency_amount\":6,"
                        + "\"payment_id\":\"p1\",\"currency\":\"¥\",\"is_success\":true,\"amount\":2} user=u1" + app,
                "level {\"n\":\"3\"} user=u1" + app,
                "pause null user=u1" + app,
                "after {\"k\":\"v\"} user=null" + app), logged("AppLog_Unity", "event "));
    }

    @Test
    public void signalLevelAndBatteryReachTheGameUntilPaused()
    {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 50));
        activity.StartSignOrBattery("");
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A GSM RSSI of -60 dBm is expected to rate as SIGNAL_STRENGTH_GREAT, level 4.
        List<CellSignalStrength> strong = Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-60).build());
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(strong).build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(CellSignalStrength.SIGNAL_STRENGTH_GREAT + "^60"), sent("SignOrBatteryBack"));

        controller.pause();
        // A changed strength after pause must not reach the game, so pausing is expected to stop
        // listening.
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent("SignOrBatteryBack").size());
    }
}
