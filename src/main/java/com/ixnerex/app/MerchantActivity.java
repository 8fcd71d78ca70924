/*
 * Runs the merchant hub. Two buttons open the same publish dialog with different order-type
 * strings, and two others start other screens, one of them with the platform user id as the "peer"
 * extra. `publish` builds its form in code, and a nested chooser writes the picked index into
 * `gameIdx`. The dialog's publish handler then checks the title, the price and that pick before
 * calling `Api.publishOrder` with the session user. `gameIdx` is shared by the chooser and the
 * handler, and it is reset each time `publish` runs.
 */
package com.ixnerex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/** 商家中心：发布常规单/自定义单 + 商家保密沟通 + 我的客服。 */
public class MerchantActivity extends Activity {
    /**
     * Index order matters: a chooser row index is used directly as an index into this array when
     * publishing.
     */
    private String[] games = {"和平精英", "PUBG", "三角洲", "暗区突围"};
    /**
     * The game picked in the open publish dialog: each dialog starts it at -1, and publishing
     * needs a pick.
     */
    private int gameIdx = -1;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_merchant);
        UI.setTitle(this, "商家中心");
        UI.addBack(this);

        findViewById(R.id.btn_normal_order).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { publish("常规单"); }
        });
        findViewById(R.id.btn_custom_order).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { publish("自定义单"); }
        });
        findViewById(R.id.btn_secret).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The secret-chat button opens `CustomerServiceActivity` with no extras.
                startActivity(new Intent(MerchantActivity.this, CustomerServiceActivity.class));
            }
        });
        findViewById(R.id.btn_my_service).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The my-service button opens a private chat whose peer is the id from
                // `Api.platformUserId()`.
                startActivity(new Intent(MerchantActivity.this, PrivateChatActivity.class)
                        .putExtra("peer", Api.platformUserId()));
            }
        });
    }

    private void publish(final String type) {
        // Reset so a pick made in an earlier dialog can't satisfy the check in this one.
        gameIdx = -1;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Converts 20dp to pixels, e.g. density 2.0 gives 40px sides and 20px top.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);

        final EditText etTitle = new EditText(this);
        etTitle.setHint("订单标题，如：和平顶级护航220万");
        box.addView(etTitle);
        final EditText etPrice = new EditText(this);
        etPrice.setHint("价格(元)");
        // The decimal flag allows input like "12.5"; `parse` still guards against text that isn't
        // a number.
        etPrice.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        box.addView(etPrice);
        final EditText etRegion = new EditText(this);
        etRegion.setHint("区域，如：微信区/QQ区");
        box.addView(etRegion);
        final EditText etDesc = new EditText(this);
        etDesc.setHint("详细描述");
        box.addView(etDesc);
        // Aliases `games` as `CharSequence[]` so the chooser rows and `games[which]` share
        // indices.
        final CharSequence[] items = games;
        final EditText etGame = new EditText(this);
        etGame.setHint("点击选择游戏");
        // Not focusable, so the keyboard never opens and a tap reaches the click listener that
        // shows the chooser.
        etGame.setFocusable(false);
        etGame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(MerchantActivity.this)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int which) {
                                gameIdx = which; etGame.setText(games[which]);
                            }
                        }).show();
            }
        });
        box.addView(etGame);

        // Builder buttons dismiss the dialog after the handler returns, so after a failed check
        // the toast shows and the user reopens the dialog to retry.
        new AlertDialog.Builder(this).setTitle("发布" + type).setView(box)
                .setPositiveButton("发布", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        String title = etTitle.getText().toString().trim();
                        // `parse` yields -1 for empty or non-numeric text, so those fall into the
                        // `price <= 0` branch along with zero.
                        double price = parse(etPrice.getText().toString());
                        if (title.isEmpty() || price <= 0) {
                            Toast.makeText(MerchantActivity.this, "请填写标题与价格", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (gameIdx < 0) {
                            Toast.makeText(MerchantActivity.this, "请选择游戏", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Region and description are trimmed but may be empty; only the title,
                        // price and game are required.
                        long r = Api.publishOrder(MerchantActivity.this, Session.getUserId(MerchantActivity.this),
                                title, games[gameIdx], type, price,
                                etRegion.getText().toString().trim(), etDesc.getText().toString().trim());
                        // A result above zero is read as success; zero or negative shows the
                        // failure toast.
                        Toast.makeText(MerchantActivity.this, r > 0 ? "发布成功，可在首页抢单列表看到" : "发布失败",
                                Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Any parse failure, including a `NumberFormatException` on "" or a null argument, returns -1
     * as a below-zero sentinel, e.g. " 220 " gives 220.0.
     */
    private double parse(String s) {
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return -1; }
    }
}
