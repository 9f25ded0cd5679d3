// Stand-in for the UnionPay payment SDK (a billing service, not rebuilt here): starts the
// given payment control for a result with the TN and the mode.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {

    public static void startPayByJAR(Activity activity, Class<?> payActivity, String spId, String sysProvider,
            String orderInfo, String mode) {
        activity.startActivityForResult(
                new Intent(activity, payActivity).putExtra("paydata", orderInfo).putExtra("mode", mode), 10);
    }
}
