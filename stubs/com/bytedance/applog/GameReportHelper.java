package com.bytedance.applog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the replacement for the ByteDance AppLog analytics SDK (not served by any registry here):
 * game events recorded through AppLog.onEventV3 with their arguments as params.
 */
public class GameReportHelper
{
    public static void onEventRegister(String method, boolean isSuccess)
    {
        try
        {
            AppLog.onEventV3("register", new JSONObject().put("method", method).put("is_success", isSuccess));
        } catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public static void onEventPurchase(String orderId, String paymentName, String itemName, int currencyAmount,
                                       String paymentId, String currency, boolean verified, int amount)
    {
        try
        {
            AppLog.onEventV3("purchase", new JSONObject().put("order_id", orderId).put("payment_name", paymentName)
                    .put("item_name", itemName).put("currency_amount", currencyAmount).put("payment_id", paymentId)
                    .put("currency", currency).put("is_success", verified).put("amount", amount));
        } catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }
}
