/*
 * Shows the merchant settlement agreement and gates the deposit step on it. onCreate reads the
 * applicant's details from the launching intent, builds a scrolling column with a disabled agree
 * button, then starts genAgreement. genAgreement asks the server for the agreement on a background
 * thread and hands the reply to render on the UI thread. render either shows an error or lays out
 * the agreement text, stores agreementNo and enables the button. Confirming in the dialog opens
 * the deposit payment screen and closes this one.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Session;

import org.json.JSONObject;

/** 商家入驻协议签约：阅读服务器生成的正式协议 → 同意并继续入驻 → 跳转缴保证金。 */
public class TuTuSettleAgreementActivity extends Activity {
    private String name, idno, address, phone, cat;
    private int fee;
    private LinearLayout box;
    private TextView agreeBtn;
    /**
     * Starts empty so the dialog never shows "null". Only render sets it, after a successful
     * reply.
     */
    private String agreementNo = "";

    /**
     * The extra keys here must match the ones onCreate reads. fee travels as an int extra, so
     * onCreate falls back to 0 when it is absent.
     */
    public static void start(Context c, String name, String idno, String address, String phone, int fee, String cat){
        Intent it = new Intent(c, TuTuSettleAgreementActivity.class);
        it.putExtra("name", name); it.putExtra("idno", idno); it.putExtra("address", address);
        it.putExtra("phone", phone); it.putExtra("fee", fee); it.putExtra("cat", cat);
        c.startActivity(it);
    }
    /**
     * Rounds to the nearest pixel. For example, v=3 at density 1.5 gives (int)(4.5+0.5)=5.
     */
    int dp(int v){ return (int)(v*getResources().getDisplayMetrics().density+0.5f); }
    TextView tv(String s, int sp, int color, boolean bold){ TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); if(bold) t.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD)); return t; }

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        // A string extra that is absent comes back as null. The payment argument built in the
        // dialog maps null idno, name and cat to "".
        name=getIntent().getStringExtra("name"); idno=getIntent().getStringExtra("idno"); address=getIntent().getStringExtra("address");
        phone=getIntent().getStringExtra("phone"); fee=getIntent().getIntExtra("fee",0); cat=getIntent().getStringExtra("cat");

        LinearLayout r = TuTuUi.pageRoot(this);
        r.addView(TuTuUi.titleBar(this, "商家入驻协议"));
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true);
        box = TuTuUi.col(this); box.setPadding(TuTuUi.dp(this,12),TuTuUi.dp(this,12),TuTuUi.dp(this,12),TuTuUi.dp(this,12));
        box.addView(tv("正在从服务器生成正式协议…", 13, 0xff999999, false));
        sv.addView(box, new FrameLayout.LayoutParams(-1,-2));
        r.addView(sv, new LinearLayout.LayoutParams(-1,0,1));

        agreeBtn = tv("阅读完成后点此同意并继续", 15, 0xffffffff, true);
        agreeBtn.setBackground(TuTuUi.round(this,0xff0e9f8e,22)); agreeBtn.setGravity(Gravity.CENTER); agreeBtn.setPadding(0,dp(12),0,dp(12));
        // The button stays grey and unclickable until render gets a successful reply, so a failed
        // generation leaves the user no way forward.
        agreeBtn.setEnabled(false); agreeBtn.setBackgroundColor(0xffbbbbbb);
        LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,-2); bp.topMargin=dp(8); agreeBtn.setLayoutParams(bp);
        agreeBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
          new AlertDialog.Builder(TuTuSettleAgreementActivity.this).setTitle("确认同意")
            .setMessage("我已阅读并同意《星河购商家入驻协议》（协议编号 "+agreementNo+"），同意按协议约定履行商家义务并缴纳保证金。")
            .setPositiveButton("同意并继续", new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int w){
              // 同意协议 → 跳转缴保证金
              TuTuPayActivity.start(TuTuSettleAgreementActivity.this,"deposit", fee,(idno==null?"":idno)+"|"+(name==null?"":name)+"|"+(cat==null?"":cat));
              // Closing this screen means back navigation from the payment screen does not return
              // to the agreement.
              finish();
            }}).setNegativeButton("再看看", null).show();
        }});
        r.addView(agreeBtn);
        // genAgreement runs after the views exist, because render writes into box and agreeBtn.
        setContentView(r); genAgreement();
    }

    private void genAgreement(){
        new Thread(new Runnable(){ public void run(){
            // The network call runs off the UI thread.
            final JSONObject rs = HttpApi.genSettleAgreement(Session.getUserId(TuTuSettleAgreementActivity.this), name, idno, address, phone);
            // The reply goes back to the UI thread because render changes views.
            runOnUiThread(new Runnable(){ public void run(){ render(rs); }});
        }}).start();
    }

    private void render(JSONObject rs){
        box.removeAllViews();
        // A null reply is shown as a network error, and a reply without ok=true shows its msg. In
        // both cases the button stays disabled.
        if(rs==null || !rs.optBoolean("ok",false)){
            String m = rs==null? "网络异常" : rs.optString("msg","生成失败");
            box.addView(tv("协议生成失败："+m, 13, 0xffe74c3c, false)); return;
        }
        agreementNo = rs.optString("agreementNo","");
        String eff = rs.optString("effectiveDate",""), content = rs.optString("content","");
        box.addView(tv("协议编号："+agreementNo+"　生效日期："+eff, 12, 0xff0e9f8e, true));
        // 按行渲染协议全文（标题行加粗）
        String[] lines = content.split("\n");
        for(String ln : lines){
          // An empty line becomes a small spacer (text size 6), which keeps paragraph breaks
          // visible.
          if(ln.length()==0){ TextView pad=new TextView(this); pad.setText(" "); pad.setTextSize(6); box.addView(pad); continue; }
          // matches needs the whole line to fit. "第三章 总则" and "二、费用" become headings, "特别提示" and
          // "附则" only when they stand alone, and "总则" with any suffix.
          boolean head = ln.matches("第[一二三四五六七八九十百]+[章节].*") || ln.matches("[一二三四五六七八九十]+、.*") || ln.matches("特别提示|附则|总则.*");
          TextView c = tv(ln, head?14:13, head?0xff12324b:0xff444f5a, head);
          c.setLineSpacing(dp(3), 1.25f); box.addView(c);
        }
        // Enabling the button here ties agreement only to a successful render.
        agreeBtn.setEnabled(true); agreeBtn.setBackgroundColor(0xff0e9f8e);
    }
}
