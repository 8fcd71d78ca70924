/*
 * Opens the privacy_policy document with the caller's title through the document page; it cannot
 * be instantiated.
 */
package com.ixnerex.app.tutu;

import android.content.Context;

/** 隐私政策：即 privacy_policy 文档。 */
public final class TuTuPolicyActivity {
    private TuTuPolicyActivity() {}

    public static void start(Context c, String title) { TuTuDocActivity.start(c, "privacy_policy", title); }
}
