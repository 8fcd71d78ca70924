/*
 * Wallet screen showing the balance and transaction history from Api, with recharge, withdraw and
 * transfer dialogs. Recharge and withdraw share amountDialog and pass an Action callback that
 * makes the Api call, while transfer uses its own two-field dialog. Each confirmed dialog calls
 * Api on the UI thread, toasts the boolean result and then calls refresh, which rebuilds the
 * balance and the list. The user id is read from Session on every call rather than cached.
 */
package com.ixnerex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的钱包（充值/提现/转账后立刻刷新余额与账变明细）。
 */
public class WalletActivity extends Activity {

    private TextView txtBalance;
    private ListView listTxn;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_wallet);
        UI.setTitle(this, "我的钱包");
        UI.addBack(this);

        txtBalance = (TextView) findViewById(R.id.txt_balance);
        listTxn = (ListView) findViewById(R.id.list_txn);

        findViewById(R.id.btn_recharge).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                amountDialog("充值", new Action() {
                    @Override public boolean run(double amt) {
                        return Api.recharge(WalletActivity.this, Session.getUserId(WalletActivity.this), amt);
                    }
                });
            }
        });
        findViewById(R.id.btn_withdraw).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                amountDialog("提现", new Action() {
                    @Override public boolean run(double amt) {
                        return Api.withdraw(WalletActivity.this, Session.getUserId(WalletActivity.this), amt);
                    }
                });
            }
        });
        findViewById(R.id.btn_transfer).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { transferDialog(); }
        });

        refresh();
    }

    /** 刷新当前用户的余额与账变明细。 */
    private void refresh() {
        final int uid = Session.getUserId(this);
        User u = Api.getUser(this, uid);                           // 余额
        // A missing user shows ¥ 0.00.
        txtBalance.setText("¥ " + String.format("%.2f", u != null ? u.balance : 0.0));
        List<String[]> rows = new ArrayList<>();
        for (String[] t : Api.listTxns(this, uid)) {               // 账变明细
            // t[0] is a type code mapped by typeLabel, t[1] is the amount and t[2] becomes the
            // second line.
            rows.add(new String[]{typeLabel(t[0]) + "  " + t[1] + " 元", t[2]});
        }
        // The empty second line is still drawn as a blank text2, because TwoLineAdapter hides only
        // null.
        if (rows.isEmpty()) rows.add(new String[]{"暂无明细", ""});
        listTxn.setAdapter(new TwoLineAdapter(this, rows));
    }

    private static String typeLabel(String t) {
        switch (t) {
            case "recharge": return "充值";
            case "withdraw": return "提现";
            case "transfer_out": return "转出";
            case "transfer_in": return "转入";
            case "income": return "抢单收入";
            // Unknown type codes are shown unchanged.
            default: return t;
        }
    }

    /**
     * Lets amountDialog run any amount-based operation and report whether it succeeded.
     */
    interface Action { boolean run(double amount); }

    private void amountDialog(final String title, final Action action) {
        final EditText et = new EditText(this);
        et.setHint("输入金额");
        // Asks for a decimal number keyboard without a sign flag.
        et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(et)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // Unparseable input becomes -1 through parse and is still passed to the
                        // action, so the toast depends on what that action returns.
                        double amt = parse(et.getText().toString());
                        boolean ok = action.run(amt);
                        Toast.makeText(WalletActivity.this, title + (ok ? "成功" : "失败（余额不足或金额错误）"),
                                Toast.LENGTH_SHORT).show();
                        // Runs whether or not the action succeeded, so the balance always reflects
                        // the server state after the attempt.
                        refresh();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void transferDialog() {
        final EditText phone = new EditText(this);
        phone.setHint("对方手机号");
        final EditText amt = new EditText(this);
        amt.setHint("转账金额");
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Converts 20dp to pixels: at density 2.0 that gives 40px on the sides and 20px on top.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(phone);
        box.addView(amt);
        new AlertDialog.Builder(this)
                .setTitle("余额转账")
                .setView(box)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        double a = parse(amt.getText().toString());
                        boolean ok = Api.transfer(WalletActivity.this, Session.getUserId(WalletActivity.this),
                                phone.getText().toString().trim(), a);
                        Toast.makeText(WalletActivity.this, ok ? "转账成功" : "转账失败（对方不存在或余额不足）",
                                Toast.LENGTH_SHORT).show();
                        refresh();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private double parse(String v) {
        // Empty or non-numeric text gives -1, while forms that Double.parseDouble accepts, such as
        // "1e3", parse to 1000.
        try { return Double.parseDouble(v.trim()); } catch (Exception e) { return -1; }
    }
}
