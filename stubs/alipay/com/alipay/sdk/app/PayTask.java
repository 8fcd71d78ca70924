// Stand-in for Alipay's PayTask (the real SDK is not available here): it never pays, every call answers "6001" (user cancelled, unpaid).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {}

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> r = new HashMap<>();
        r.put("resultStatus", "6001");
        r.put("memo", "");
        r.put("result", "");
        return r;
    }
}
