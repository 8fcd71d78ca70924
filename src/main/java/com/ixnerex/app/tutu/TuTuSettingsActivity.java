/*
 * Builds a settings screen in code from small view helpers: cards of navigation rows, a version
 * row and a logout button. The version row starts an update flow. checkUpdate fetches version info
 * on a worker thread and compares it with CURRENT_VERSION through sameVersion. On a mismatch with
 * a URL it calls downloadAndInstall, which saves the APK under the app's external files directory
 * and then hands it to installApk. installApk launches the system installer, or, on Android 8+
 * without install permission, the permission screen. Each network step runs on its own thread and
 * returns to the UI thread for toasts and intents. Logout asks for confirmation, clears the
 * session and restarts at the login screen in a fresh task.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.LoginActivity;
import com.ixnerex.app.Session;
import com.ixnerex.app.tutu.model.MockData;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/** 设置页 */
public class TuTuSettingsActivity extends Activity {
    public static void start(Context c) { c.startActivity(new Intent(c, TuTuSettingsActivity.class)); }

    /**
     * Converts dp to pixels with rounding to the nearest value. For example, 7dp at density 1.5
     * gives 10.5 + 0.5 = 11.
     */
    int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * The corner radius r is given in dp.
     */
    GradientDrawable round(int color, int r) { GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(r)); return g; }
    /**
     * setTextSize(float) interprets sp as scaled pixels.
     */
    TextView tv(String t, int sp, int color, boolean bold) {
        TextView v = new TextView(this); v.setText(t); v.setTextSize(sp); v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD)); return v;
    }
    /**
     * Makes a full-width horizontal row with its children centred vertically.
     */
    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); l.setLayoutParams(new LinearLayout.LayoutParams(-1, -2)); return l; }
    /**
     * Makes a white card with 12dp corners and a 12dp gap below it, which separates stacked cards.
     */
    private LinearLayout groupCard() { LinearLayout g = new LinearLayout(this); g.setOrientation(LinearLayout.VERTICAL); g.setBackground(round(0xFFffffff, 12)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, 0, 0, dp(12)); g.setLayoutParams(lp); return g; }

    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF5F6F8);

        LinearLayout title = row();
        title.setBackgroundColor(Color.WHITE); title.setPadding(dp(6), dp(10), dp(14), dp(10));
        TextView back = tv("‹", 24, 0xFF12324B, true); back.setPadding(dp(12), dp(6), dp(12), dp(6));
        // The back arrow simply finishes this activity.
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        title.addView(back);
        TextView tt = tv("设置", 17, 0xFF12324B, true);
        title.addView(tt, new LinearLayout.LayoutParams(0, -2, 1f));
        root.addView(title);

        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(12), dp(12), dp(12), dp(20));
        // FrameLayout params are used because ScrollView is a FrameLayout subclass.
        sv.addView(list, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout g1 = groupCard();
        // The 实名认证 row goes through showVerifyDialog rather than starting an activity directly.
        g1.addView(itemRow("实名认证", new View.OnClickListener() { public void onClick(View v) { showVerifyDialog(); } }));
        g1.addView(itemRow("账号安全", new View.OnClickListener() { public void onClick(View v) { TuTuAccountSafeActivity.start(TuTuSettingsActivity.this); } }));
        g1.addView(itemRow("消息通知", new View.OnClickListener() { public void onClick(View v) { TuTuNotifyActivity.start(TuTuSettingsActivity.this); } }));
        list.addView(g1);

        LinearLayout g2 = groupCard();
        g2.addView(itemRow("关于我们", new View.OnClickListener() { public void onClick(View v) { TuTuAboutActivity.start(TuTuSettingsActivity.this); } }));
        g2.addView(itemRow("隐私政策", new View.OnClickListener() { public void onClick(View v) { TuTuPolicyActivity.start(TuTuSettingsActivity.this, "隐私政策"); } }));
        // Document pages take a content key plus the title shown.
        g2.addView(itemRow("用户协议", new View.OnClickListener() { public void onClick(View v) { TuTuDocActivity.start(TuTuSettingsActivity.this, "user_agreement", "用户协议"); } }));
        g2.addView(itemRow("消费者权益", new View.OnClickListener() { public void onClick(View v) { TuTuDocActivity.start(TuTuSettingsActivity.this, "consumer_rights", "消费者权益"); } }));
        list.addView(g2);

        LinearLayout g3 = groupCard();
        LinearLayout ver = row(); ver.setPadding(dp(14), dp(14), dp(14), dp(14));
        ver.addView(tv("检查更新", 14, 0xFF1A2233, false), new LinearLayout.LayoutParams(0, -2, 1f));
        // Shows the built-in CURRENT_VERSION. A tap anywhere on the row runs checkUpdate.
        ver.addView(tv(CURRENT_VERSION, 13, 0xFF999999, false));
        ver.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { checkUpdate(); } });
        g3.addView(ver);
        list.addView(g3);

        TextView logout = tv("退出登录", 15, 0xFFffffff, true);
        logout.setBackground(round(0xFF1F2933, 8)); logout.setGravity(Gravity.CENTER);
        logout.setPadding(0, dp(13), 0, dp(13));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(24);
        logout.setLayoutParams(lp);
        logout.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // The logout steps are in the Runnable given to TuTuUi.alert together with the 确定
            // label.
            TuTuUi.alert(TuTuSettingsActivity.this, "?", 0xFF3D7EF7, "退出登录", MockData.cfg("TuTuSettingsActivity_S1"), "确定", new Runnable() { public void run() {
                Session.logout(TuTuSettingsActivity.this);
                Intent it = new Intent(TuTuSettingsActivity.this, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK removes the existing activities in the task,
                // so Back cannot return to signed-in screens after logout.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(it); finish(); } }, "取消"); }
        });
        list.addView(logout);

        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
    }

    /**
     * Builds a clickable row with a weighted label and a trailing arrow; the caller supplies the
     * click action.
     */
    private View itemRow(String name, View.OnClickListener click) {
        LinearLayout r = row(); r.setPadding(dp(14), dp(15), dp(14), dp(15));
        r.addView(tv(name, 14, 0xFF1A2233, false), new LinearLayout.LayoutParams(0, -2, 1f));
        r.addView(tv("›", 15, 0xFFcccccc, false));
        r.setOnClickListener(click); return r;
    }
    private void showVerifyDialog() {
        // 先拉取最新资料，再打开实名认证弹窗
        Toast.makeText(this, "正在获取实名资料…", Toast.LENGTH_SHORT).show();
        // Uses the model Session, not the com.ixnerex.app.Session used for logout. The dialog
        // opens only after the sync callback, and runOnUiThread puts it on the main thread
        // whichever thread runs the callback.
        com.ixnerex.app.tutu.model.Session.syncFromCloud(this, new Runnable() { public void run() {
            runOnUiThread(new Runnable() { public void run() {
                TuTuUi.showVerify(TuTuSettingsActivity.this, "实名认证", MockData.cfg("TuTuSettingsActivity_S2"), "提交认证", new Runnable() { public void run() {
                    // 提交后重新同步一次资料
                    com.ixnerex.app.tutu.model.Session.syncFromCloud(TuTuSettingsActivity.this); } });
            }});
        }});
    }
    /**
     * Pairs a fixed 72dp label with an EditText that takes the remaining width.
     */
    private View field2(String label, EditText et, String hint) {
        LinearLayout l = row(); l.setPadding(0, dp(12), 0, 0);
        l.addView(tv(label, 13, 0xFF1A2233, false), new LinearLayout.LayoutParams(dp(72), -2));
        et.setHint(hint); et.setHintTextColor(0xFFbbbbbb); et.setTextSize(13); et.setBackgroundColor(Color.TRANSPARENT); et.setSingleLine();
        l.addView(et, new LinearLayout.LayoutParams(0, -2, 1f)); return l;
    }

    /*** 当前版本号 ***/
    private static final String CURRENT_VERSION = "V20261128e";

    /** 比较版本号，忽略大小写与 V 字母（V20261128c == v20261128c） */
    private boolean sameVersion(String a, String b) {
        // Nulls become empty strings, then every V or v is removed anywhere in the string, not
        // just at the start. For example, "V20261128e" and "v20261128E" both reduce to 20261128e
        // and compare equal ignoring case.
        if (a == null) a = ""; if (b == null) b = "";
        return a.trim().replace("V", "").replace("v", "").trim()
                .equalsIgnoreCase(b.trim().replace("V", "").replace("v", "").trim());
    }

    /** 检查更新：从服务器取最新版本号+下载地址，对比 CURRENT_VERSION；有新版则下载 APK 并调起安装 */
    private void checkUpdate() {
        Toast.makeText(this, "正在检查更新…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() { public void run() {
            // The blocking call runs on this worker thread; a null result produces the failure
            // toast.
            final JSONObject info = HttpApi.version();
            runOnUiThread(new Runnable() { public void run() {
                if (info == null) { Toast.makeText(TuTuSettingsActivity.this, MockData.cfg("TuTuSettingsActivity_S5"), Toast.LENGTH_SHORT).show(); return; }
                // Missing fields become empty strings. An empty version never equals
                // CURRENT_VERSION, so the URL check decides what happens next.
                String latest = info.optString("version", "");
                String url = info.optString("url", "");
                // Only equality is tested, so any differing version string, including an older
                // one, leads to a download.
                if (sameVersion(latest, CURRENT_VERSION)) {
                    Toast.makeText(TuTuSettingsActivity.this, "已是最新版本（" + CURRENT_VERSION + "）", Toast.LENGTH_SHORT).show();
                } else if (url.length() > 0) {
                    downloadAndInstall(url, latest);
                } else {
                    Toast.makeText(TuTuSettingsActivity.this, "发现新版本 " + latest + "，暂无可下载地址", Toast.LENGTH_SHORT).show();
                }
            }});
        }}).start();
    }

    /** 下载 APK 到应用外部目录，完成后调起系统安装 */
    private void downloadAndInstall(final String url, final String latest) {
        Toast.makeText(this, "发现新版本 " + latest + "，正在下载…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() { public void run() {
            final File dir = new File(getExternalFilesDir(null), "apk");
            if (!dir.exists()) dir.mkdirs();
            // The file name embeds the server's version string unchanged.
            final File apk = new File(dir, "ixnerex_" + latest + ".apk");
            // isDirectChild runs first, so the download happens only when the resolved file sits
            // directly in the apk directory. A version containing "/" or ".." resolves elsewhere
            // and yields false.
            final boolean ok = isDirectChild(dir, apk) && HttpApi.downloadFile(url, apk);
            runOnUiThread(new Runnable() { public void run() {
                if (!ok) { Toast.makeText(TuTuSettingsActivity.this, MockData.cfg("TuTuSettingsActivity_S6"), Toast.LENGTH_SHORT).show(); return; }
                Toast.makeText(TuTuSettingsActivity.this, MockData.cfg("TuTuSettingsActivity_S7"), Toast.LENGTH_SHORT).show();
                // The APK is handed to the installer on the UI thread after a successful download.
                installApk(apk);
            }});
        }}).start();
    }

    /** 文件是否直接位于目录 dir 之下 */
    private static boolean isDirectChild(File dir, File f) {
        try {
            // Canonical paths resolve ".." segments and symbolic links before the parent is
            // compared. An IOException counts as not a child.
            return dir.getCanonicalFile().equals(f.getCanonicalFile().getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /** 调起系统安装：Android 8+ 先检查“安装未知应用”权限，没有就跳系统开关让用户开 */
    private void installApk(File apk) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This permission check applies only from API 26.
                if (!getPackageManager().canRequestPackageInstalls()) {
                    Intent open = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName()));
                    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(open);
                    Toast.makeText(this, MockData.cfg("TuTuSettingsActivity_S8"), Toast.LENGTH_LONG).show();
                    // After sending the user to the permission screen, the method returns without
                    // installing. Nothing resumes the install, so checkUpdate has to run again.
                    return;
                }
            }
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The installer receives a content URI built from the fixed authority and the file
            // name, together with read permission, instead of a file path.
            Uri fu = Uri.parse("content://com.ixnerex.app.fileprovider/" + apk.getName());
            it.setDataAndType(fu, "application/vnd.android.package-archive");
            startActivity(it);
        } catch (Exception e) {
            // Any failure, such as no activity being able to handle the intent, is shown with the
            // exception message.
            Toast.makeText(this, "无法调起安装器：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
