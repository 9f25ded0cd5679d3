/*
 * Starts the UnionPay payment control for a transaction number obtained from a server, then turns
 * the control's activity result into a success flag and reports it to native code.
 * OnRequestUnionPay must run before onActivityResult, because the callback reads the order ID,
 * transaction number and price from static fields that the request sets. Only one order is held at
 * a time, so a second request overwrites the first order's details.
 */
package com.calvemex.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UnionPay : 银联支付的被调用的类
 */
public class UnionPay {

    /**
     * These static fields are shared by the request and the callback and always hold the most
     * recent order only.
     */
    static String orderid ;    //订单ID
    static String TN ;         //银联生成的订单
    static float priceRMB ;    //订单价格

    /**
     * 启动银联支付控件
     */
    public static void OnRequestUnionPay(Activity payActivity, String orderid, String TN,String ItemName, float CnyPrice){

        // 获得服务器的TN码后，启动支付控件
        UPPayAssistEx.startPayByJAR(payActivity, PayActivity.class, null, null, TN, "00");
        //保存订单信息
        UnionPay.orderid =orderid;
        UnionPay.TN=TN;
        UnionPay.priceRMB=CnyPrice;
    }

    /**
     * 支付回调
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*************************************************
         * 处理银联手机支付控件返回的支付结果
         ************************************************/
        String str = null;
        // With no Intent there is no result to read, so the native side is never told about this
        // payment.
        if (data == null) {
            return;
        }
        Bundle bundle = data.getExtras();
        str = bundle.getString("pay_result");        //获取回调参数
        if (str != null) {
            // ok is true only for "success", compared ignoring case, so "SUCCESS" also counts;
            // "fail", "cancel" and any other string leave it false.
            boolean ok = false;
            if (str.equalsIgnoreCase("success")) {
                ok = true;
            } else if (str.equalsIgnoreCase("fail")) {
                ok = false;
            } else if (str.equalsIgnoreCase("cancel")) {
                ok = false;
            }
            JSONObject Responsemsg = new JSONObject();
            try {
                Responsemsg.put("orderId", orderid);
                Responsemsg.put("ok", ok);
                Responsemsg.put("unionTN", TN);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reports the saved order details rather than values taken from the Intent.
            UnionPayResponse(orderid, TN, ok, priceRMB);
        }
    }
    public static native void UnionPayResponse(String orderid, String TN, boolean pay_result, float priceRMB);

}
