package com.galnorix.lianyun.wxapi;

import static com.galnorix.lianyun.Game.await;
import static com.galnorix.lianyun.Game.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** WeChat login; api.weixin.qq.com is answered by a local HTTPS server (the hosts file maps it to 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest
{
    /** WeChat's certificate, as the OpenSDK checks it before it talks to WeChat. */
    private static final String WECHAT_SIGNATURE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    /**
     * Fresh for each test; it serves queued responses in enqueue order, one per request.
     */
    private final MockWebServer weixin = new MockWebServer();
    private ActivityController<WXEntryActivity> controller;
    private WXEntryActivity activity;

    @Before
    public void setUp() throws Exception
    {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("api.weixin.qq.com").build();
        weixin.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        // Port 443 lets https URLs with no explicit port reach this server.
        weixin.start(InetAddress.getByName("127.0.0.1"), 443);
        // This is process-wide, so it also covers connections opened later on other threads. With
        // no platform roots added, it trusts only this test's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        controller = Robolectric.buildActivity(WXEntryActivity.class).setup();
        activity = controller.get();
        // Drops whatever setup started, so getNextStartedActivity later sees only what a test
        // triggers.
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void tearDown()
    {
        // Frees port 443 for the next test's server.
        weixin.close();
    }

    private void answer(String json)
    {
        weixin.enqueue(new MockResponse.Builder().body(json).build());
    }

    private void installWeChat()
    {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature(WECHAT_SIGNATURE)};
        shadowOf(activity.getPackageManager()).installPackage(wechat);
    }

    private SharedPreferences saved()
    {
        // Mode 0 is MODE_PRIVATE; the file name and keys must match those the activity uses.
        return activity.getSharedPreferences("mWxData", 0);
    }

    private void saveToken()
    {
        // commit writes synchronously, so the values are in place before the activity reads them.
        saved().edit().putString("loginToken", "TOKEN").putString("openID", "OPENID").putString("regetToken", "REFRESH").commit();
    }

    /** api.weixin.qq.com's answer to a check of a valid token. */
    private static final String VALID = "{\"errcode\":0,\"errmsg\":\"ok\"}";
    /** api.weixin.qq.com's answer to a refresh. */
    private static final String NEW_TOKEN = "{\"access_token\":\"NEW\",\"expires_in\":7200,\"refresh_token\":\"REFRESH2\",\"openid\":\"OPENID\"}";

    /** WeChat installed, a saved token, api.weixin.qq.com's next answers, then setWXLogin. */
    private void loginWithSavedToken(String... answers)
    {
        installWeChat();
        activity.InitWChat("wxapp", "secret");
        saveToken();
        for (String json : answers)
        {
            // Answers are queued before setWXLogin because its requests can go out as soon as it
            // runs.
            answer(json);
        }
        activity.setWXLogin("wxapp", "secret");
    }

    @Test
    public void answerFromWeChatExchangesTheCodeAndSavesTheToken() throws Exception
    {
        installWeChat();
        activity.InitWChat("wxapp", "secret");
        activity.setWXLogin("wxapp", "secret");
        // Clears the request to WeChat that setWXLogin started, so the next started activity is
        // the one MMessageActV2 sends.
        shadowOf(activity).clearNextStartedActivities();
        answer("{\"access_token\":\"TOKEN\",\"expires_in\":7200,\"refresh_token\":\"REFRESH\",\"openid\":\"OPENID\"}");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "CODE";
        resp.state = "wxapp";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.bundle = bundle;
        // send starts an activity in the target package. That intent is captured and handed in as
        // a new intent, the way WeChat's reply arrives.
        MMessageActV2.send(activity, args);
        Intent fromWeChat = shadowOf(activity).getNextStartedActivity();
        controller.newIntent(fromWeChat);

        // await idles the main looper until the answer arrives, because the exchange finishes
        // asynchronously.
        assertEquals("OPENID^TOKEN", await("LoginWChatBackToken"));
        // The code is exchanged using the app id and secret given earlier, with grant_type
        // authorization_code.
        assertEquals("/sns/oauth2/access_token?appid=wxapp&secret=secret&code=CODE&grant_type=authorization_code",
                weixin.takeRequest().getTarget());
        assertEquals("TOKEN", saved().getString("loginToken", null));
        assertEquals("OPENID", saved().getString("openID", null));
        assertEquals("REFRESH", saved().getString("regetToken", null));
        // expires holds expires_in as given, 7200, stored as a long.
        assertEquals(7200, saved().getLong("expires", 0));
    }

    @Test
    public void deniedCancelledOrFailedAnswersAreErrors()
    {
        for (int errCode : new int[]{BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM})
        {
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = errCode;
            activity.onResp(resp);
        }
        assertEquals(Arrays.asList("用户取消微信授权", "用户拒绝微信授权", "微信授权登录失败"), sent("LoginWChatError"));
        // None of these answers carries a code, so no exchange request reaches the server.
        assertEquals(0, weixin.getRequestCount());
    }

    @Test
    public void failingTokenExchangeSendsTheNetError() throws Exception
    {
        // A 500 status is reported to the game as FAIL, the NetError name for any non-200 answer,
        // and no token is saved.
        weixin.enqueue(new MockResponse.Builder().code(500).build());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "CODE";
        resp.state = "wxapp";
        // onResp is called directly here, without installing WeChat or calling InitWChat first.
        activity.onResp(resp);
        assertEquals("FAIL", await("LoginWChatError"));
        assertNull(saved().getString("loginToken", null));
    }

    @Test
    public void loginWithoutWeChatIsAnError()
    {
        activity.InitWChat("wxapp", "secret");
        activity.setWXLogin("wxapp", "secret");
        // This is checked without await or idling, so the error is sent during setWXLogin itself.
        assertEquals(1, sent("LoginWChatError").size());
    }

    @Test
    public void loginWithAValidSavedTokenSendsItBackWithoutAskingWeChat() throws Exception
    {
        loginWithSavedToken(VALID, VALID);//setWXLogin checks a valid token twice
        assertEquals("OPENID^TOKEN", await("LoginWChatBackToken"));
        // Only the first check's target is compared: a GET of /sns/auth with the saved token and
        // openid.
        assertEquals("/sns/auth?access_token=TOKEN&openid=OPENID", weixin.takeRequest().getTarget());
        // No intent is started, so a valid token never opens WeChat.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginWithoutASavedTokenAsksWeChat()
    {
        installWeChat();
        activity.InitWChat("wxapp", "secret");
        activity.setWXLogin("wxapp", "secret");
        Intent toWeChat = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        SendAuth.Req req = new SendAuth.Req(toWeChat.getExtras());
        // The intent's extras rebuild into a SendAuth.Req asking for snsapi_userinfo, with the app
        // id as its state.
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("wxapp", req.state);
    }

    @Test
    public void loginWithAnInvalidSavedTokenOnlyAsksWeChat()
    {
        // NEW_TOKEN is queued yet stays unused. Only the failed check reaches the server and no
        // token goes to the game, so an invalid token leads to WeChat rather than to a refresh.
        loginWithSavedToken("{\"errcode\":40001,\"errmsg\":\"invalid credential\"}", NEW_TOKEN);
        // Runs work posted to the main looper after the failed check, before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(1, weixin.getRequestCount());
        assertTrue(sent("LoginWChatBackToken").isEmpty());
    }

    @Test
    public void refreshSavesAndSendsTheNewTokenAndLogsOutOnFailure() throws Exception
    {
        loginWithSavedToken(VALID, VALID);//setWXLogin checks a valid token twice
        answer(NEW_TOKEN);
        // The refresh uses the saved refresh token REFRESH. Both new tokens replace the saved
        // ones, and OPENID^NEW goes to the game after the first login's OPENID^TOKEN.
        activity.regetWXToken();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("OPENID^TOKEN", "OPENID^NEW"), sent("LoginWChatBackToken"));
        // Discards the two validity checks made by the login, so the refresh request is the one
        // compared.
        weixin.takeRequest();
        weixin.takeRequest();
        assertEquals("/sns/oauth2/refresh_token?appid=wxapp&refresh_token=REFRESH&grant_type=refresh_token",
                weixin.takeRequest().getTarget());
        assertEquals("NEW", saved().getString("loginToken", null));
        assertEquals("REFRESH2", saved().getString("regetToken", null));

        // A failed refresh sends one error and leaves loginToken empty rather than removed.
        weixin.enqueue(new MockResponse.Builder().code(500).build());
        activity.regetWXToken();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent("LoginWChatError").size());
        assertEquals("", saved().getString("loginToken", null));
    }

    @Test
    public void logoutEmptiesTheSavedData()
    {
        saveToken();
        activity.toWXLogout();
        // Reading with defaults of null and -1 tells an emptied value apart from a missing key.
        assertEquals("", saved().getString("loginToken", null));
        assertEquals("", saved().getString("openID", null));
        assertEquals("", saved().getString("regetToken", null));
        assertEquals(0, saved().getLong("expires", -1));
    }
}
