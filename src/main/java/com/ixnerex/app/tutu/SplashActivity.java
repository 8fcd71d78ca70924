/*
 * Shows a full-screen splash image on white, then after 2.2 seconds opens TuTuMainActivity and
 * finishes itself, so pressing back cannot return to it.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixnerex.app.R;

public class SplashActivity extends Activity {
    /**
     * Holds the delayed jump so that onDestroy can cancel it.
     */
    private final Handler handler = new Handler();

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 纯白根容器 + 居中全屏启动图
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFFFFFFFF); // 纯白背景
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.splash_full);
        // FIT_CENTER scales the image to fit without cropping, so any leftover area shows the
        // white background.
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER); // 等比整图居中无裁切
        root.addView(iv, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        // 2.2s 后跳主页
        handler.postDelayed(new Runnable() { @Override public void run() {
            startActivity(new Intent(SplashActivity.this, TuTuMainActivity.class));
            finish();
        }}, 2200);
    }

    // Leaving the splash during the delay cancels the jump to the main screen.
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
