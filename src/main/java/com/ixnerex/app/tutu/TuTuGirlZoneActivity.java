/*
 * Full-screen page whose whole content comes from TuTuGirlZoneView.build, started through the
 * static start helper.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** 女陪专区页面。 */
public class TuTuGirlZoneActivity extends Activity {

    public static void start(Context c) {
        c.startActivity(new Intent(c, TuTuGirlZoneActivity.class));
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(new TuTuGirlZoneView(this).build());
    }
}
