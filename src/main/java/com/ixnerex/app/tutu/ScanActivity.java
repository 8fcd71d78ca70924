/*
 * Reads a QR code from the camera preview and sends the token in it to HttpApi to confirm a
 * web-page login for the signed-in user. The surface callbacks drive the camera: surfaceCreated
 * either requests camera permission or calls bindPreview, which opens and configures the camera,
 * starts a repeating autofocus task and routes preview frames to onPreviewFrame. Frames go through
 * tryDecode into the QR-only reader built in onCreate, and the first text decoded reaches
 * onScanned. The decoding flag drops frames while one is being decoded, and finished, once set,
 * blocks further scans and any camera reopen.
 */
package com.ixnerex.app.tutu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 扫一扫：扫网页端登录页二维码 → 确认登录。
 * 内置 ZXing core（无系统依赖），用 Camera API 取预览帧解码，仅支持 QR。
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Kept so that the permission result and onResume can bind the preview to the same surface
     * after surfaceCreated has already run.
     */
    private SurfaceHolder holder;
    /**
     * Null whenever no camera is open. bindPreview returns early while it is set, and closeCamera
     * nulls it after release.
     */
    private Camera camera;
    private MultiFormatReader reader;
    /**
     * True while a frame is being decoded, so frames that arrive meanwhile are dropped rather than
     * decoded in parallel.
     */
    private boolean decoding = false;
    /**
     * Set once in onScanned and never cleared. After that, frames, focus ticks and bindPreview all
     * return without doing anything.
     */
    private boolean finished = false;
    /**
     * Mirrors the flash mode last written. closeCamera reads it to switch the light off before the
     * camera is released.
     */
    private boolean torchOn = false;
    private TextView torchBtn;
    private final Handler handler = new Handler();
    /**
     * The task reposts itself on handler. closeCamera removes it and sets it to null, which ends
     * the loop.
     */
    private Runnable focusTask;

    public static void start(Context ctx) {
        ctx.startActivity(new Intent(ctx, ScanActivity.class));
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = TuTuUi.pageRoot(this);
        LinearLayout title = TuTuUi.titleBar(this, "扫一扫");
        // 标题栏加「开灯」按钮（手电筒）
        torchBtn = new TextView(this);
        torchBtn.setText("🔦 开灯");
        torchBtn.setTextSize(13);
        torchBtn.setTextColor(0xFF0E9F8E);
        torchBtn.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        torchBtn.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 6), TuTuUi.dp(this, 10), TuTuUi.dp(this, 6));
        torchBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleTorch(); }
        });
        // 标题栏第二个子视图改为占满剩余宽度，让按钮靠右
        View titleText = title.getChildAt(1);
        titleText.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        // Values of -2 are WRAP_CONTENT, so the button keeps its own size at the right end once
        // the title text takes the spare width.
        title.addView(torchBtn, new LinearLayout.LayoutParams(-2, -2));
        root.addView(title);

        TextView tip = TuTuUi.tv(this, "请扫描网页端登录页的二维码（对准后自动识别，夜间可点右上角开灯）", 12, 0xFF7A8A9A, false);
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 8), TuTuUi.dp(this, 12), TuTuUi.dp(this, 8));
        root.addView(tip);

        FrameLayout cam = new FrameLayout(this);
        SurfaceView sv = new SurfaceView(this);
        holder = sv.getHolder();
        // Registering this activity as the callback is what starts the camera, because
        // surfaceCreated fires once the view's surface exists.
        holder.addCallback(this);
        cam.addView(sv, new FrameLayout.LayoutParams(-1, -1));
        // 取景框：居中绘制扫描框四角
        cam.addView(new View(this) {
            @Override protected void onDraw(Canvas c) {
                super.onDraw(c);
                int w = getWidth(), h = getHeight();
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setStyle(Paint.Style.STROKE);
                p.setColor(0xFF0E9F8E); p.setStrokeWidth(TuTuUi.dp(ScanActivity.this, 3));
                // The frame side is three quarters of the shorter side. On a 1080x1600 view, size
                // is 810, left is 135 and top is 395.
                int size = Math.min(w, h) * 3 / 4;
                int left = (w - size) / 2, top = (h - size) / 2, right = left + size, bottom = top + size;
                // Length of each arm of the four corner marks.
                int cut = TuTuUi.dp(ScanActivity.this, 22);
                c.drawLine(left, top, left + cut, top, p); c.drawLine(left, top, left, top + cut, p);
                c.drawLine(right, top, right - cut, top, p); c.drawLine(right, top, right, top + cut, p);
                c.drawLine(left, bottom, left + cut, bottom, p); c.drawLine(left, bottom, left, bottom - cut, p);
                c.drawLine(right, bottom, right - cut, bottom, p); c.drawLine(right, bottom, right, bottom - cut, p);
            }
        }, new FrameLayout.LayoutParams(-1, -1));
        // Height 0 with weight 1 gives the camera area all the height left under the title bar and
        // the tip.
        root.addView(cam, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        // 准备 ZXing 解码器，仅识别 QR
        reader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        // TRY_HARDER makes ZXing spend more time per frame in exchange for finding codes it would
        // otherwise miss.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Setting the hints once lets decodeWithState reuse them for every frame without passing
        // them again.
        reader.setHints(hints);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] g) {
        super.onRequestPermissionsResult(code, p, g);
        // Request code 100 matches the one passed in surfaceCreated.
        if (code == 100) {
            if (g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) {
                // The surface already exists at this point, so the preview is bound here instead
                // of waiting for another surfaceCreated.
                if (holder != null) bindPreview(holder);
            } else {
                TuTuUi.toast(this, "需要相机权限才能扫码");
                finish();
            }
        }
    }

    @Override public void surfaceCreated(SurfaceHolder h) {
        // Runtime permission checks exist only from API 23; older versions grant CAMERA at install
        // time.
        if (Build.VERSION.SDK_INT >= 23 &&
                checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Returns with no camera open; onRequestPermissionsResult continues the binding or
            // closes the screen.
            requestPermissions(new String[]{ Manifest.permission.CAMERA }, 100);
            return;
        }
        bindPreview(h);
    }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {}
    /**
     * Releasing here keeps the camera from outliving the surface it draws to.
     */
    @Override public void surfaceDestroyed(SurfaceHolder h) { closeCamera(); }

    private void bindPreview(SurfaceHolder h) {
        // This guard makes repeated calls harmless, since surfaceCreated, the permission result
        // and onResume can each call it. It also stops a camera from reopening after a scan has
        // finished.
        if (camera != null || finished) return;
        try {
            // Camera.open with no argument opens the first back-facing camera. Any exception from
            // here on lands in the catch, which shows a toast and closes the screen.
            camera = Camera.open();
            camera.setPreviewDisplay(h);
            Camera.Parameters p = camera.getParameters();
            // 选宽度不超过 1280px 的最大预览尺寸
            List<Camera.Size> sizes = p.getSupportedPreviewSizes();
            Camera.Size picked = null;
            // Keeps the largest area among sizes at most 1280 wide. From 1920x1080, 1280x720 and
            // 640x480 it picks 1280x720, because 921600 is greater than 307200.
            for (Camera.Size s : sizes) {
                if (s.width <= 1280 && (picked == null || s.width * s.height > picked.width * picked.height)) picked = s;
            }
            // If every size is wider than 1280, the first size listed is used instead.
            if (picked == null && sizes != null && !sizes.isEmpty()) picked = sizes.get(0);
            if (picked != null) p.setPreviewSize(picked.width, picked.height);
            // In NV21 the first width*height bytes are the luminance plane, which is what
            // PlanarYUVLuminanceSource reads.
            p.setPreviewFormat(ImageFormat.NV21);
            // 对焦模式：优先连续对焦，其次自动对焦
            List<String> focusModes = p.getSupportedFocusModes();
            if (focusModes != null) {
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
            camera.setParameters(p);
            // Rotates only the on-screen preview to portrait. The frame bytes passed to
            // onPreviewFrame stay in sensor orientation.
            camera.setDisplayOrientation(90);
            // 每 1.5s 主动触发一次自动对焦
            focusTask = new Runnable() {
                @Override public void run() {
                    // Returning without reposting ends the loop once the camera is gone or a code
                    // has been read.
                    if (camera == null || finished) return;
                    try {
                        // The focus result is ignored; the call only retriggers focusing, and any
                        // exception is swallowed so the loop keeps running.
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override public void onAutoFocus(boolean success, Camera c) {
                            }
                        });
                    } catch (Exception ignored) {}
                    handler.postDelayed(this, 1500);
                }
            };
            // The first focus runs 300 ms after setup, and later ones run every 1500 ms through
            // the repost inside run.
            handler.postDelayed(focusTask, 300);
            // The preview callback is registered before startPreview so that frames reach
            // onPreviewFrame from the start.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            TuTuUi.toast(this, "无法打开相机");
            finish();
        }
    }

    /** 切换手电筒（暗光补光）。仅作为参数切换，不影响解码回调 */
    private void toggleTorch() {
        if (camera == null) { TuTuUi.toast(this, "相机尚未就绪"); return; }
        try {
            Camera.Parameters p = camera.getParameters();
            List<String> modes = p.getSupportedFlashModes();
            if (modes == null) { TuTuUi.toast(this, "本机不支持闪光灯"); return; }
            // Turning the light off needs no support check, because torchOn only becomes true when
            // TORCH was listed.
            if (torchOn) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                torchOn = false;
                torchBtn.setText("🔦 开灯");
            } else if (modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                torchOn = true;
                torchBtn.setText("🔦 关灯");
            } else {
                TuTuUi.toast(this, "本机不支持手电筒模式"); return;
            }
            // Parameter changes take effect only once they are written back to the camera.
            camera.setParameters(p);
        } catch (Exception e) {
            TuTuUi.toast(this, "闪光灯切换失败");
        }
    }

    private void closeCamera() {
        // Removing the focus task first keeps it from calling autoFocus on a released camera.
        if (focusTask != null) { handler.removeCallbacks(focusTask); focusTask = null; }
        if (camera != null) {
            try {
                // 释放前先关闭手电筒
                if (torchOn) {
                    Camera.Parameters p = camera.getParameters();
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(p);
                    torchOn = false;
                }
                // Clearing the preview callback before stop and release keeps further frames from
                // reaching onPreviewFrame.
                camera.setPreviewCallback(null); camera.stopPreview(); camera.release();
            } catch (Exception ignored) {}
            // Set to null even when the calls above threw, so a later bindPreview can open a fresh
            // camera.
            camera = null;
        }
    }

    /** 预览帧回调：NV21 → ZXing 解码，识别到 QR 后交给 onScanned */
    @Override public void onPreviewFrame(byte[] data, Camera cam) {
        if (decoding || finished || data == null) return;
        decoding = true;
        try {
            // The size is read from the live parameters, so the buffer dimensions match what
            // bindPreview actually set.
            Camera.Size size = cam.getParameters().getPreviewSize();
            int w = size.width, h = size.height;
            Result r = tryDecode(data, w, h, 0, 0, w, h);
            // 整帧失败再试中心 70% 区域
            if (r == null) {
                // Crops a centered region at 70% of each side. For 1280x720 the region is 896x504,
                // starting at left 192 and top 108.
                int rw = w * 7 / 10, rh = h * 7 / 10;
                r = tryDecode(data, w, h, (w - rw) / 2, (h - rh) / 2, rw, rh);
            }
            if (r != null && r.getText() != null) onScanned(r.getText());
        } catch (Exception ignored) {
        } finally { decoding = false; }
    }

    /**
     * Wraps the given rectangle of the full NV21 frame as luminance without mirroring it,
     * binarizes it and decodes it. Any exception, including the one ZXing throws when no code is
     * found, becomes null.
     */
    private Result tryDecode(byte[] data, int fullW, int fullH, int left, int top, int regionW, int regionH) {
        try {
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                    data, fullW, fullH, left, top, regionW, regionH, false);
            BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(src));
            return reader.decodeWithState(bmp);
        } catch (Exception e) {
            return null;
        }
    }

    /** 识别到内容：从 URL 提取 token=xxx；交给接口 confirm */
    private void onScanned(String text) {
        // The finished check guards against a second call from a frame that was already being
        // decoded.
        if (finished) return;
        finished = true;
        // Closing the camera first stops more frames and the focus loop before the network request
        // starts.
        closeCamera();
        // 提取 token（兼容纯 token 或带 token= 参数的链接）
        String token = text;
        // For text such as login?token=abc&x=1 the token becomes abc; text without token= is sent
        // whole.
        int idx = text.indexOf("token=");
        if (idx >= 0) {
            token = text.substring(idx + 6);
            int amp = token.indexOf('&');
            // Cutting only when amp is above 0 means an empty value right after token= leaves the
            // rest of the string uncut.
            if (amp > 0) token = token.substring(0, amp);
        }
        int uid = Session.getUserId(this);
        // An id of zero or less means there is no app login. The camera stays closed because
        // finished is already set.
        if (uid <= 0) {
            TuTuUi.alert(this, "❌", 0xFFFF5A5A, "未登录",
                    "请先在 APP 登录后再扫码登录网页端（商城/店铺后台）。",
                    "知道了", null, "");
            return;
        }
        TuTuUi.toast(this, "正在确认登录…");
        final String tk = token;
        // The network call runs off the main thread, and its result is shown through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override public void run() {
                final JSONObject resp = HttpApi.confirmQrLogin(uid, tk);
                runOnUiThread(new Runnable() { @Override public void run() {
                    // Success requires the response's ok field to be true, defaulting to false
                    // when it is missing. On failure a null response shows a network error and
                    // otherwise the server's msg is shown. Closing the dialog finishes the
                    // activity.
                    boolean ok = resp != null && resp.optBoolean("ok", false);
                    TuTuUi.alert(ScanActivity.this,
                            ok ? "✅" : "❌",
                            ok ? 0xFF0E9F8E : 0xFFFF5A5A,
                            ok ? "登录成功" : "登录失败",
                            ok ? "网页端已成功登录" : (resp == null ? "网络异常" : resp.optString("msg", "扫码登录失败")),
                            "完成",
                            new Runnable() { @Override public void run() { finish(); } }, "");
                }});
            }
        }).start();
    }

    /**
     * Releases the camera while the activity is in the background.
     */
    @Override protected void onPause() { super.onPause(); closeCamera(); }
    // Reopens the camera that onPause released when the surface outlived the pause.
    @Override protected void onResume() {
        super.onResume();
        // Rebinds only when the surface is still valid and permission is held; otherwise
        // surfaceCreated or the permission result takes care of it.
        if (holder != null && holder.getSurface() != null && holder.getSurface().isValid() && (Build.VERSION.SDK_INT < 23
                || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) bindPreview(holder);
    }
    @Override protected void onDestroy() { super.onDestroy(); closeCamera(); }
}
