/*
 * Builds the daren list tab as a plain view tree for a host Activity: a search bar on top, then a
 * scrolling column with game tabs, filter labels and the card list. Two fields, curGame and
 * curSort, hold the current selections. Each tab or label click updates one of them, restyles its
 * group and calls refreshList, which clears listBox and rebuilds the cards from MockData.darens().
 * build() must run first, because it creates listBox and does the first fill. Tapping a card opens
 * TuTuDarenHomeActivity with that daren's name, and tapping the search bar opens
 * TuTuSearchActivity.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.tutu.model.Daren;
import com.ixnerex.app.tutu.model.MockData;

import java.util.ArrayList;
import java.util.List;

public class TuTuDarenView {
    private final Activity ctx;
    /**
     * Starts equal to games[0], and curSort starts equal to sorts[0]; refreshList treats both
     * values as no filtering.
     */
    private String curGame = "ALL 全部";
    private String curSort = "综合排序";
    /**
     * Created in build(). refreshList dereferences it, so refreshList must not run before build().
     */
    private LinearLayout listBox;
    public TuTuDarenView(Activity c) { ctx = c; }

    /**
     * Same density rounding as the detail activity, done through the host Activity's resources.
     */
    int dp(int v){return(int)(v*ctx.getResources().getDisplayMetrics().density+.5f);}
    GradientDrawable round(int c, int r){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(dp(r));return d;}
    TextView tv(String t,int sp,int c,boolean b){TextView x=new TextView(ctx);x.setText(t);x.setTextSize(sp);x.setTextColor(c);if(b)x.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));return x;}
    LinearLayout row(){LinearLayout l=new LinearLayout(ctx);l.setOrientation(LinearLayout.HORIZONTAL);l.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));return l;}

    public View build() {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(-1,-1));
        root.addView(searchBar());
        ScrollView sc = new ScrollView(ctx);
        sc.setFillViewport(true);
        LinearLayout all = new LinearLayout(ctx);
        all.setOrientation(LinearLayout.VERTICAL);
        sc.addView(all,new FrameLayout.LayoutParams(-1,-2));
        addGameTabs(all);
        addSortRow(all);
        listBox = new LinearLayout(ctx);
        listBox.setOrientation(LinearLayout.VERTICAL);
        listBox.setPadding(dp(12),dp(4),dp(12),dp(14));
        all.addView(listBox);
        // The first fill uses the initial selections, so every daren is listed.
        refreshList();
        // Height 0 with weight 1 lets the scroll view take all the height left under the search
        // bar.
        root.addView(sc,new LinearLayout.LayoutParams(-1,0,1));
        return root;
    }

    private View searchBar() {
        LinearLayout l = row();
        l.setGravity(Gravity.CENTER_VERTICAL);
        l.setBackgroundColor(0xFFFFFFFF);
        l.setPadding(dp(12),dp(10),dp(12),dp(10));
        LinearLayout b = new LinearLayout(ctx);
        b.setBackground(round(0x11000000,16));
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setPadding(dp(12),0,dp(12),0);
        b.setClickable(true);
        // The whole pill is the tap target. It opens search with a fixed query and offers no text
        // entry here.
        b.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){TuTuSearchActivity.start(ctx,"代练陪练");}});
        b.addView(tv("🔍",12,0xFF999999,false));
        // The hint text is fetched from MockData.cfg by key.
        b.addView(tv(MockData.cfg("TuTuDarenView_S1"),12,0xFF999999,false));
        l.addView(b,new LinearLayout.LayoutParams(0,dp(34),1));
        return l;
    }

    private void addGameTabs(LinearLayout p) {
        // The hard-coded 4 in the array size and in both loops must stay equal to games.length;
        // adding a game means changing all three.
        final String[] games={"ALL 全部","三角洲行动","英雄联盟","无畏契约"};
        final TextView[] tvs=new TextView[4];
        HorizontalScrollView sc=new HorizontalScrollView(ctx);
        LinearLayout tabs=row();
        tabs.setPadding(dp(12),dp(10),dp(12),0);
        for(int i=0;i<4;i++){
            final int idx=i;
            // Index 0 starts styled as selected, which matches the initial value of curGame.
            TextView t=tv(games[i],12,i==0?0xFF12324B:0xFF666666,i==0);
            t.setBackground(round(i==0?0x1A0E9F8E:0x11000000,12));
            t.setPadding(dp(12),dp(6),dp(12),dp(6));
            tvs[i]=t;
            // The handler captures idx and the shared tvs array, so each click restyles all four
            // tabs: the selected one gets dark bold text on a tinted pill, and the others get grey
            // normal text on a neutral pill.
            t.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){
                curGame=games[idx];
                for(int j=0;j<4;j++){boolean k=j==idx;tvs[j].setTextColor(k?0xFF12324B:0xFF666666);tvs[j].setTypeface(Typeface.defaultFromStyle(k?Typeface.BOLD:Typeface.NORMAL));tvs[j].setBackground(round(k?0x1A0E9F8E:0x11000000,12));}
                refreshList();
            }});
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2);lp.rightMargin=dp(8);
            tabs.addView(t,lp);
        }
        sc.addView(tabs);
        p.addView(sc);
    }

    private void addSortRow(LinearLayout p) {
        // These labels only filter, because refreshList never reorders; the first label means no
        // filter. The 5 used below must match sorts.length.
        final String[] sorts={"综合排序","男","女","娱乐","技艺"};
        final TextView[] tvs=new TextView[5];
        LinearLayout r=row();
        r.setPadding(dp(12),dp(10),dp(12),dp(4));
        for(int i=0;i<5;i++){
            final int idx=i;
            // All five labels start grey and normal, so none looks selected until one is tapped.
            TextView t=tv(sorts[i],12,0xFF666666,false);
            tvs[i]=t;
            t.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View v){
                curSort=sorts[idx];
                // Only colour and weight change here, because these labels have no background to
                // swap.
                for(int j=0;j<5;j++){boolean k=j==idx;tvs[j].setTextColor(k?0xFF12324B:0xFF666666);tvs[j].setTypeface(Typeface.defaultFromStyle(k?Typeface.BOLD:Typeface.NORMAL));}
                refreshList();
            }});
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2);lp.rightMargin=dp(16);
            r.addView(t,lp);
        }
        p.addView(r);
    }

    /**
     * Rebuilds the whole list on each call. removeAllViews runs first; without it, cards from the
     * previous selection would stay above the new ones.
     */
    private void refreshList() {
        listBox.removeAllViews();
        List<Daren> list=MockData.darens();
        List<Daren> show=new ArrayList<Daren>();
        for(Daren d:list){
            // 游戏筛选
            if(!"ALL 全部".equals(curGame)){
                // A daren passes the game filter when any tag equals curGame exactly or its club
                // equals it. For 三角洲行动, a tag equal to 三角洲行动 passes, but a longer tag that merely
                // contains it does not.
                boolean ok=false;
                if(d.tags!=null) for(String t:d.tags) if(t.equals(curGame)) ok=true;
                if(d.club!=null&&d.club.equals(curGame)) ok=true;
                if(!ok) continue;
            }
            // 排序筛选
            if("男".equals(curSort)&&!"男".equals(d.gender)) continue;
            // Together with the check above, gender filters call equals on the constant, so a null
            // gender is excluded when either gender is chosen and causes no exception.
            if("女".equals(curSort)&&!"女".equals(d.gender)) continue;
            // 娱乐 matches by substring, so any tag containing it counts.
            if("娱乐".equals(curSort)){
                boolean ok=false;if(d.tags!=null)for(String t:d.tags)if(t.contains("娱乐"))ok=true;
                if(!ok) continue;
            }
            if("技艺".equals(curSort)){
                // 技艺 accepts either substring in any tag or in the skill text; a null tags list or
                // null skill adds nothing.
                boolean ok=false;if(d.tags!=null)for(String t:d.tags)if(t.contains("王者")||t.contains("技术"))ok=true;if(d.skill!=null&&(d.skill.contains("技术")||d.skill.contains("王者")))ok=true;
                if(!ok) continue;
            }
            show.add(d);
        }
        // When filtering leaves nothing, a centred placeholder takes the place of the cards and
        // the method returns early.
        if(show.isEmpty()){
            TextView t=tv("没有符合条件的打手",13,0xFF999999,false);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0,dp(40),0,dp(40));
            listBox.addView(t);
            return;
        }
        // Cards follow the order of MockData.darens().
        for(Daren d:show) listBox.addView(darenCard(d));
    }

    /** 打手卡片：左头像 + 右侧信息 */
    private View darenCard(final Daren d) {
        // Card layout: a fixed 72x88dp avatar, then a weighted info column holding name and
        // gender, up to three tags, the skill text, and a bottom row with voice, club and price.
        LinearLayout card=new LinearLayout(ctx);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setBackground(round(0xFFFFFFFF,12));
        card.setPadding(dp(10),dp(10),dp(10),dp(10));
        LinearLayout.LayoutParams clp=new LinearLayout.LayoutParams(-1,-2); clp.topMargin=dp(8);
        card.setLayoutParams(clp);
        // 左：头像
        ImageView av=new ImageView(ctx);
        av.setImageResource(TuTuImgs.av(d.imgIdx));
        av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams alp=new LinearLayout.LayoutParams(dp(72),dp(88)); alp.rightMargin=dp(10);
        card.addView(av,alp);
        // 中：信息
        LinearLayout mid=new LinearLayout(ctx);
        mid.setOrientation(LinearLayout.VERTICAL);
        card.addView(mid,new LinearLayout.LayoutParams(0,-2,1));
        // 第一行：名字 + 性别
        LinearLayout nr=row();
        nr.setGravity(Gravity.CENTER_VERTICAL);
        nr.addView(tv(d.name,14,0xFF12324B,true));
        // Only the exact value 女 shows the female glyph in pink; any other value, null included,
        // shows the male glyph in blue.
        TextView sex=tv("女".equals(d.gender)?" ♀":" ♂",12,"女".equals(d.gender)?0xFFFF7AA8:0xFF3D7EF7,false);
        LinearLayout.LayoutParams sp2=new LinearLayout.LayoutParams(-2,-2);sp2.leftMargin=dp(4);
        nr.addView(sex,sp2);
        mid.addView(nr);
        // 标签
        if(d.tags!=null){
            LinearLayout tr=row();
            tr.setPadding(0,dp(4),0,0);
            int mx=0;
            for(String t:d.tags){
                // mx counts the tags added and stops the loop at three, so a daren with five tags
                // shows the first three.
                if(mx>=3)break;
                TextView k=tv(t,8,0xFF0E7A63,false);
                k.setBackground(round(0x140E9F8E,5));
                k.setPadding(dp(5),dp(2),dp(5),dp(2));
                k.setSingleLine();
                LinearLayout.LayoutParams kp=new LinearLayout.LayoutParams(-2,-2); kp.rightMargin=dp(5);
                tr.addView(k,kp);
                mx++;
            }
            mid.addView(tr);
        }
        // 技能描述
        TextView sk=tv(d.skill,9,0xFF888888,false);
        // Skill text is capped at two lines so cards keep a similar height.
        sk.setMaxLines(2);
        LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(-1,-2);
        slp.topMargin=dp(4);
        mid.addView(sk,slp);
        // 语音 + 俱乐部
        LinearLayout br=row();
        br.setGravity(Gravity.CENTER_VERTICAL);
        br.setPadding(0,dp(5),0,0);
        // The voice pill appears only for a non-null, non-empty voice string; otherwise the club
        // text starts the row.
        if(d.voice!=null&&!d.voice.isEmpty()){
            TextView vo=tv("▶ "+d.voice,8,0xFF0E9F8E,true);
            vo.setBackground(round(0x140E9F8E,8));
            vo.setPadding(dp(6),dp(2),dp(6),dp(2));
            LinearLayout.LayoutParams vp=new LinearLayout.LayoutParams(-2,-2); vp.rightMargin=dp(6);
            br.addView(vo,vp);
        }
        TextView club=tv("🏪 "+d.club,9,0xFF999999,false);
        club.setSingleLine();
        // Club takes the spare width with weight 1 on a single line, which pushes the price to the
        // right end.
        br.addView(club,new LinearLayout.LayoutParams(0,-2,1));
        // 价格
        TextView pr=tv(d.price,13,0xFFFF4D4F,true);
        br.addView(pr);
        mid.addView(br);

        // Opens the detail screen by name only. That screen shows the last MockData entry with
        // this name, which may not be this exact object.
        card.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                TuTuDarenHomeActivity.start(ctx,d.name);
            }
        });
        return card;
    }
}
