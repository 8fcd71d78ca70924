/*
 * Builds Android views entirely in code. Small factories turn dp into pixels and make rounded
 * backgrounds, text views and horizontal or vertical linear layouts, and the larger pieces are
 * assembled from them: a title bar, a page root, toasts and modal dialogs. alert draws a custom
 * dialog with an icon circle, a title, a body and one or two buttons, and msg, msgOk and msgFail
 * are fixed presets of it. showVerify branches on Session.isVerified(). Verified users get a
 * read-only card of the stored name and ID number; others get a form whose submit calls
 * HttpApi.realnameResult on a background thread, then returns to the UI thread to restore the
 * button, store the result in Session and show the outcome. The class has no fields of its own,
 * and the only shared state it touches is Session's static data.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.tutu.model.Session;

/**
 * 共享 UI 小部件：代码拼装的扁平化组件、自绘弹窗、实名认证弹窗。
 * 风格：白底深色字，青绿（#0E9F8E）主色。
 */
public final class TuTuUi {

    /**
     * The private constructor means the class is never instantiated and is used only through its
     * static helpers.
     */
    private TuTuUi() {}

    /** dp → px */
    public static int dp(Context c, int v) {
        // Multiplies by the screen density and adds 0.5 before the int cast, so the result rounds
        // to nearest instead of truncating. For example, 14 dp at density 2.75 gives 38.5 + 0.5 =
        // 39 px, where a plain cast would give 38.
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    // ===== 形状 / 文本 / 布局构件 =====

    /** 纯色圆角背景 */
    public static GradientDrawable round(Context c, int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // The corner radius is given in dp and converted to pixels here, so the same call looks
        // alike on any density.
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    /** 纯色圆角 + 1dp 描边 */
    public static GradientDrawable roundStroke(Context c, int fill, int radiusDp, int strokeColor) {
        GradientDrawable d = round(c, fill, radiusDp);
        // The stroke width is always 1 dp, drawn on top of the fill and radius set by round.
        d.setStroke(dp(c, 1), strokeColor);
        return d;
    }

    public static TextView tv(android.content.Context c, String s, int sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // The one-argument setTextSize reads the value as sp, so the sp parameter is passed
        // through unchanged.
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(android.graphics.Typeface.defaultFromStyle(android.graphics.Typeface.BOLD));
        return t;
    }

    public static LinearLayout row(android.content.Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Width fills the parent and height wraps the content. A caller that adds this layout with
        // its own LayoutParams replaces these.
        l.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return l;
    }

    public static LinearLayout col(android.content.Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return l;
    }

    /** 带返回箭头的标题栏（点击箭头关闭当前 Activity） */
    public static LinearLayout titleBar(final Activity a, String title) {
        LinearLayout bar = row(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.WHITE);
        bar.setPadding(dp(a, 14), dp(a, 10), dp(a, 14), dp(a, 10));
        TextView back = tv(a, "‹", 24, 0xFF12324B, true);
        back.setPadding(dp(a, 12), dp(a, 6), dp(a, 12), dp(a, 6));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes only the Activity passed in, so the arrow closes the screen that owns
                // the bar.
                a.finish();
            }
        });
        bar.addView(back);
        bar.addView(tv(a, title, 17, 0xFF12324B, true));
        return bar;
    }

    /** 统一底色 #F5F7FA 的页面根布局 */
    public static LinearLayout pageRoot(android.content.Context c) {
        LinearLayout root = col(c);
        root.setBackgroundColor(0xFFF5F7FA);
        return root;
    }

    /** 短提示（Toast） */
    public static void toast(android.content.Context c, String s) {
        android.widget.Toast.makeText(c, s, android.widget.Toast.LENGTH_SHORT).show();
    }

    /** 自绘模态弹窗：图标圆 + 标题 + 说明 + 按钮区（双按钮时取消左、确认青绿右） */
    public static void alert(final Activity a, String icon, int iconColor, String title, String body,
                              String okText, final Runnable onOk, String cancelText) {
        // The dialog is final so the button listeners below can dismiss it.
        final Dialog dlg = new Dialog(a);
        // Android requires this call before setContentView, which happens further down.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = col(a);
        root.setBackground(round(a, 0xFFFFFFFF, 20));
        root.setPadding(dp(a, 24), dp(a, 26), dp(a, 24), dp(a, 22));

        TextView ic = tv(a, icon, 26, 0xFFFFFFFF, true);
        ic.setGravity(Gravity.CENTER);
        // A 60 dp radius on a 56 dp square exceeds half the side, so the background draws as a
        // full circle.
        ic.setBackground(round(a, iconColor, 60));
        LinearLayout.LayoutParams lpIc = new LinearLayout.LayoutParams(dp(a, 56), dp(a, 56));
        lpIc.gravity = Gravity.CENTER;
        root.addView(ic, lpIc);

        TextView tt = tv(a, title, 17, 0xFF12324B, true);
        tt.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpTt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpTt.topMargin = dp(a, 14);
        root.addView(tt, lpTt);

        TextView bd = tv(a, body, 14, 0xFF5A6B7B, false);
        bd.setGravity(Gravity.CENTER);
        bd.setLineSpacing(dp(a, 3), 1.0f);
        LinearLayout.LayoutParams lpBd = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpBd.topMargin = dp(a, 10);
        root.addView(bd, lpBd);

        LinearLayout btns = row(a);
        LinearLayout.LayoutParams lpBtns = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpBtns.topMargin = dp(a, 22);
        btns.setLayoutParams(lpBtns);

        // The cancel button is added only for a non-empty cancelText. The presets pass an empty
        // string, so they show a single button, and with weight 1 it takes the whole row.
        if (cancelText != null && cancelText.length() > 0) {
            TextView cancel = tv(a, cancelText, 15, 0xFF7A8A9A, true);
            cancel.setGravity(Gravity.CENTER);
            cancel.setBackground(round(a, 0xFFEFF3F8, 22));
            cancel.setPadding(dp(a, 8), dp(a, 11), dp(a, 8), dp(a, 11));
            // Zero width with weight 1 makes the two buttons split the row evenly, with an 8 dp
            // gap from the right margin.
            LinearLayout.LayoutParams lpC = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            lpC.rightMargin = dp(a, 8);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
            btns.addView(cancel, lpC);
        }

        TextView ok = tv(a, okText, 15, 0xFFFFFFFF, true);
        ok.setGravity(Gravity.CENTER);
        ok.setBackground(round(a, 0xFF0E9F8E, 22));
        ok.setPadding(dp(a, 8), dp(a, 11), dp(a, 8), dp(a, 11));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means onOk runs after the dialog is gone. onOk may be null, and
                // then the button only closes the dialog.
                dlg.dismiss();
                if (onOk != null) onOk.run();
            }
        });
        btns.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        root.addView(btns);

        dlg.setContentView(root);
        // A transparent window background hides the default dialog frame, so only the rounded
        // white root shows.
        if (dlg.getWindow() != null) dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The back key closes the dialog without running onOk.
        dlg.setCancelable(true);
        dlg.show();
        if (dlg.getWindow() != null) {
            // The width is set after show() to 82% of the screen width. For example, 1080 px
            // becomes (int) 885.6 = 885 px.
            dlg.getWindow().setLayout((int) (a.getResources().getDisplayMetrics().widthPixels * 0.82f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** 只读信息字段展示块：淡灰底 + 小字标签 + 深字内容 */
    private static View readOnlyField(android.content.Context ctx, String label, String value) {
        LinearLayout f = col(ctx);
        f.setBackground(roundStroke(ctx, 0xFFF2F4F7, 12, 0xFFE0E4EA));
        f.setPadding(dp(ctx, 14), dp(ctx, 11), dp(ctx, 14), dp(ctx, 11));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(ctx, 10);
        f.setLayoutParams(lp);
        f.addView(tv(ctx, label, 11, 0xFF9AA5A0, false));
        // An empty value shows a placeholder instead of a blank line. value must not be null
        // because length() is called on it, which is why showVerify maps null Session fields to
        // "".
        TextView val = tv(ctx, value.length() == 0 ? "（未记录）" : value, 15, 0xFF6B7785, false);
        val.setPadding(0, dp(ctx, 4), 0, 0);
        f.addView(val);
        return f;
    }

    /** 简单提示弹窗（单按钮「知道了」） */
    public static void msg(Activity a, String title, String body) {
        // The empty cancelText gives a single button, and the null onOk means the button only
        // dismisses.
        alert(a, "ℹ", 0xFF3D7EF7, title, body, "知道了", null, "");
    }

    public static void msgOk(Activity a, String body) {
        // Same single-button dialog with a fixed success title and a green check icon. The failure
        // variant below differs only in its red icon and its title.
        alert(a, "✓", 0xFF0E9F8E, "实名认证成功", body, "知道了", null, "");
    }

    public static void msgFail(Activity a, String body) {
        alert(a, "!", 0xFFFF5A5A, "实名认证失败", body, "知道了", null, "");
    }

    /**
     * 实名认证弹窗：
     * - 已认证（Session.isVerified()）：仅展示「已认证」+ 信息只读 + 关闭，不重复填写；
     * - 未认证：弹出可填写的实名认证框，提交成功后写入 Session 并回调 onVerified。
     */
    public static void showVerify(final Activity a, String title, String desc,
                                   final String okText, final Runnable onVerified) {
        // Verified users get the read-only card and the method returns early, so the input form
        // below is never built for them.
        if (Session.isVerified()) {
            // 已认证：不显示输入框，只读展示已认证信息，避免重复填写
            final Dialog dlg = new Dialog(a);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = col(a);
            root.setBackground(round(a, 0xFFFFFFFF, 20));
            root.setPadding(dp(a, 22), dp(a, 22), dp(a, 22), dp(a, 20));
            LinearLayout head = row(a);
            head.addView(tv(a, title, 18, 0xFF12324B, true));
            TextView badge = tv(a, "✓ 已认证", 12, 0xFFFFFFFF, true);
            badge.setBackground(round(a, 0xFF0E9F8E, 12));
            badge.setPadding(dp(a, 10), dp(a, 4), dp(a, 10), dp(a, 4));
            LinearLayout.LayoutParams lpB = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpB.leftMargin = dp(a, 10);
            head.addView(badge, lpB);
            root.addView(head);
            TextView sub = tv(a, "身份信息已通过腾讯云实名核验，资料不可修改。", 12, 0xFF8A97A5, false);
            sub.setPadding(0, dp(a, 8), 0, 0);
            root.addView(sub);
            // Null Session fields become "" here, which readOnlyField then shows as its
            // placeholder.
            root.addView(readOnlyField(a, "真实姓名", Session.realName == null ? "" : Session.realName));
            root.addView(readOnlyField(a, "身份证号", Session.idCard == null ? "" : Session.idCard));
            TextView btn = tv(a, "关闭", 15, 0xFFFFFFFF, true);
            btn.setGravity(Gravity.CENTER);
            btn.setBackground(round(a, 0xFF0E9F8E, 22));
            btn.setPadding(0, dp(a, 12), 0, dp(a, 12));
            LinearLayout.LayoutParams lpB2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpB2.topMargin = dp(a, 18);
            root.addView(btn, lpB2);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing this card runs no callback. onVerified is called only after a new
                    // successful verification.
                    dlg.dismiss();
                }
            });
            dlg.setContentView(root);
            if (dlg.getWindow() != null) {
                dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // The window is sized before show() on this path, to 86% of the screen width. For
                // example, 1080 px becomes (int) 928.8 = 928 px.
                dlg.getWindow().setLayout((int) (a.getResources().getDisplayMetrics().widthPixels * 0.86f), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            dlg.show();
            return;
        }

        final Dialog dlg = new Dialog(a);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = col(a);
        root.setBackground(round(a, 0xFFFFFFFF, 20));
        root.setPadding(dp(a, 22), dp(a, 22), dp(a, 22), dp(a, 20));

        TextView tt = tv(a, title, 18, 0xFF12324B, true);
        root.addView(tt);
        TextView dd = tv(a, desc, 12, 0xFF8A97A5, false);
        // Adds 3 dp of extra spacing and a 1.15 multiplier so a wrapped description stays
        // readable.
        dd.setLineSpacing(dp(a, 3), 1.15f);
        LinearLayout.LayoutParams lpDd = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpDd.topMargin = dp(a, 6);
        root.addView(dd, lpDd);

        final EditText nameEt = new EditText(a);
        nameEt.setHint("真实姓名");
        nameEt.setTextSize(15);
        nameEt.setTextColor(0xFF12324B);
        nameEt.setHintTextColor(0xFFBBBBBB);
        nameEt.setSingleLine(true);
        nameEt.setBackground(roundStroke(a, 0xFFF7F9FC, 12, 0xFFD7DCE4));
        nameEt.setPadding(dp(a, 14), dp(a, 12), dp(a, 14), dp(a, 12));
        LinearLayout.LayoutParams lpName = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpName.topMargin = dp(a, 18);
        root.addView(nameEt, lpName);

        final EditText cardEt = new EditText(a);
        cardEt.setHint("身份证号（18位）");
        cardEt.setTextSize(15);
        cardEt.setTextColor(0xFF12324B);
        cardEt.setHintTextColor(0xFFBBBBBB);
        cardEt.setSingleLine(true);
        // Plain text input allows letters as well as digits. Letters are uppercased on submit.
        cardEt.setInputType(InputType.TYPE_CLASS_TEXT);
        cardEt.setBackground(roundStroke(a, 0xFFF7F9FC, 12, 0xFFD7DCE4));
        cardEt.setPadding(dp(a, 14), dp(a, 12), dp(a, 14), dp(a, 12));
        LinearLayout.LayoutParams lpCard = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpCard.topMargin = dp(a, 10);
        root.addView(cardEt, lpCard);

        LinearLayout btns = row(a);
        btns.setPadding(0, dp(a, 18), 0, 0);
        TextView cancel = tv(a, "取消", 15, 0xFF7A8A9A, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(round(a, 0xFFEFF3F8, 22));
        cancel.setPadding(dp(a, 8), dp(a, 11), dp(a, 8), dp(a, 11));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        btns.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        final TextView submit = tv(a, okText, 15, 0xFFFFFFFF, true);
        submit.setGravity(Gravity.CENTER);
        submit.setBackground(round(a, 0xFF0E9F8E, 22));
        submit.setPadding(dp(a, 8), dp(a, 11), dp(a, 8), dp(a, 11));
        LinearLayout.LayoutParams lpSub = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lpSub.leftMargin = dp(a, 10);
        btns.addView(submit, lpSub);
        root.addView(btns);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = nameEt.getText().toString().trim();
                // Both fields are trimmed before checking, and the ID is uppercased. Only the
                // trimmed length is checked, so 18 characters of any kind pass, including with
                // surrounding spaces removed.
                final String idcard = cardEt.getText().toString().trim().toUpperCase();
                // A failed check opens a separate failure dialog over the form, which stays open
                // with its input kept.
                if (name.length() < 1) { msgFail(a, "请填写真实姓名"); return; }
                if (idcard.length() != 18) { msgFail(a, "身份证号需为18位"); return; }
                // The user id comes from com.ixnerex.app.Session. This is a different class
                // from the imported tutu.model.Session that stores the verification result.
                final int uid = com.ixnerex.app.Session.getUserId(a);
                // Disabling submit stops a second request while the first is pending, and the
                // label shows that work is in progress.
                submit.setEnabled(false); submit.setText("核验中…");
                // The HttpApi call runs on a new thread so a slow reply does not block the UI
                // thread. Everything done with its result is posted back below.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final org.json.JSONObject r = HttpApi.realnameResult(a, uid, name, idcard);
                        // The button, the dialogs and onVerified all touch views, so handling the
                        // result moves back to the UI thread.
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The button is restored on every outcome, before any early
                                // return.
                                submit.setEnabled(true); submit.setText(okText);
                                // A reply reaching a screen that is already closed shows no dialog
                                // and does not call onVerified.
                                boolean closed = a.isFinishing() || a.isDestroyed();
                                // Success needs a non-null reply whose "ok" is true. A missing key
                                // counts as failure. A null reply gets the network-error message,
                                // and a missing "msg" gives an empty body.
                                boolean ok = r != null && r.optBoolean("ok", false);
                                String msg = r == null ? "网络异常，请稍后重试" : r.optString("msg", "");
                                if (ok) {
                                    // The result is stored in Session before the closed check, so
                                    // a success reaching a finished screen is still remembered.
                                    // After that come dismissing the form, the success dialog and
                                    // the callback, in that order.
                                    Session.realName = name; Session.idCard = idcard;
                                    if (closed) return;
                                    dlg.dismiss();
                                    msgOk(a, msg);
                                    if (onVerified != null) onVerified.run();
                                } else if (!closed) {
                                    // A failure leaves the form open so the user can correct the
                                    // fields and submit again.
                                    msgFail(a, msg);
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        dlg.setContentView(root);
        // As in the verified card, the window is made transparent and sized to 86% of the screen
        // width before show().
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dlg.getWindow().setLayout((int) (a.getResources().getDisplayMetrics().widthPixels * 0.86f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dlg.show();
    }
}
