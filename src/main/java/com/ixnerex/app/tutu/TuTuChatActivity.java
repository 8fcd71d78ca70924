/*
 * Runs a one-to-one chat screen that works either locally, where sent text only appears on screen,
 * or against the server when a positive peer uid is supplied. Callers go through start or
 * startWithGoods, which put the peer name, uid and optional product details in the Intent.
 * onCreate then reads them into fields and builds the whole view tree in code. In server mode onCreate
 * loads the history and starts a 4-second poll on the main-thread handler. Every send, upload or
 * poll ends in loadHistory, which fetches on a worker thread and rebuilds the bubble list on the
 * main thread only when a message signature changes; tagged bodies such as [image], [voice] and
 * [video] are rendered by bubble as image, voice or video views.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.Api;
import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;
import com.ixnerex.app.tutu.model.MockData;

import org.json.JSONObject;

/**
 * 聊天页：支持两种模式
 *  - 本地模拟模式（无传入 otherUserId 或 id=0）：发送的内容只在本地显示
 *  - 真实模式：传入真实 sellerUid，走服务端聊天接口 Api.listMessages + Api.sendMessage，
 *    每 4 秒轮询刷新，实现与卖家的真实沟通。
 */
public class TuTuChatActivity extends Activity {
    /**
     * Launch arguments, put in the Intent by start or startWithGoods and read in onCreate, so each
     * instance (also one recreated later) shows the chat it was opened for.
     */
    private String nameExtra;   // 聊天对象（卖家店铺名/玩家名）
    /**
     * A value of zero or below selects the local mode in onCreate, because real is set to otherUid
     * > 0.
     */
    private int uidExtra;       // 真实对方 uid（0=模拟）
    // 商品上下文（从商品详情「聊聊」进入时携带，显示在聊天顶部）
    private String goodsTitle;
    private double goodsPrice;
    private String goodsImg;
    /**
     * Passes uid 0, so this entry always opens the local mode.
     */
    public static void start(Context c, String name) { start(c, name, 0); }
    public static void start(Context c, String name, int otherUserId) {
        // No product extras go in, so a plain chat never shows a product card.
        c.startActivity(new Intent(c, TuTuChatActivity.class).putExtra("name", name).putExtra("uid", otherUserId));
    }
    /** 从商品详情页「聊聊」进入，顶部展示商品卡片 */
    public static void startWithGoods(Context c, String name, int otherUserId,
                                      String goodsTitle, double goodsPrice, String goodsImg) {
        c.startActivity(new Intent(c, TuTuChatActivity.class).putExtra("name", name).putExtra("uid", otherUserId)
                .putExtra("goodsTitle", goodsTitle).putExtra("goodsPrice", goodsPrice).putExtra("goodsImg", goodsImg));
    }

    /**
     * Bound to the main looper so worker threads can post view updates through it, and so the
     * polling runnable also runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /** Posted (or run on the main thread) when a send or upload fails. */
    private final Runnable sendFailed = new Runnable() { public void run() { TuTuUi.toast(TuTuChatActivity.this, "发送失败，请稍后重试"); }};
    private LinearLayout msgs;
    private ScrollView body;
    private EditText input;
    /**
     * Assigned only in the server-mode branch of onCreate and stays 0 in local mode, which is why
     * startRecord always asks for login there.
     */
    private int myUid;            // 我的 uid（真实模式下）
    private int otherUid;         // 对方 uid
    private boolean real;         // 是否真实模式
    private String otherName = "";
    /**
     * Holds "count|lastSender|lastContent" from the last rendered list; send clears it to force
     * the next rebuild.
     */
    private String lastSig = "";  // 消息签名，用于判断是否有新消息，避免无意义重绘
    /**
     * Set by startPolling and cleared in onDestroy; once it reads false, the polling runnable
     * stops rescheduling itself.
     */
    private boolean polling;

    /**
     * Converts dp to pixels and rounds to the nearest pixel: at density 2.75, dp(10) = 27.5 + 0.5,
     * which gives 28 px.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Builds a filled rounded rectangle; the radius is given in dp and converted here.
     */
    GradientDrawable round(int color, int radius) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radius)); return g;
    }

    /**
     * size is in sp, as TextView.setTextSize takes it; bold swaps in the default bold typeface.
     */
    TextView tv(String s, int size, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(size); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        return t;
    }

    /**
     * Horizontal row that fills the parent width and wraps its content height (-1 and -2 are
     * MATCH_PARENT and WRAP_CONTENT).
     */
    LinearLayout row() {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
        r.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return r;
    }

    /**
     * Runs after onCreate and on every return to the screen, so the conversation is marked read
     * each time it becomes visible. It is skipped in local mode, where otherUid is 0.
     */
    @Override protected void onResume() {
        super.onResume();
        // 与对方的会话标记为已读，并刷新消息中心
        if (otherUid>0) MsgCenter.markRead(this, Session.getUserId(this), otherUid); // markRead refreshes the counts itself
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent in = getIntent();
        nameExtra = in.getStringExtra("name"); uidExtra = in.getIntExtra("uid", 0);
        goodsTitle = in.getStringExtra("goodsTitle"); goodsPrice = in.getDoubleExtra("goodsPrice", 0); goodsImg = in.getStringExtra("goodsImg");
        otherName = nameExtra == null ? "" : nameExtra;
        otherUid = uidExtra; real = otherUid > 0;
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFEDEDED);

        // 顶部栏：返回 + 对方名称/状态 + 举报
        LinearLayout top = row(); top.setGravity(Gravity.CENTER_VERTICAL); top.setBackgroundColor(0xFF10243A);
        top.setPadding(dp(14),dp(12),dp(14),dp(10));
        TextView back = tv("‹",22,0xFFFFFFFF,true); back.setPadding(dp(12),dp(6),dp(12),dp(6));
        back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ finish(); }});
        top.addView(back);
        LinearLayout titleBox = new LinearLayout(this); titleBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout nameRow = row();
        nameRow.addView(tv(otherName,15,0xFFFFFFFF,true));
        if (real) {
            TextView online = tv("在线",9,0xFF10243A,true); online.setBackground(round(0xFF3BE0C0,6)); online.setPadding(dp(5),dp(1),dp(5),dp(1));
            LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(-2,-2); op.leftMargin=dp(6); nameRow.addView(online, op);
        }
        titleBox.addView(nameRow);
        // The subtitle text comes from MockData.cfg, with the key chosen by mode.
        titleBox.addView(tv(MockData.cfg(real?"TuTuChatActivity_S1":"TuTuChatActivity_S2"),9,0xB0FFFFFF,false));
        top.addView(titleBox, new LinearLayout.LayoutParams(0,-2,1));
        // The report button only appears in server mode, because the report is filed against a
        // real peer uid.
        if (real && otherUid>0) {
            TextView report = tv("举报",13,0xFFFFFFFF,true); report.setBackground(round(0xFFFF5A5A,14)); report.setPadding(dp(12),dp(6),dp(12),dp(6));
            report.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ showReportDialog(); }});
            top.addView(report);
        }
        root.addView(top);

        TextView tip = tv(MockData.cfg("TuTuChatActivity_S3"),10,0xFFB02A20,false); tip.setBackgroundColor(0xFFFFF3D6); tip.setPadding(dp(12),dp(6),dp(12),dp(6));
        root.addView(tip);

        // 商品卡片：图片 + 标题 + 价格
        if (goodsTitle != null && goodsTitle.length()>0) {
            LinearLayout card = row(); card.setGravity(Gravity.CENTER_VERTICAL); card.setBackgroundColor(0xFFFFFFFF); card.setPadding(dp(12),dp(8),dp(12),dp(8));
            ImageView gi = new ImageView(this); gi.setLayoutParams(new LinearLayout.LayoutParams(dp(44),dp(44))); gi.setScaleType(ImageView.ScaleType.CENTER_CROP); gi.setBackgroundColor(0xFFEEEEEE);
            // Image loading failures are swallowed, which leaves the grey placeholder background
            // showing.
            if (goodsImg != null && goodsImg.length()>0) { try { TuTuImgs.loadUrl(gi, goodsImg); } catch (Exception e) {} }
            card.addView(gi);
            TextView gt = tv(goodsTitle,12,0xFF333333,false); gt.setMaxLines(2); gt.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(0,-2,1); gp.leftMargin=dp(8); card.addView(gt, gp);
            // The price is shown with two decimals, so 12.5 becomes ¥12.50.
            card.addView(tv("¥"+String.format("%.2f", goodsPrice),15,0xFFFF4D4F,true));
            root.addView(card);
        }

        body = new ScrollView(this);
        msgs = new LinearLayout(this); msgs.setOrientation(LinearLayout.VERTICAL); msgs.setPadding(dp(12),dp(10),dp(12),0);
        body.addView(msgs);
        // Height 0 with weight 1 lets the scroll area take all the space left between the header
        // parts and the input bar.
        root.addView(body, new LinearLayout.LayoutParams(-1,0,1));

        // Starts GONE and is toggled by the 😊 button in the input bar; it sits between the message
        // list and the bar.
        emojiPanel = new LinearLayout(this); emojiPanel.setOrientation(LinearLayout.VERTICAL); emojiPanel.setBackgroundColor(0xFFFFFFFF);
        emojiPanel.setPadding(0,dp(8),0,dp(8)); emojiPanel.setVisibility(View.GONE);
        String[] emojis = {"😀","😁","😂","😃","😄","😅",
                "😊","😍","😘","😎","😉","😜",
                "😝","😭","😡","😴","👍","👎",
                "👌","🙏","💪","🎉","❤\uFE0F","🔥",
                "⭐","💰","💯","✅"};
        HorizontalScrollView hs = new HorizontalScrollView(this);
        LinearLayout emojiRow = new LinearLayout(this); emojiRow.setOrientation(LinearLayout.HORIZONTAL);
        // em is final, so each click listener captures its own emoji. Tapping one sends it at once
        // through sendText instead of inserting it into the input.
        for (final String em : emojis) {
            TextView et = tv(em,22,0xFF333333,false); et.setGravity(Gravity.CENTER); et.setPadding(dp(9),dp(4),dp(9),dp(4));
            // 点表情直接发送
            et.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ sendText(em); }});
            emojiRow.addView(et);
        }
        hs.addView(emojiRow);
        emojiPanel.addView(hs);
        root.addView(emojiPanel);

        // 底部输入栏：表情 / 输入框 / 语音 / 媒体 / 发送
        LinearLayout bar = row(); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(0xFFF7F7F7); bar.setPadding(dp(10),dp(8),dp(10),dp(10));
        TextView emo = tv("😊",18,0xFF666666,false); emo.setGravity(Gravity.CENTER); emo.setPadding(dp(6),dp(4),dp(6),dp(4));
        emo.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ toggleEmojiPanel(); }});
        bar.addView(emo);
        input = new EditText(this); input.setHint("请输入消息…"); input.setHintTextColor(0xFFBBBBBB); input.setTextSize(13); input.setSingleLine();
        input.setBackground(round(0xFFFFFFFF,18)); input.setPadding(dp(12),dp(8),dp(12),dp(8));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(0,-2,1); ip.leftMargin=dp(6); bar.addView(input, ip);
        TextView mic = tv("🎤",18,0xFF666666,false); mic.setGravity(Gravity.CENTER); mic.setPadding(dp(6),dp(4),dp(6),dp(4));
        // 按住录音，松开（或取消）结束并发送
        mic.setOnTouchListener(new View.OnTouchListener(){public boolean onTouch(View v, MotionEvent e){
            // Returning true on DOWN claims the gesture, so the later UP or CANCEL reaches this
            // listener; moves in between return false and do nothing.
            if (e.getAction()==MotionEvent.ACTION_DOWN){ startRecord(); return true; }
            if (e.getAction()!=MotionEvent.ACTION_UP && e.getAction()!=MotionEvent.ACTION_CANCEL) return false;
            stopRecord(); return true;
        }});
        bar.addView(mic);
        TextView plus = tv("+",26,0xFF333333,true); plus.setGravity(Gravity.CENTER); plus.setPadding(dp(3),dp(0),dp(3),dp(0));
        plus.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ showMediaMenu(); }});
        bar.addView(plus);
        TextView sendBtn = tv("发送",13,0xFFFFFFFF,true); sendBtn.setBackground(round(0xFF0E9F8E,16)); sendBtn.setPadding(dp(14),dp(8),dp(14),dp(8));
        LinearLayout.LayoutParams sbp = new LinearLayout.LayoutParams(-2,-2); sbp.leftMargin=dp(6); sendBtn.setLayoutParams(sbp);
        sendBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ send(); }});
        bar.addView(sendBtn);
        root.addView(bar);
        setContentView(root);

        if (real) {
            myUid = Session.getUserId(this);
            // In server mode with no logged-in user, this shows the prompt, disables input and
            // returns before history loading and polling start, so nothing is ever fetched.
            if (myUid<=0) { msgs.addView(bubble(MockData.cfg("TuTuChatActivity_S4"),false)); input.setEnabled(false); return; }
            // This greeting is only a placeholder: the first loadHistory that returns messages
            // clears the list and replaces it.
            msgs.addView(bubble("您好，想了解「"+otherName+MockData.cfg("TuTuChatActivity_S5"),false));
            loadHistory();
            startPolling();
        } else {
            msgs.addView(bubble("欢迎来到"+otherName+MockData.cfg("TuTuChatActivity_S6"),false));
            msgs.addView(bubble(MockData.cfg("TuTuChatActivity_S7"),false));
        }
    }

    /**
     * Fetches the conversation on a new thread on each call. An exception or an empty list leaves
     * the current bubbles untouched, so the greeting or an optimistic bubble stays until the
     * server returns something.
     */
    private void loadHistory() {
        new Thread(new Runnable() { public void run() {
            final java.util.List<String[]> list;
            try {
                list = Api.listMessages(TuTuChatActivity.this, myUid, otherUid);
            } catch (Exception ex) { return; }
            if (list == null || list.isEmpty()) return;
            // 签名 = 条数 + 最后一条的发送者+内容 → 没变化就不刷新（避免抖动）
            final String sig = list.size() + "|" + list.get(list.size() - 1)[0] + "|" + list.get(list.size() - 1)[1];
            // The comparison runs before anything is posted, so a poll with no change costs no UI
            // work.
            if (sig.equals(lastSig)) return;
            handler.post(new Runnable() { public void run() {
                lastSig = sig;
                // Rebuilds the whole list from scratch, which also replaces locally added bubbles
                // with the server's copy.
                msgs.removeAllViews();
                for (String[] m : list) {
                    // m[0] is compared as text against myUid's decimal form to pick the side, and
                    // m[1] is the body handed to bubble.
                    boolean fromMe = String.valueOf(myUid).equals(m[0]);
                    msgs.addView(bubble(m[1], fromMe));
                }
                scrollToBottom();
            }});
        }}).start();
    }

    /**
     * The first fetch comes from onCreate. The first tick fires 4 s later and each tick reposts
     * itself, giving one loadHistory every 4 s while polling stays true.
     */
    private void startPolling() {
        polling = true;
        handler.postDelayed(new Runnable() { public void run() {
            if (!polling) return;
            loadHistory();
            handler.postDelayed(this, 4000);
        }}, 4000);
    }

    // 输入区的表情/工具面板
    private LinearLayout emojiPanel;

    /**
     * Shared entry for the send button and emoji taps; whitespace-only input is ignored.
     */
    private void send() {
        final String txt = input.getText().toString().trim();
        if (txt.length()==0) return;
        if (!real) {
            // 本地模拟：只在本地显示
            input.setText("");
            msgs.addView(bubble(txt, true));
            scrollToBottom();
            return;
        }
        // 真实：先校验登录 + 禁言，再发到服务端，发完后从服务端拉取最新消息显示
        if (myUid<=0) { TuTuUi.toast(this,"请先登录"); return; }
        // Login and mute are checked before the input is cleared, so a blocked user keeps the
        // typed text.
        if (MsgCenter.isMuted()) { TuTuUi.toast(this,"您已被平台禁言，暂时无法发言"); return; }
        input.setText("");
        msgs.addView(bubble(txt, true)); // 先本地显示，体验更快
        scrollToBottom();
        new Thread(new Runnable() { public void run() {
            // A failed send shows a toast. Clearing lastSig on the main thread afterwards forces the
            // following loadHistory to redraw even when the signature matches, so the list shows
            // what the server actually holds.
            long id = 0;
            try { id = Api.sendMessage(TuTuChatActivity.this, myUid, otherUid, txt); } catch (Exception ex) {}
            final boolean sent = id > 0;
            // 发后重新拉一次，确保状态与服务端一致
            handler.post(new Runnable() { public void run() { lastSig=""; loadHistory(); if (!sent) sendFailed.run(); }});
        }}).start();
    }

    /**
     * Posted to the ScrollView so the scroll happens after the newly added bubble has been laid
     * out.
     */
    private void scrollToBottom() { body.post(new Runnable() { public void run() { body.fullScroll(View.FOCUS_DOWN); }}); }

    /**
     * Builds one message row: me aligns it to the end in the coloured bubble, otherwise it goes to
     * the start in white. The tag wrapper on the body picks image, voice, video or plain text.
     */
    private View bubble(String txt, boolean me) {
        LinearLayout w = new LinearLayout(this); w.setOrientation(LinearLayout.HORIZONTAL);
        w.setGravity(me?Gravity.END:Gravity.START);
        w.setPadding(0,dp(6),0,0);
        // 图片消息：服务端存的是包装 "[img]url[/img]" 或 "[image]url[/image]"，渲染成图片而非文字
        if (txt != null && (txt.startsWith("[img]")||txt.startsWith("[image]")) && (txt.endsWith("[/img]")||txt.endsWith("[/image]"))) {
            // Tag lengths drive the substring: "[image]" is 7 and "[/image]" 8 characters, "[img]"
            // 5 and "[/img]" 6. So "[img]a.jpg[/img]" yields "a.jpg", which goes through
            // TuTuImgs.absUrl before loading.
            final String url = txt.startsWith("[image]") ? txt.substring(7, txt.length()-8) : txt.substring(5, txt.length()-6);
            ImageView iv = new ImageView(this);
            iv.setMaxWidth(dp(200)); iv.setMaxHeight(dp(200)); iv.setAdjustViewBounds(true);
            iv.setBackground(round(0xFFFFFFFF,10)); iv.setPadding(dp(4),dp(4),dp(4),dp(4));
            try { TuTuImgs.loadUrl(iv, TuTuImgs.absUrl(url)); } catch (Exception e) {}
            w.addView(iv);
        } else if (txt != null && txt.startsWith("[voice]") && txt.endsWith("[/voice]")) {
            // 语音消息：显示语音条
            final String vdata = txt.substring(7, txt.length()-8);
            // A voice body is "url|seconds" inside tags of 7 and 8 characters.
            // "[voice]v.m4a|3[/voice]" gives the url "v.m4a" and the label 3″; without a bar, the
            // whole body is the url and the label shows 1.
            final String vurl = vdata.contains("|") ? vdata.substring(0, vdata.indexOf('|')) : vdata;
            final String vdur = vdata.contains("|") ? vdata.substring(vdata.indexOf('|')+1) : "1";
            TextView vt = tv("🔊 "+vdur+"″", 13, me?0xFFFFFFFF:0xFF1A2233, false);
            vt.setBackground(round(me?0xFFFF6B6B:0xFFFFFFFF, 10)); vt.setPadding(dp(12),dp(8),dp(12),dp(8));
            vt.setClickable(true); vt.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ playVoice(vurl); }});
            w.addView(vt);
        } else if (txt != null && txt.startsWith("[video]") && txt.endsWith("[/video]")) {
            // 视频消息：显示视频条，点击可播放
            final String vurl = txt.substring(7, txt.length()-8);
            // The video body between "[video]" and "[/video]" is passed to openVideo on tap.
            TextView vt = tv("▶ 视频消息", 13, me?0xFFFFFFFF:0xFF1A2233, false);
            vt.setBackground(round(me?0xFFFF6B6B:0xFFFFFFFF, 10)); vt.setPadding(dp(14),dp(10),dp(14),dp(10));
            vt.setClickable(true); vt.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ openVideo(vurl); }});
            w.addView(vt);
        } else {
            // Plain text, capped at 240 dp wide so long messages wrap.
            TextView t = tv(txt,12,me?0xFFFFFFFF:0xFF1A2233,false); t.setBackground(round(me?0xFFFF6B6B:0xFFFFFFFF,10)); t.setPadding(dp(10),dp(8),dp(10),dp(8)); t.setMaxWidth(dp(240)); w.addView(t);
        }
        return w;
    }

    /**
     * Receives results for the request codes set in showMediaMenu: 1001 gallery image, 1002 camera
     * photo, 1003 gallery video, 1004 recorded video.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req,res,data);
        // A cancelled picker or camera returns here without doing anything.
        if (res!=Activity.RESULT_OK) return;
        Uri uri=null; String type="image";
        // The camera branch below gets only a Bitmap in the "data" extra. It is inserted into
        // MediaStore to get a content Uri that fileToBase64 can read like a picked image.
        if (req==1001 && data!=null) { uri=data.getData(); }
        else if (req==1002 && data!=null && data.getExtras()!=null) { Bitmap bmp=(Bitmap)data.getExtras().get("data"); if(bmp!=null){ String path=android.provider.MediaStore.Images.Media.insertImage(getContentResolver(),bmp,"chat_"+System.currentTimeMillis(),null); if(path!=null) uri=Uri.parse(path); } }
        else if (req==1003 && data!=null) { uri=data.getData(); type="video"; }
        else if (req==1004 && data!=null) { uri=data.getData(); type="video"; }
        if (uri==null) return;
        // As for voice, myUid is only set in server mode with a login, so local mode stops here.
        if (myUid<=0){ TuTuUi.toast(this,"请先登录"); return; }
        // up serves as both the tag and the upload type, so images are sent as
        // "[image]url[/image]" and videos as "[video]url[/video]", both of which bubble
        // recognises.
        final String up = (type.startsWith("image"))?"image":"video";
        final Uri src = uri; final int peerUid = otherUid; final TuTuChatActivity ctx = this;
        new Thread(new Runnable(){ public void run(){
            try {
                // Encoding runs on this thread, off the UI thread; a null result means reading
                // failed, and nothing is sent.
                String base64 = fileToBase64(src, up); if(base64==null) return;
                String url = HttpApi.uploadMedia(ctx, base64, up);
                if (url!=null && url.length()>0) {
                    // Unlike send, no bubble is added first: the message appears once the
                    // loadHistory posted after sending sees a changed signature. An empty upload
                    // url shows a toast instead.
                    String content = "["+up+"]"+url+"[/"+up+"]";
                    final boolean sent = HttpApi.sendMessage(ctx, myUid, peerUid, content) > 0;
                    handler.post(new Runnable(){ public void run(){ loadHistory(); if (!sent) sendFailed.run(); }});
                } else handler.post(sendFailed);
            } catch (Exception ex){ ex.printStackTrace(); handler.post(sendFailed); }
        }}).start();
    }

    /**
     * Returns Base64 without line breaks, or null on any failure. Images are decoded, downscaled
     * and re-encoded as JPEG; any other type is copied byte for byte.
     */
    private String fileToBase64(Uri uri, String type) {
        try {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            if ("image".equals(type)) {
                Bitmap bmp = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                // The longest side is capped at 800 px: 1600x1200 gives scale 0.5 and 800x600,
                // while 600x400 keeps scale 1 and is not resized.
                int max=800; float scale=Math.min(1f,(float)max/Math.max(bmp.getWidth(),bmp.getHeight()));
                if(scale<1f) bmp=Bitmap.createScaledBitmap(bmp,(int)(bmp.getWidth()*scale),(int)(bmp.getHeight()*scale),true);
                // Quality is 75, so even an unscaled image is re-encoded rather than sent as its
                // original file.
                bmp.compress(Bitmap.CompressFormat.JPEG,75,bos);
            } else {
                // Video and voice streams are read fully into memory in 8 KB chunks before
                // encoding.
                java.io.InputStream is=getContentResolver().openInputStream(uri); byte[] buf=new byte[8192]; int r;
                while((r=is.read(buf))>0) bos.write(buf,0,r); is.close();
            }
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception ex) { ex.printStackTrace(); return null; }
    }

    /**
     * Flips between VISIBLE and GONE; GONE lets the message list take back the panel's height.
     */
    private void toggleEmojiPanel() {
        if (emojiPanel==null) return;
        emojiPanel.setVisibility(emojiPanel.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
    }

    /**
     * The item index maps to request codes 1001 to 1004, which onActivityResult uses to decide how
     * to read the result. The video capture asks for quality 0, the low-quality setting.
     */
    private void showMediaMenu() {
        String[] items={"相册选图片","拍照","相册选视频","拍视频"};
        new AlertDialog.Builder(this).setItems(items,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface d,int w){
                if(w==0){Intent i=new Intent(Intent.ACTION_PICK);i.setType("image/*");startActivityForResult(i,1001);}
                else if(w==1){Intent i=new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);startActivityForResult(i,1002);}
                else if(w==2){Intent i=new Intent(Intent.ACTION_PICK);i.setType("video/*");startActivityForResult(i,1003);}
                else{Intent i=new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);i.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY,0);startActivityForResult(i,1004);}
            }}).show();
    }

    /**
     * Sends a tapped emoji through the same path as typed text, including the login and mute
     * checks in server mode.
     */
    private void sendText(String t) { input.setText(t); send(); }

    /**
     * Recording state shared by startRecord and stopRecord: the recorder is non-null only while
     * recording, the path names the current file, and the start time gives the duration.
     */
    private android.media.MediaRecorder recorder;
    private String voiceFilePath;
    private long voiceStartAt;
    private void startRecord() {
        // myUid is only set in server mode, so local mode always stops here.
        if (myUid<=0){ TuTuUi.toast(this,"请先登录"); return; }
        try {
            // Releases a recorder left over from an unfinished press before creating a new one.
            if (recorder!=null){ try{recorder.release();}catch(Exception e){} }
            // Each recording gets a unique .m4a name in the external cache directory, built from
            // the current millisecond timestamp.
            voiceFilePath = getExternalCacheDir()+"/voice_"+System.currentTimeMillis()+".m4a";
            recorder = new android.media.MediaRecorder();
            // MediaRecorder needs this order: source, output format, encoder and its settings (AAC
            // at 64 kbps, 44.1 kHz), output file, then prepare and start.
            recorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(64000); recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(voiceFilePath);
            recorder.prepare(); recorder.start(); voiceStartAt=System.currentTimeMillis();
            TuTuUi.toast(this,"开始录音…");
        } catch (Exception e){ e.printStackTrace(); TuTuUi.toast(this,"录音失败，请检查麦克风权限"); }
    }
    /**
     * Returns early when no recording started, for example after a failed startRecord, so a stray
     * UP does nothing.
     */
    private void stopRecord() {
        if (recorder==null) return;
        // stop can throw when almost nothing was recorded; release still runs in its own try, and
        // the unplayable file is not sent.
        boolean stopped=true;
        try{recorder.stop();}catch(Exception e){stopped=false;} try{recorder.release();}catch(Exception e){}
        recorder=null;
        if(!stopped){ TuTuUi.toast(this,"录音时间太短"); return; }
        // Counts whole seconds, rounded down, with a floor of 1: 2.7 s gives 2, and 0.4 s gives 0,
        // which then becomes 1.
        final long dur=Math.max(1,(System.currentTimeMillis()-voiceStartAt)/1000);
        final String path=voiceFilePath; if(path==null) return;
        final int peerUid=otherUid; final TuTuChatActivity ctx=this;
        new Thread(new Runnable(){ public void run(){
            try {
                java.io.File f=new java.io.File(path);
                // The recording goes through the raw-byte branch of fileToBase64 and is uploaded
                // as type "voice". An empty upload url sends nothing and shows a toast.
                String b64=fileToBase64(Uri.fromFile(f),"voice"); if(b64==null) return;
                String url=HttpApi.uploadMedia(ctx,b64,"voice");
                if(url!=null&&url.length()>0){
                    // Matches the format bubble parses: the url, a bar, then the seconds.
                    String content="[voice]"+url+"|"+dur+"[/voice]";
                    final boolean sent=HttpApi.sendMessage(ctx,myUid,peerUid,content)>0;
                    handler.post(new Runnable(){ public void run(){ loadHistory(); if(!sent) sendFailed.run(); }});
                } else handler.post(sendFailed);
            }catch(Exception ex){ex.printStackTrace(); handler.post(sendFailed);}
        }}).start();
    }

    // ========== 语音播放 ==========
    private android.media.MediaPlayer voicePlayer;
    /**
     * Holds the absolute url of the clip in voicePlayer, or empty when nothing is loaded; it tells
     * a repeat tap apart from a new clip.
     */
    private String playingVoiceUrl = "";

    /**
     * 播放语音消息：绝对地址 → MediaPlayer 异步加载播放。
     * 同一语音再次点击=停止；不同语音会先停掉当前的。
     */
    private void playVoice(String url) {
        // An empty result from absUrl is treated as invalid, and playback stops here.
        final String absUrl = TuTuImgs.absUrl(url);
        if (absUrl.length() == 0) { TuTuUi.toast(this, "语音地址无效"); return; }
        // 同一语音再点 → 停止播放
        if (voicePlayer != null && absUrl.equals(playingVoiceUrl)) {
            // A repeat tap on the loaded clip stops, releases and clears it, so the next tap
            // starts the clip again.
            try { if (voicePlayer.isPlaying()) voicePlayer.stop(); } catch (Exception e) {}
            try { voicePlayer.release(); } catch (Exception e) {}
            voicePlayer = null; playingVoiceUrl = "";
            TuTuUi.toast(this, "已停止播放");
            return;
        }
        // 释放旧的
        if (voicePlayer != null) {
            // A different clip replaces the current player. Stop and release each sit in their own
            // try, so a failure in one still lets the other run.
            try { if (voicePlayer.isPlaying()) voicePlayer.stop(); } catch (Exception e) {}
            try { voicePlayer.release(); } catch (Exception e) {}
            voicePlayer = null;
        }
        try {
            final android.media.MediaPlayer mp = new android.media.MediaPlayer();
            // The clip is recorded as current before preparation, so a quick second tap on the
            // same clip can cancel it while it is still loading.
            voicePlayer = mp; playingVoiceUrl = absUrl;
            mp.setDataSource(absUrl);
            mp.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                public void onPrepared(android.media.MediaPlayer p) {
                    try { p.start(); } catch (Exception e) { TuTuUi.toast(TuTuChatActivity.this, "语音播放失败"); }
                }
            });
            mp.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                public void onCompletion(android.media.MediaPlayer p) {
                    try { p.release(); } catch (Exception e) {}
                    // The fields are cleared only if this player is still the current one, so a
                    // late callback from a replaced player does not wipe the newer player's state.
                    if (voicePlayer == mp) { voicePlayer = null; playingVoiceUrl = ""; }
                }
            });
            mp.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
                public boolean onError(android.media.MediaPlayer p, int what, int extra) {
                    TuTuUi.toast(TuTuChatActivity.this, "语音加载失败，请检查网络");
                    try { p.release(); } catch (Exception e) {}
                    if (voicePlayer == mp) { voicePlayer = null; playingVoiceUrl = ""; }
                    return true; // 已处理，不弹系统错误
                }
            });
            // Prepares in the background; playback begins in onPrepared, and failures arrive
            // through onError.
            mp.prepareAsync();
        } catch (Exception e) {
            TuTuUi.toast(this, "语音播放失败：" + (e.getMessage() != null ? e.getMessage() : ""));
        }
    }

    /**
     * Clearing polling lets the pending tick return without rescheduling. The voice player is
     * released so audio does not continue after the screen closes.
     */
    @Override protected void onDestroy() {
        polling = false;
        if (voicePlayer != null) { try { if (voicePlayer.isPlaying()) voicePlayer.stop(); } catch (Exception e) {} try { voicePlayer.release(); } catch (Exception e) {} voicePlayer = null; }
        super.onDestroy();
    }

    private void openVideo(String url) {
        try {
            String abs=TuTuImgs.absUrl(url);
            Intent i=new Intent(Intent.ACTION_VIEW); i.setDataAndType(Uri.parse(abs),"video/*"); startActivity(i);
        } catch(Exception e){ TuTuUi.toast(this,"无法播放该视频"); }
    }

    /** 聊聊 · 举报卖家：填写举报内容与联系方式后提交到服务端 */
    private void showReportDialog() {
        // Built as a plain Dialog with no title, so the rounded wrap layout is the whole visible
        // card.
        final android.app.Dialog d = new android.app.Dialog(this);
        d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 20));
        wrap.setPadding(TuTuUi.dp(this,20), TuTuUi.dp(this,20), TuTuUi.dp(this,20), TuTuUi.dp(this,18));
        wrap.addView(TuTuUi.tv(this,"举报卖家",17,0xFF12324B,true));
        // Shows the peer name and uid that were fixed when the activity was created.
        TextView sub = TuTuUi.tv(this,"举报对象："+otherName+"（会员ID "+otherUid+"）。请如实填写，平台会尽快核实。",11,0xFF8A97A5,false);
        sub.setPadding(0,TuTuUi.dp(this,6),0,0); wrap.addView(sub);

        final EditText etReason = new EditText(this);
        etReason.setHint("举报内容（描述卖家的不良行为）"); etReason.setTextSize(14); etReason.setTextColor(0xFF12324B); etReason.setHintTextColor(0xFFBBBBBB);
        etReason.setBackground(TuTuUi.roundStroke(this, 0xFFF7F9FC, 12, 0xFFD7DCE4)); etReason.setPadding(TuTuUi.dp(this,12),TuTuUi.dp(this,10),TuTuUi.dp(this,12),TuTuUi.dp(this,10));
        etReason.setMinLines(3); etReason.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2); rp.topMargin=TuTuUi.dp(this,14);
        wrap.addView(etReason, rp);

        TextView contactLabel = TuTuUi.tv(this,"举报人联系方式",12,0xFF12324B,true);
        contactLabel.setPadding(0,TuTuUi.dp(this,10),0,0); wrap.addView(contactLabel);
        final EditText etContact = new EditText(this);
        // The worker thread started just below fetches the current user's profile. When its
        // "mobile" value is non-empty, it writes that value into this field on the UI thread,
        // replacing whatever was typed before the reply arrived.
        etContact.setHint("联系方式（可修改）"); etContact.setTextSize(14); etContact.setTextColor(0xFF12324B);
        // 预填当前用户资料中的手机号
        new Thread(new Runnable(){public void run(){try{JSONObject p=HttpApi.profile(TuTuChatActivity.this,Session.getUserId(TuTuChatActivity.this));final String mob=p!=null?p.optString("mobile",""):"";runOnUiThread(new Runnable(){public void run(){if(mob.length()>0)etContact.setText(mob);}});}catch(Exception e){}}}).start();
        etContact.setBackground(TuTuUi.roundStroke(this, 0xFFF7F9FC, 12, 0xFFD7DCE4)); etContact.setPadding(TuTuUi.dp(this,12),TuTuUi.dp(this,10),TuTuUi.dp(this,12),TuTuUi.dp(this,10));
        // The anonymous LayoutParams subclass sets topMargin in an instance initializer.
        wrap.addView(etContact, new LinearLayout.LayoutParams(-1, -2){{topMargin=TuTuUi.dp(TuTuChatActivity.this,10);}});

        LinearLayout btns = TuTuUi.row(this); btns.setPadding(0,TuTuUi.dp(this,16),0,0);
        TextView cancel = TuTuUi.tv(this,"取消",15,0xFF7A8A9A,true); cancel.setGravity(Gravity.CENTER); cancel.setBackground(TuTuUi.round(this, 0xFFEFF3F8, 22)); cancel.setPadding(0,TuTuUi.dp(this,11),0,TuTuUi.dp(this,11));
        cancel.setOnClickListener(new View.OnClickListener(){public void onClick(View v){d.dismiss();}});
        btns.addView(cancel, new LinearLayout.LayoutParams(0,-2,1));
        final TextView submit = TuTuUi.tv(this,"提交",15,0xFFFFFFFF,true); submit.setGravity(Gravity.CENTER); submit.setBackground(TuTuUi.round(this, 0xFFFF5A5A, 22)); submit.setPadding(0,TuTuUi.dp(this,11),0,TuTuUi.dp(this,11));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(0,-2,1); sp.leftMargin=TuTuUi.dp(this,10); btns.addView(submit, sp);
        wrap.addView(btns);

        submit.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            final String content = etReason.getText().toString().trim();
            final String contact = etContact.getText().toString().trim();
            // Only the report text is required; the contact field may be empty.
            if (content.length()<1){TuTuUi.msgFail(TuTuChatActivity.this,"请填写举报内容");return;}
            final int uid = Session.getUserId(TuTuChatActivity.this);
            // Disabled before the request so repeated taps cannot submit twice. The dialog is
            // dismissed when the reply arrives, whatever it says.
            submit.setEnabled(false);
            new Thread(new Runnable(){public void run(){
                // Runs on a worker thread; the reply is read through its ok and msg fields.
                final JSONObject r = HttpApi.submitReport(TuTuChatActivity.this, uid, otherUid, content, contact);
                runOnUiThread(new Runnable(){public void run(){
                    boolean ok = r!=null && r.optBoolean("ok",false);
                    // A null reply means the request failed and gets a fixed network message;
                    // otherwise the server's msg is shown, or empty text if it is missing.
                    String msg = r==null?"网络异常，请重试":r.optString("msg","");
                    d.dismiss();
                    if (ok) TuTuUi.msgOk(TuTuChatActivity.this, msg); else TuTuUi.msgFail(TuTuChatActivity.this, msg);
                }});
            }}).start();
        }});

        d.setContentView(wrap);
        // The transparent window background lets the rounded corners of wrap show. The width is
        // 86% of the screen, so 1080 px gives 928 px.
        if (d.getWindow()!=null){ d.getWindow().setBackgroundDrawableResource(android.R.color.transparent); d.getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels*0.86f), -2); }
        d.show();
    }
}
