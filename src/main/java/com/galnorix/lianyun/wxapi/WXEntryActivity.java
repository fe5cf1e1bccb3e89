/*
 * Hosts the Unity player as the only view and offers public methods that the Unity side calls,
 * answering through UnitySendMessage to the CustomManager object. WeChat login starts in
 * setWXLogin, which loads cached tokens from SharedPreferences and checks them online. It then
 * returns them, refreshes them, or starts a new authorization whose reply reaches onResp and is
 * exchanged for tokens on a worker thread of mWxHandler. InitWChat must run before setWXLogin, and
 * RangersSDKInit and StartSignOrBattery turn on the analytics and signal work that onPause and
 * onResume later stop and restart.
 */
package com.galnorix.lianyun.wxapi;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.Qsu;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.galnorix.lianyun.JMError;
import com.galnorix.lianyun.JMHandler;
import com.galnorix.lianyun.JMHttp;
import com.fm.openinstall.OpenInstall;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity is the Unity host, the WeChat callback target and the permission-result receiver,
 * so SDK intents, Unity lifecycle events and runtime permission answers all arrive here.
 */
public class WXEntryActivity extends Activity implements IUnityPlayerLifecycleEvents, IWXAPIEventHandler, ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Login state is shared between the worker thread that fills it from HTTP replies and the
     * UI-thread runnables that save and send it; setWXLogin reloads it from SharedPreferences on
     * every call.
     */
    public final WXData mWxData = new WXData();
    /**
     * Used synchronously by getAccessToken, checkWXToken and regetWXToken; each returned HttpOut
     * has its code compared with JMError.NetError.OK before outStr is parsed as JSON.
     */
    protected final JMHttp mWxHttp = new JMHttp();
    /**
     * Set only by StartSignOrBattery, together with listener; isOpenListener keeps onPause and
     * onResume from touching either before that.
     */
    TelephonyManager telephonyManager;
    /**
     * Stays null until InitWChat runs; onNewIntent and setWXLogin check for null before using it.
     */
    private IWXAPI iwxapi;
    boolean isOpenListener = false;
    MyPhoneStateListener listener = null;
    private boolean IsGetToken = false;

    public WXEntryActivity()
    {

    }


    /**
     * Built in onCreate; every lifecycle and input override below forwards to it, so they all rely
     * on onCreate having finished.
     */
    protected UnityPlayer mUnityPlayer;
    @Override
    protected void onCreate(Bundle paramBundle)
    {
        Log.e("Unity" ,">> Activity Create");


        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(paramBundle);

        // The static context is assigned before any request can run through mWxHttp.
        JMHttp.sContext = this;
        // The first callback receives thread-side messages and the second receives UI-side ones;
        // the handler must exist before any WeChat method posts work to it.
        mWxHandler = new JMHandler();
        mWxHandler.setHandleBack(new JMHandler.IHandleBack()
        {
            @Override
            public void handle(Message msg)
            {
                onThreadHandler(msg);
            }
        },new JMHandler.IHandleBack()
        {
            @Override
            public void handle(Message msg)
            {
                onUiHandler(msg);
            }
        });

        // The "unity" extra is rewritten before the player is constructed, so the player sees
        // whatever updateUnityCommandLineArguments returns.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);

        mUnityPlayer = new UnityPlayer(this, this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // Permissions are asked for once at startup; see GetRecordAudio.
        GetRecordAudio();


    }

    /**
     * The what value of the token-wait message that onUiHandler keeps re-posting.
     */
    private static final int MSG_WX_TOKEN = 16;
    /**
     * The value that isApplicationInBackground reports.
     */
    protected boolean pausingState=false;
    protected JMHandler mWxHandler;

    /**
     * Thread-side messages from mWxHandler arrive here and are ignored.
     */
    public void onThreadHandler(Message msg)
    {

    }


    /**
     * Polls a MSG_WX_TOKEN message about once a second within a 12000 ms window. While
     * backgrounded, it re-posts with obj set to the current time, so the window restarts. In the
     * foreground, it keeps the original start time. Example: a start at 0 checked at 11000 is
     * re-posted, and one checked at 13000 logs the timeout and stops.
     */
    public void onUiHandler(Message msg)
    {
        if (msg.what ==MSG_WX_TOKEN)
        {
            if (isApplicationInBackground())
            {
                // 进程已退入后台
                Message rMsg = new Message();
                rMsg.what = msg.what;
                rMsg.obj =  System.currentTimeMillis();
                mWxHandler.toUi(rMsg,1000);
            }else
            {
                // obj must hold a Long timestamp; any other value makes this cast throw.
                long startTime = (long)msg.obj;

                if ((System.currentTimeMillis() - startTime) > 12000)
                {
                    // Both arg1 branches log the same text, so arg1 does not change the result.
                    if (msg.arg1 ==1 )
                    {
                        Log.e("weixin","超时了");
                    }else {
                        Log.e("weixin","超时了");
                    }
                }else
                {
                    Message rMsg = new Message();
                    rMsg.what = msg.what;
                    rMsg.obj =  msg.obj;
                    mWxHandler.toUi(rMsg,1000);
                }
            }

        }
    }


    /**
     * 判断App是否退入到后台
     * @return true:已退入后台，false:未退入后台
     */
    public boolean isApplicationInBackground()
    {
        return pausingState;
    }
    /**
     *
     * Callback invoked when the Unity Player gets unloaded.
     */
    @Override
    public void onUnityPlayerUnloaded()
    {
        // Unloading sends the task to the back instead of finishing, so the activity stays alive.
        moveTaskToBack(true);
    }

    /**
     *
     * Callback invoked when the Unity Player quits.
     */
    @Override
    public void onUnityPlayerQuitted()
    {
        // Quitting Unity ends the whole process, not only this activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override protected void onNewIntent(Intent intent)
    {
        // setIntent comes first so later getIntent calls see this intent. WeChat then gets it
        // through handleIntent, which dispatches the authorization reply to onReq or onResp.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
        if (iwxapi != null)
        {
            iwxapi.handleIntent(intent, this);//微信登录的回调
        }
    }

    /**
     *
     * Callback that notifies users about runtime permission request result.
     * Starting from Android 6.0 users can grant or deny permissions even when app is not running.
     * @param requestCode the request code passed in ActivityCompat.requestPermissions.
     * @param permissions the requested permissions.
     * @param grantResults the grant results for corresponding permissions which can be PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so OpenInstall can complete any permission request it made.
        OpenInstall.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override protected void onDestroy ()
    {
        // Unity is torn down before the activity's own destruction.
        mUnityPlayer.destroy();
        super.onDestroy();

    }

    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
        // Signal listening is switched to LISTEN_NONE while paused and restored in onResume.
        if (isOpenListener)
        {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);//监听信号切断
        }
        // AppLog pause and resume are forwarded only after RangersSDKInit has run.
        if (isOpenJLSDK){
            AppLog.onPause(this);
        }
    }

    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
        if (isOpenListener)
        {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);//开始监听
        }

        if (isOpenJLSDK){
            AppLog.onResume(this);
        }
    }




    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the critical running level is forwarded; milder trim levels are ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events go straight to Unity; other actions go through super, which
        // routes them to onKeyDown and onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    public void SetCardNumber(String Cache){
        // Qsu.Log runs before Initialize here; the value passed in is also logged.
        Qsu.Log();
        Qsu.Initialize(Cache);
        Log.e("Unity", ">> Number > "+Cache);
    }

    /**
     * Static variant that skips Qsu.Log and logs fixed text instead of the value.
     */
    public static void SetCardNumber1(String Cache){
        Qsu.Initialize(Cache);
        Log.e("Unity", ">> Number1 >    " +"00000");
    }

    /**
     * Returns the local port that Qsu.CreateSisle gives for the Ip and Port pair.
     */
    public int GetQsuSecurityPort(String Ip, int Port) {
        Log.e("Unity", ">> GetQsuSecurityPort Number >   ");
        int localPort = Qsu.CreateSisle(Ip,Port);
        Log.e("Unity", ">> GetQsuSecurityPort Number >    " + Integer.toString(localPort));
        Log.e("Unity", ">> GetQsuSecurityPort Number >   ");
        return localPort;
    }

    /**
     * Makes the same call but returns the port as decimal text, so 10086 becomes "10086".
     */
    public String GetQsuSecurityBackPort(String Ip, int Port) {

        int localPort = Qsu.CreateSisle(Ip,Port);
        Log.e("Unity", ">> GetQsuSecurityPort Number >    " + Integer.toString(localPort));
        Log.e("Unity", ">> GetQsuSecurityPort Number >   ");
        return Integer.toString(localPort);
    }

    //拷贝文本到剪切板
    public void copyText(String str) {
        // Puts str on the clipboard under the label "HY" and reports "success" through
        // CopyTextCallback; on failure it only logs, so Unity gets no callback.
        try{
            // 得到剪贴板管理器
            ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("HY",str));
            UnityPlayer.UnitySendMessage(strUnityCustomManager, strCopyText,"success");
        }catch (Exception e)
        {
            Log.e("Unity", ">> copyText exception > "+e.toString());
        }
    }

    //获取剪切板内容
    public void getCopyText(String tag) {
        try{
            // 得到剪贴板管理器
            ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            // Builds a brace-delimited string, not JSON: tag "a" and text "b" give {tag="a";
            // text="b";}. An empty clipboard or a non-text item throws here, and the catch below
            // answers with empty text, so Unity always gets exactly one reply.
            String sendStr = "{tag=\"" + tag + "\"; text=\"" + clipboard.getPrimaryClip().getItemAt(0).getText().toString() + "\";}";
            UnityPlayer.UnitySendMessage(strUnityCustomManager, strGetCopyText, sendStr);
        }catch (Exception e) {
            Log.e("Unity", ">> getCopyText exception > "+e.toString());
            UnityPlayer.UnitySendMessage(strUnityCustomManager, strGetCopyText, "{tag=\"" + tag + "\"; text=\"\";}");
        }
    }

//判断是否没有光线感应器
    public static Boolean notHasLightSensorManager(Context context) {
        // Returns true when the device has no default light sensor.
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (null == sensor) {

            return true;
        } else {
            return false;
        }


    }

//判断是否为模拟器
    public boolean isEmulator()
    {
        // Checks run in order and stop at the first positive: a PRODUCT of "sdk" or one containing
        // "_sdk" or "sdk_", then no light sensor, then no proximity sensor. Example:
        // "sdk_gphone_x86" returns true without querying sensors, while a device with both sensors
        // and another product name returns false.
        String product = Build.PRODUCT;
        boolean checkProperty = product != null
                && (product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_"));


        if (!checkProperty)
        {
            SensorManager sensorManager = (SensorManager) getApplicationContext().getSystemService(SENSOR_SERVICE);
            Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            checkProperty = (lightSensor == null);

            if (!checkProperty)
            {
                Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                checkProperty = (proximitySensor == null);
            }

        }


        Log.d("Unity", "isEmulator : " + checkProperty);
        return checkProperty;
    }





    public void InitWChat(String appid, String wxSecret)
    {
        // The appid is registered with WeChat; wxSecret is not kept here, since setWXLogin
        // receives the secret separately.
        iwxapi = WXAPIFactory.createWXAPI(this, appid, true);
        iwxapi.registerApp(appid);
    }


    public void setWXLogin(String APPID, String SECRET)
    {
        Log.e("WeiXin", "开始调用微信登录");
        // A null iwxapi, meaning InitWChat has not run, gives the same not-installed error as a
        // missing WeChat app.
        if(iwxapi != null &&iwxapi.isWXAppInstalled()){
            initWXWithLocal();
            mWxData.APPID = APPID;
            mWxData.SECRET = SECRET;
            Log.e("WeiXin", "本地初始化数据完成");
            // The first check passes false, so a network failure is not reported. No cached token,
            // or any failed check, starts a fresh authorization. After toWXLogout the token is an
            // empty string, not null, so it still goes through this online check.
            if((mWxData.loginToken == null) || !checkWXToken(false)){
                Log.e("WeiXin", "本地数据为空，请求进入");
                //SendAuth.Req：微信登录请求对象：scope：应用授权作用域：获取个人信息：state：用于保持请求和回调的状态
                final SendAuth.Req req = new SendAuth.Req();
                //snsapi_userinfo：网页获取用户个人信息
                req.scope = "snsapi_userinfo";
                //用于保持请求和回调的状态，授权请求或原样带回；secret 留在本地
                req.state = APPID;
                iwxapi.sendReq(req);
                Log.e("WeiXin", "请求完毕");
            }else {
                // A second online check runs with reporting on; failing it leads to a refresh
                // through regetWXToken rather than a new authorization.
                if (!checkWXToken(true)){
                    regetWXToken();
                }else {
                    //发送登录信息
                    Log.e("WeiXin", "Token 没有过期 直接返回");
                    // The reply joins openID and token with "^", so "o1" and "t1" give "o1^t1".
                    sendToUnity("LoginWChatBackToken", mWxData.openID + "^" + mWxData.loginToken);
                }
            }
        }
        else
        {
            sendToUnity("LoginWChatError","用户尚未安装微信！");
        }
    }

    /**
     * 微信登录
     *
     * @param code    请求code
     * @param authstatus  授权请求原样带回的 state；appid / secret 取自 setWXLogin
     */
    public void getAccessToken(final String code,final String authstatus)
    {
        // The code-for-token exchange runs on mWxHandler's worker thread and reads APPID and
        // SECRET that setWXLogin stored, not authstatus.
        Runnable  task = new Runnable()
        {
            @Override
            public void run() {
                // 设置AppSecret、AppId、code、grant_type
                String getTokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?" + "appid=" + mWxData.APPID +
                        "&secret=" + mWxData.SECRET + "&code=" + code + "&grant_type=authorization_code";
                JMHttp.HttpOut httpOut = null;
                try
                {
                    httpOut  = mWxHttp.getString(getTokenUrl,null);

                    if (httpOut.code == JMError.NetError.OK)
                    {
                        //进行访问处理
                        JSONObject jsonObject = new JSONObject(httpOut.outStr.trim());
                        // getString and getLong throw JSONException when a field is missing, such
                        // as in a WeChat error reply; that is reported below only when the HTTP
                        // call itself succeeded.
                        mWxData.loginToken = jsonObject.getString("access_token");
                        mWxData.openID = jsonObject.getString("openid");
                        mWxData.regetToken = jsonObject.getString("refresh_token");
                        mWxData.expires = jsonObject.getLong("expires_in");
                        if(!TextUtils.isEmpty(mWxData.loginToken))
                        {
                            // Saving and sending happen on the UI thread; an empty token skips
                            // both and sends nothing.
                            mWxHandler.runOnUi(new Runnable()
                            {
                                @Override
                                public void run() {
                                    saveWXToLocal();
                                    sendToUnity("LoginWChatBackToken", mWxData.openID + "^" + mWxData.loginToken);
                                    Log.e("weixin","获取数据完毕 保存完毕");
                                }
                            });
                        }
                    }else {
                        sendToUnity("LoginWChatError",httpOut.code.toString());
                    }
                }catch (JSONException e)
                {
                    if (httpOut != null &&  httpOut.code == JMError.NetError.OK)
                    {
                        sendToUnity("LoginWChatError","获取TOken失败 ");
                    }
                    e.printStackTrace();
                } catch (Throwable t)
                {
                    // Reached for any other failure, including a null HttpOut.
                    sendToUnity("LoginWChatError","获取TOken 发生异常");
                    t.printStackTrace();
                }
            }
        };
        mWxHandler.runOnThread(task);
    }



    /**
     * Plain holder for the login state; APPID and SECRET start empty until setWXLogin sets them.
     */
    private class WXData{
        String loginToken;
        String regetToken;
        String openID;
        long expires;
        String userInfo;
        String APPID = "";
        String SECRET = "";
    }


    private void initWXWithLocal(){
        SharedPreferences preferences = getSharedPreferences("mWxData", Activity.MODE_PRIVATE);
        // Missing keys load as null, and expires as 0.
        mWxData.loginToken = preferences.getString("loginToken", null);
        mWxData.regetToken = preferences.getString("regetToken", null);
        mWxData.openID = preferences.getString("openID", null);
        mWxData.expires = preferences.getLong("expires",0);
        mWxData.userInfo = preferences.getString("userInfo", null);
    }


    /**
     * Runs synchronously on the caller's thread and returns true only when the HTTP call succeeds
     * and errcode is 0. checkNet controls only the non-OK network report; JSON and other failures
     * still report.
     */
    private boolean checkWXToken(boolean checkNet){
        String url = "https://api.weixin.qq.com/sns/auth?access_token="+mWxData.loginToken+"&openid=" + mWxData.openID;
        JMHttp.HttpOut httpOut = null;
        try {
            httpOut = mWxHttp.getString(url, null);
            if (httpOut.code == JMError.NetError.OK){
                JSONObject jsonObject = new JSONObject(httpOut.outStr.trim());
                Log.e("weixin", "   " + jsonObject.getInt("errcode"));
                // A reply without errcode throws here and takes the JSONException path, returning
                // false.
                if (jsonObject.getInt("errcode") == 0){
                    return  true;
                }
            }else {
                if (checkNet)
                {
                    sendToUnity("LoginWChatError", "" + httpOut.code);
                }
            }
        } catch (JSONException e) {
            if (httpOut != null && httpOut.code == JMError.NetError.OK){
                sendToUnity("LoginWChatError", "" + httpOut.code);
            }
            e.printStackTrace();
        }catch (Throwable t){
            sendToUnity("LoginWChatError", " ");
            t.printStackTrace();
        }
        return false;
    }


    /**
     * 微信token过期刷新
     *
     */
    public void regetWXToken() {
        // Runs synchronously on the caller's thread. On success, the new tokens are saved and sent
        // on the UI thread. On an HTTP error, a bad reply or any throwable, an error is sent and
        // the stored login is cleared.
        Log.e("weixin", "   ");
        String getTokenUrl = "https://api.weixin.qq.com/sns/oauth2/refresh_token?" + "appid=" + mWxData.APPID +
                "&refresh_token=" + mWxData.regetToken + "&grant_type=refresh_token";
        JMHttp.HttpOut httpOut = null;
        try {
            httpOut = mWxHttp.getString(getTokenUrl,null);
            if (httpOut.code == JMError.NetError.OK){
                Log.e("weixin", "  ");
                //进行访问处理
                JSONObject jsonObject = new JSONObject(httpOut.outStr.trim());
                mWxData.loginToken = jsonObject.getString("access_token");
                mWxData.regetToken = jsonObject.getString("refresh_token");
                mWxData.openID = jsonObject.getString("openid");
                mWxData.expires = jsonObject.getLong("expires_in");
                mWxHandler.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        saveWXToLocal();
                        Log.e("weixin", " ");
                        sendToUnity("LoginWChatBackToken", mWxData.openID + "^" + mWxData.loginToken);
                    }
                });
            }else {
                sendToUnity("LoginWChatError", "  " + httpOut.code + " ");
                mWxHandler.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        toWXLogout();
                    }
                });
            }
        } catch (JSONException e) {
            if (httpOut != null && httpOut.code == JMError.NetError.OK){
                sendToUnity("LoginWChatError", "" + httpOut.code);
                mWxHandler.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        toWXLogout();
                    }
                });
            }

            e.printStackTrace();
        }catch (Throwable t){
            mWxHandler.runOnUi(new Runnable() {
                @Override
                public void run() {
                    toWXLogout();
                    sendToUnity("LoginWChatError", " ");
                }
            });

            t.printStackTrace();
        }

    }

    private void saveWXToLocal(){
        // commit writes synchronously. userInfo is not written, so any earlier stored value stays.
        SharedPreferences.Editor editor = getSharedPreferences("mWxData", Activity.MODE_PRIVATE).edit();
        editor.putString("loginToken", mWxData.loginToken);
        editor.putString("regetToken", mWxData.regetToken);
        editor.putString("openID", mWxData.openID);
        editor.putLong("expires", mWxData.expires);
        editor.commit();
    }

    public void toWXLogout()
    {
        // Writes empty strings and 0 instead of removing the keys; the in-memory mWxData is left
        // as is until the next initWXWithLocal.
        SharedPreferences.Editor editor = getSharedPreferences("mWxData", Activity.MODE_PRIVATE).edit();
        editor.putString("loginToken", "");
        editor.putString("regetToken", "");
        editor.putString("openID", "");
        editor.putLong("expires", 0);
        editor.putString("userInfo", "");
        editor.commit();
    }


    @Override
    public void onReq(BaseReq baseReq) {

    }
    /**
     * 微信 Unity 调用回调
     * 类型判断 字符串状态
     */
    @Override
    public void onResp(BaseResp baseResp) {
        Log.e("WeiXin", "开始调用回调");
        // Only SendAuth responses are handled; other types are ignored. Success passes the code
        // on, and each other error code sends its own LoginWChatError text.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;

            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                Log.e("Susse", "用户授权成功");
                // 拿到了微信返回的code,立马再去请求access_token
                getAccessToken(resp.code,resp.state);
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                sendToUnity("LoginWChatError", "用户取消微信授权");
                Log.e("ERROR", "用户取消微信授权");
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){
                sendToUnity("LoginWChatError", "用户拒绝微信授权");
                Log.e("ERROR", "用户拒绝微信授权");
            } else {
                sendToUnity("LoginWChatError", "微信授权登录失败");
                Log.e("ERROR", "微信授权登录失败");
            }
        }
    }


    public void SavePng(String sss)
    {
        // Captures the decor view's drawing cache and writes it as a JPEG at quality 100 under the
        // DCIM path. When getDCIM returns an empty string, the bare file name is used. Exceptions
        // are only printed.
        View decorView = getWindow().getDecorView();
        decorView.setDrawingCacheEnabled(true);
        decorView.buildDrawingCache();
        Bitmap bitmap = decorView.getDrawingCache();

        String filePath = getDCIM() + "账号密码.jpg";
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static String getDCIM() {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Lowercase "dcim" is tried first, then "DCIM", which is created if absent; the
            // trailing slash lets callers append a file name.
            String dcimPath = Environment.getExternalStorageDirectory().getPath() + "/dcim" + "/";

            File file = new File(dcimPath);
            if (file.exists()) {
                return dcimPath;
            } else {
                dcimPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM" + "/";
                file = new File(dcimPath);
                if (file.exists() || file.mkdirs()) {
                    return dcimPath;
                } else {

                    return "";
                }
            }
        } else {

            return "";
        }
    }


    public void StartSignOrBattery(String info)
    {
        listener = new MyPhoneStateListener();
        // A null receiver returns the current sticky battery intent without registering anything;
        // the listener receives it through SetPower.
        Intent batteryInfoIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.getActiveNetworkInfo();
        listener.SetPower(batteryInfoIntent,this);
        telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);//取得相关系统服务
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);//开始监听
        // From here on, onPause and onResume stop and restart signal listening.
        isOpenListener = true;
    }

    private void GetRecordAudio()
    {
        String[] permissions = new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE,
                "android.permission.READ_PRECISE_PHONE_STATE",
        };
        // Only RECORD_AUDIO is checked, but when it is missing all three permissions are requested
        // with code 1; the answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }


    public void RangersSDKInit(String APPID, String ThisAPP)
    {
        // AppLog starts automatically with play and A/B features on; setting isOpenJLSDK afterward
        // makes onPause and onResume forward to AppLog.
        InitConfig config = new InitConfig("APP_ID_PLACEHOLDER", "ShenMo");
        config.setUriConfig(0);
        config.setLogger((result, throwable) -> {
            Log.e("AppLog_Unity", result, throwable);
        });
        config.setEnablePlay(true);
        config.setAbEnable(true);
        config.setAutoStart(true);
        AppLog.init(this, config);
        isOpenJLSDK = true;
        Log.e("AppLog_Unity", "初始化巨量完成");
    }


    public void RangersRegister()
    {
        // 设置注册事件。参数1为渠道，参数2表示是否注册成功
        GameReportHelper.onEventRegister("ShenMo",true);
        Log.e("AppLog_Unity", "用户设置注册完成");
    }
    /**
     * 存储充值拥有订单号的金额
     *
     * @param orderId    订单号 不能为空
     * @param paymentName    支付方式(用户最终选择的支付方式，微信，支付宝)
     * @param itemName 商品名称
     * @param currencyAmount    支付货币数量(支付金额)
     * @param paymentId 支付渠道
     * @param verified 是否支付成功
     * @param amount   商品数量
     */
    public void RangersRecharge(String orderId,String paymentName,String itemName,int currencyAmount,
                                String paymentId,boolean verified,int amount)
    {
        // The currency is always "¥"; the other values pass through unchanged.
        GameReportHelper.onEventPurchase(orderId,paymentName,itemName,currencyAmount,paymentId,"¥",verified,amount);
        Log.e("AppLog_Unity", "上报充值完成");
    }

    public void RangersUserLogin(String userName) {
        // Unlike RangersUserExit, this does not check isOpenJLSDK.
        AppLog.setUserUniqueID(userName);
        Log.e("AppLog_Unity", "设置玩家ID完成");
    }

    public void RangersUserExit() {
        if (isOpenJLSDK)
        {
            AppLog.setUserUniqueID(null);
            Log.e("AppLog_Unity", "玩家登出 完成");
        }

    }
    //设置备用label

    /**
     * @param eventName 事件名称
     * @param mapKey    参数 key
     * @param mapValue  参数 value
     */
    public void RangersEventUpload(String eventName, String mapKey, String mapValue) throws JSONException {
        // Each upload carries exactly one key/value pair.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(mapKey,mapValue);
        AppLog.onEventV3(eventName, jsonObject);
        Log.e("AppLog_Unity", "备用完成");
    }


    public void CheckAppPackage(String userPackageName) throws SecurityException {
        Log.e("CheckAppPackage", userPackageName + "  userPackageName");
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        // Looks for an exact process-name match; on the first match it sends "1" in either
        // importance branch and stops, and with no match nothing is sent.
        for (ActivityManager.RunningAppProcessInfo proc : procList) {
            Log.e("CheckAppPackage", proc.processName + "  SysTemPackageName");
            if (proc.processName.equals(userPackageName)) {

                if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {

                    Log.e("BaMen0000", proc.processName + "    this Package Is Running ");
                    sendToUnity("CheckAppPackageBack", "1");
                    break;

                } else {
                    Log.e("BaMen0000", proc.processName + "   this Package Is Running Backstage");
                    sendToUnity("CheckAppPackageBack", "1");
                    break;
                }

            }
        }

    }

    /**
     * 获取系统时间到毫秒
     */
    public long getSystemTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * Every UnitySendMessage call in this activity targets this GameObject name; the two strings
     * below are the clipboard callback method names.
     */
    private final String strUnityCustomManager = "CustomManager";
    private final String strCopyText = "CopyTextCallback";
    private final String strGetCopyText = "GetCopyTextCallback";

    /**
     * Called from both worker and UI threads in this class.
     */
    private void sendToUnity(String methodName , String args)
    {
        UnityPlayer.UnitySendMessage(strUnityCustomManager,methodName,args);
    }

    /**
     * Set by RangersSDKInit and read by onPause, onResume and RangersUserExit.
     */
    private boolean isOpenJLSDK = false;



    /**
     * @param cmdLine
     * Command line argument e.g. -force-opengl. Applications sometimes might want to overwrite parsed arguments.
     * @return String Command line argument e.g. -force-opengl, possibly modified.
     */
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        // Extension point that returns the arguments unchanged; a subclass can override it to
        // alter what onCreate gives the player.
        return cmdLine;
    }
}
