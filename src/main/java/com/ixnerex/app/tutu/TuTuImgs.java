package com.ixnerex.app.tutu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ixnerex.app.R;
import com.ixnerex.app.tutu.model.Goods;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 图途图片：
 *  - goods: 商品占位图（按序号循环取 tu_goods_1..6）
 *  - av:    头像占位图（按序号循环取 tu_av_1..4）
 *  - setGoods: 商品图统一入口 —— 先铺占位，有真实地址再覆盖
 *  - absUrl:   将以 / 开头的相对路径补成绝对 URL
 *  - loadUrl:  轻量网络图加载（后台线程下载 + 内存/磁盘缓存，无第三方库）
 */
public final class TuTuImgs {

    // 商品占位图：序号取模后对应 goods_1..6
    private static final int[] GOODS = {
            R.drawable.tu_goods_1, R.drawable.tu_goods_2, R.drawable.tu_goods_3,
            R.drawable.tu_goods_4, R.drawable.tu_goods_5, R.drawable.tu_goods_6
    };
    // 头像占位图：序号取模后对应 tu_av_1..4
    private static final int[] AVS = {
            R.drawable.tu_av_1, R.drawable.tu_av_2, R.drawable.tu_av_3, R.drawable.tu_av_4
    };

    // 内存缓存 + 主线程 Handler（网络图加载用，无第三方库）
    private static final Map<String, Bitmap> MEM = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private TuTuImgs() {}

    public static int goods(int typeCode) {
        int n = GOODS.length;
        // The double modulo keeps negative codes in range. For example, -1 gives ((-1 % 6) + 6) %
        // 6 = 5, which is tu_goods_6, and 7 gives 1, which is tu_goods_2.
        return GOODS[((typeCode % n) + n) % n];
    }

    public static int av(int avatarCode) {
        int n = AVS.length;
        // Uses the same wrap as goods. For example, -5 gives ((-5 % 4) + 4) % 4 = 3, which is
        // tu_av_4.
        return AVS[((avatarCode % n) + n) % n];
    }

    /**
     * 商品图统一入口：先按序号占位，再尝试真实地址（goods.imgUri）覆盖。
     *  - 先同步铺上占位图
     *  - imgUri 为 http(s) 地址 → loadUrl 异步加载，加载完再替换占位
     *  - 其他 imgUri → 先按本地文件路径同步解码，失败再按 Uri 设置
     *  - imgUri 空 → 只显示占位
     */
    public static void setGoods(ImageView iv, Goods g) {
        // The placeholder goes in first, so a failed or slow real image still leaves a picture on
        // screen. A null goods uses index 0. Clearing the tag stops a download still pending for
        // the view's earlier item from overwriting this one.
        iv.setImageResource(goods(g == null ? 0 : g.imgIdx));     // 占位图兜底
        iv.setTag(null);
        if (g == null || g.imgUri == null || g.imgUri.length() == 0) return;
        String u = g.imgUri;
        if (u.startsWith("http://") || u.startsWith("https://")) {
            loadUrl(iv, u);                                        // 绝对链接 → 异步网络加载
            return;
        }
        try {                                                      // 本地文件路径 → 同步解码
            Bitmap bm = BitmapFactory.decodeFile(u);
            if (bm != null) { iv.setImageBitmap(bm); return; }
        } catch (Exception ignored) {}
        // decodeFile returns null for a path it cannot read, so strings that are not file paths
        // reach this Uri fallback.
        try { iv.setImageURI(Uri.parse(u)); } catch (Exception ignored) {}
    }

    /** 相对路径补成绝对 URL：以 / 开头的拼到服务域名，已是 http(s) 的原样返回 */
    public static String absUrl(String u) {
        if (u == null) return "";
        u = u.trim();
        if (u.length() == 0) return "";
        if (u.startsWith("http://") || u.startsWith("https://")) return u;
        // Only a leading slash gets the service host. Other relative strings come back trimmed but
        // otherwise unchanged.
        if (u.charAt(0) == '/') return "https://shop.example" + u;
        return u;
    }

    /**
     * 网络图按需加载（后台线程下载，主线程回显；免第三方库）。
     * 已缓存（内存/磁盘）直接复用；url 非法/下载失败 → 保持原占位图不覆盖。
     */
    public static void loadUrl(final ImageView iv, final String url) {
        if (iv == null || url == null || url.length() == 0) return;
        // 同 View 快速换 url（滚动复用）时靠 tag 防串图
        iv.setTag(url);
        final Bitmap cached = MEM.get(url);
        if (cached != null) { iv.setImageBitmap(cached); return; }
        new Thread(new Runnable() {
            public void run() {
                Bitmap bm = null;
                try {
                    File f = cacheFile(iv.getContext(), url);
                    if (f.exists() && f.length() > 0) {
                        bm = BitmapFactory.decodeFile(f.getAbsolutePath());
                    }
                    if (bm == null) {
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(15000);
                        conn.setInstanceFollowRedirects(true);
                        conn.connect();
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buf = new byte[8192]; int n;
                        try { while ((n = in.read(buf)) > 0) bos.write(buf, 0, n); }
                        finally { in.close(); conn.disconnect(); }
                        byte[] data = bos.toByteArray();
                        bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                        // Only bytes that decode are written to disk, so an undecodable response
                        // is never cached. A cached file that no longer decodes leaves bm null and
                        // leads to a fresh download.
                        if (bm != null) save(f, data);              // 落盘缓存
                    }
                } catch (Exception e) {
                    bm = null;                                       // 加载失败 → 留占位
                }
                if (bm == null) return;
                // Every entry is dropped once more than 60 are held, so the map never holds more
                // than 61 bitmaps. Loads on other threads wait on the map's lock.
                synchronized (MEM) {
                    if (MEM.size() > 60) MEM.clear();                // 简单防膨胀
                    MEM.put(url, bm);
                }
                final Bitmap fb = bm;
                // The view is only touched on the main thread. The tag check drops the result if
                // the view has since been given another url.
                MAIN.post(new Runnable() { public void run() {
                    Object t = iv.getTag();
                    if (t != null && t.equals(url)) iv.setImageBitmap(fb);
                }});
            }
        }).start();
    }

    private static File cacheFile(Context ctx, String url) {
        File dir = new File(ctx.getCacheDir(), "gsimg");
        if (!dir.exists()) dir.mkdirs();
        // The file name depends only on the url's hashCode, so the same url maps to the same file
        // under cacheDir/gsimg. The directory is created on first use.
        return new File(dir, Math.abs(url.hashCode()) + ".img");
    }

    private static void save(File f, byte[] data) {
        // A failed write closes the stream and drops the partial file, so it is downloaded again.
        try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(data); fos.flush(); }
        catch (Exception ignored) { f.delete(); }
    }
}
