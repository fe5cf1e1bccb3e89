/*
 * On each signal strength callback, reads the current battery state from the sticky
 * ACTION_BATTERY_CHANGED broadcast, falling back to the intent from SetPower when none is
 * returned. It then sends level^percent to the game's CustomManager. SetPower must run before the
 * listener is registered, because activity is used on every callback.
 */
package com.galnorix.lianyun.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.unity3d.player.UnityPlayer;

/** Sends the game the signal level (0-4) and the battery charge in percent on each signal strength change. */
public class MyPhoneStateListener extends PhoneStateListener
{
    private Intent batteryIntent;
    private Activity activity;

    public void SetPower(Intent batteryIntent, Activity activity)
    {
        this.batteryIntent = batteryIntent;
        this.activity = activity;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength)
    {
        super.onSignalStrengthsChanged(signalStrength);
        Intent battery = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null)
        {
            battery = batteryIntent;
        }
        // Integer math: for example, level 30 of scale 50 gives 3000/50 = 60.
        int percent = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        UnityPlayer.UnitySendMessage("CustomManager", "SignOrBatteryBack", signalStrength.getLevel() + "^" + percent);
    }
}
