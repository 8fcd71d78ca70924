/*
 * Edits a product description as styled text and returns it as HTML. startForResult passes
 * existing HTML in the html extra, and onCreate parses it into the editor. Each toolbar tap
 * attaches one span to the selection, or to all the text when nothing is selected. Done returns
 * the HTML with RESULT_OK, or an empty string for blank text.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 富文本编辑：字体 / 字号 / 颜色 / 加粗，完成后以 extra "html" 返回。 */
public class TuTuRichEditActivity extends Activity {

    public static void startForResult(Activity a, String html, int requestCode) {
        a.startActivityForResult(new Intent(a, TuTuRichEditActivity.class).putExtra("html", html), requestCode);
    }

    /**
     * Relative size steps; the size index keeps growing and is taken modulo the length.
     */
    private static final float[] SIZES = {0.85f, 1.3f, 1.7f};
    private static final int[] COLORS = {0xFFE11D48, 0xFF0E9F8E, 0xFF2563EB, 0xFF12324B};
    /**
     * Both counters live as long as the activity, so each tap continues from the last step: a
     * fourth size tap wraps back to 0.85.
     */
    private int sizeIdx, colorIdx;
    private EditText edit;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout page = TuTuUi.pageRoot(this);
        LinearLayout bar = TuTuUi.titleBar(this, "编辑商品介绍");
        // A weight-1 spacer pushes the done button to the right end of the title bar.
        bar.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
        TextView done = TuTuUi.tv(this, "完成", 15, 0xFF0E9F8E, true);
        done.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 6), TuTuUi.dp(this, 4), TuTuUi.dp(this, 6));
        done.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Whitespace-only text returns an empty string, so blank input yields no markup.
            String html = edit.getText().toString().trim().length() == 0 ? "" : Html.toHtml(edit.getText());
            setResult(RESULT_OK, new Intent().putExtra("html", html));
            finish();
        }});
        bar.addView(done);
        page.addView(bar);

        // 工具栏：作用于选中文字，未选中时作用于全文
        LinearLayout tools = TuTuUi.row(this);
        tools.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 8), TuTuUi.dp(this, 12), TuTuUi.dp(this, 8));
        tools.addView(tool("加粗"));
        tools.addView(tool("字号"));
        tools.addView(tool("颜色"));
        tools.addView(tool("等宽字体"));
        page.addView(tools);

        edit = new EditText(this);
        String html = getIntent().getStringExtra("html");
        // Only non-empty input is parsed; otherwise the editor starts empty and shows the hint.
        if (html != null && html.length() > 0) edit.setText(Html.fromHtml(html));
        edit.setHint("请输入商品介绍正文");
        edit.setGravity(Gravity.TOP);
        edit.setTextSize(15);
        edit.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 10));
        edit.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12));
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, 0, 1);
        ep.setMargins(TuTuUi.dp(this, 12), 0, TuTuUi.dp(this, 12), TuTuUi.dp(this, 12));
        page.addView(edit, ep);
        setContentView(page);
    }

    /** 字号、颜色每点一次换下一档。 */
    private TextView tool(final String name) {
        // Only the bold button's own label is drawn bold.
        TextView t = TuTuUi.tv(this, name, 13, 0xFF12324B, "加粗".equals(name));
        t.setBackground(TuTuUi.roundStroke(this, 0xFFFFFFFF, 14, 0xFFD5DBE0));
        t.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 5), TuTuUi.dp(this, 12), TuTuUi.dp(this, 5));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = TuTuUi.dp(this, 8);
        t.setLayoutParams(lp);
        t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // A new span is made per tap, because one span object covers only one range at a time.
            // With sizeIdx at 4, the size chosen is SIZES[4 % 3] = 1.3.
            Object s = "加粗".equals(name) ? new StyleSpan(Typeface.BOLD)
                    : "等宽字体".equals(name) ? new TypefaceSpan("monospace")
                    : "字号".equals(name) ? new RelativeSizeSpan(SIZES[sizeIdx++ % SIZES.length])
                    : new ForegroundColorSpan(COLORS[colorIdx++ % COLORS.length]);
            Editable e = edit.getText();
            int a = edit.getSelectionStart(), z = edit.getSelectionEnd();
            // Selection ends may be -1 or equal; either case widens the range to the whole text.
            if (a < 0 || a == z) { a = 0; z = e.length(); }
            // An empty editor leaves z equal to a, so nothing is set even though the counter has
            // advanced. min and max order the ends, and exclusive flags leave text typed at either
            // edge unstyled.
            if (z > a) e.setSpan(s, Math.min(a, z), Math.max(a, z), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }});
        return t;
    }
}
