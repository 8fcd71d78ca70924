/*
 * Hosts a four-tab main screen whose bottom bar swaps one of four pre-inflated pages (home, club,
 * messages, profile) into the content frame, while the centre publish tab opens MerchantActivity
 * instead. The home page keeps three filter values (service type, platform, keyword) in fields
 * that each chip, segment or search change updates before calling loadOrders, which merges server
 * orders with 120 generated demo orders, filters them, fills display fields and binds the grid.
 * The messages page is rebuilt on every visit, and the profile page is refreshed from the current
 * user whenever its tab is tapped or an order is grabbed. The build methods must run before the
 * first switchTab, since every page is read from its field when attached.
 */
package com.ixnerex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 四个 Tab 界面的根容器 */
public class MainActivity extends Activity {
    /**
     * Bottom-bar labels, recoloured by switchTab to mark the selected tab.
     */
    private TextView textHome, textClub, textMsg, textMine;
    private View tabHome, tabClub, tabPublish, tabMsg, tabMine;

    /**
     * Each page is inflated once in onCreate and reattached on every tab switch, so its widgets
     * and listeners persist across switches.
     */
    private View homeView, clubView, chatView, mineView;
    
    // 当前选取状态
    private int current = 0;
    /**
     * The value "全部" means no filtering on this field, in loadOrders and in the chip defaults
     * alike.
     */
    private String curType = "全部";
    private String curPlatform = "全部";
    private String curKeyword = "";

    /**
     * The four build calls come before the listeners and switchTab(0), because switchTab attaches
     * the page views and refreshMine and loadOrders read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 绑定底部 Tab
        tabHome = findViewById(R.id.tab_home);
        tabClub = findViewById(R.id.tab_club);
        tabPublish = findViewById(R.id.tab_publish);
        tabMsg = findViewById(R.id.tab_msg);
        tabMine = findViewById(R.id.tab_mine);
        textHome = findViewById(R.id.text_home);
        textClub = findViewById(R.id.text_club);
        textMsg = findViewById(R.id.text_msg);
        textMine = findViewById(R.id.text_mine);

        // 构建四个视图
        buildHome();
        buildClub();
        buildChat();
        buildMine();

        // 切换事件
        tabHome.setOnClickListener(v -> switchTab(0));
        tabClub.setOnClickListener(v -> switchTab(1));
        tabPublish.setOnClickListener(v -> startActivity(new Intent(this, MerchantActivity.class)));
        tabMsg.setOnClickListener(v -> switchTab(3));
        tabMine.setOnClickListener(v -> {
            switchTab(4);
            if (mineView != null) refreshMine();   // 确保"我的"数据实时
        });

        // Shows the home page on start; tab 0 also gets its highlight colour here.
        switchTab(0);
    }
    
 /**
  * Wires the home page so that every filter change ends in loadOrders, which rebuilds the grid
  * from scratch.
  */
 private void buildHome() {
        homeView = LayoutInflater.from(this).inflate(R.layout.view_home, null);
        // 行1：服务类型 chips
        View.OnClickListener chipL = v -> {
            // The positions of chipIds and chipTypes must stay aligned: the chip at index i sets
            // curType to chipTypes[i].
            int[] chipIds = {R.id.chip_all, R.id.chip_huhang, R.id.chip_dashen};
            String[] chipTypes = {"全部", "护航", "打手"};
            for (int i = 0; i < chipIds.length; i++) {
                TextView tv = homeView.findViewById(chipIds[i]);
                boolean on = (tv.getId() == v.getId());
                tv.setTextColor(on ? 0xFF111111 : 0xFF666666);
                tv.setTextSize(on ? 17 : 16);
                tv.setTypeface(null, on ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
                if (on) curType = chipTypes[i];
            }
            loadOrders();
        };
        // The initial style of the all chip matches curType starting at the all value; only colour
        // and weight are set, so its size stays the layout's own.
        for (int id : new int[]{R.id.chip_all, R.id.chip_huhang, R.id.chip_dashen}) homeView.findViewById(id).setOnClickListener(chipL);
        TextView chipAll = homeView.findViewById(R.id.chip_all);
        chipAll.setTextColor(0xFF111111); chipAll.setTypeface(null, android.graphics.Typeface.BOLD);

        // 行2：PC/手游 分段
        View.OnClickListener segL = v -> {
            // Segments act as a radio group: the tapped one gets the filled background and white
            // text, the others revert to outline.
            int[] ids = {R.id.seg_all, R.id.seg_pc, R.id.seg_mobile};
            for (int id : ids) {
                TextView tv = homeView.findViewById(id);
                boolean on = (tv.getId() == v.getId());
                tv.setBackgroundResource(on ? R.drawable.bg_publish_teal : R.drawable.bg_chip_outline);
                tv.setTextColor(on ? 0xFFFFFFFF : 0xFF666666);
                // The platform filter comes from the segment's visible label, so the labels must
                // equal the order platform values such as 端游 or 手游, or the all value, for matches
                // to occur.
                if (on) curPlatform = tv.getText().toString().trim();
            }
            loadOrders();
        };
        for (int id : new int[]{R.id.seg_all, R.id.seg_pc, R.id.seg_mobile}) homeView.findViewById(id).setOnClickListener(segL);
 
        // 图标快捷入口
        homeView.findViewById(R.id.ent_tool).setOnClickListener(v ->
                Toast.makeText(this, "战备工具：段位估价 / 价格查询（建设中）", Toast.LENGTH_SHORT).show());
        // Shortcut that applies the 打手 type filter by hand, restyling all three chips the way
        // chipL would, though without changing their text size.
        homeView.findViewById(R.id.ent_girl).setOnClickListener(v -> {
            curType = "打手";
            TextView d = homeView.findViewById(R.id.chip_dashen); d.setTextColor(0xFF111111); d.setTypeface(null, android.graphics.Typeface.BOLD);
            TextView a = homeView.findViewById(R.id.chip_all); a.setTextColor(0xFF666666); a.setTypeface(null, android.graphics.Typeface.NORMAL);
            TextView h = homeView.findViewById(R.id.chip_huhang); h.setTextColor(0xFF666666); h.setTypeface(null, android.graphics.Typeface.NORMAL);
            loadOrders();
            Toast.makeText(this, "已为你筛选：女陪专区（打手）", Toast.LENGTH_SHORT).show();
        });
        homeView.findViewById(R.id.ent_moregame).setOnClickListener(v ->
                Toast.makeText(this, "更多游戏：敬请期待", Toast.LENGTH_SHORT).show());

        // 搜索
        EditText search = homeView.findViewById(R.id.edit_search);
        // Only onTextChanged does work; the other two callbacks are required by TextWatcher.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Every keystroke triggers a full reload, including server fetch and sample
                // rebuild; trimming means whitespace-only input clears the keyword filter.
                curKeyword = s == null ? "" : s.toString().trim(); loadOrders();
            }
            public void afterTextChanged(Editable s) {}
        });

        // Fills the grid once at build time with the default all/all/empty filters.
        loadOrders();
    }

/**
 * Server orders are requested unfiltered and then filtered here against the three fields, so the
 * server call ignores the current selection.
 */
private void loadOrders() {
    GridView grid = homeView.findViewById(R.id.grid_goods);
    // The open orders from the server come first, then the local samples.
    ArrayList<Order> src = new ArrayList<>(Api.listOrders(this, "全部", "全部"));
    // Demo orders are regenerated on every reload and always carry ids 90000 to 90119.
    src.addAll(buildSampleOrders());
    ArrayList<Order> list = new ArrayList<>();
    for (Order o : src) {
        // Filtering reads the raw fields of the orders. decorate runs afterwards, so the
        // user, time and channel values it writes never affect matching.
        if (!"全部".equals(curType) && !curType.equals(o.type)) continue;
        if (!"全部".equals(curPlatform) && !curPlatform.equals(o.platform)) continue;
        // A null or empty keyword skips text matching and keeps every order that passed type and
        // platform.
        if (curKeyword != null && curKeyword.length() > 0) {
            // Matching is a case-sensitive substring test on title, game and shop joined with no
            // separator, so a keyword can span two fields: for game PUBG and shop 九度电竞, "PUBG九度"
            // matches.
            String key = (o.title == null ? "" : o.title) + (o.game == null ? "" : o.game) + (o.user == null ? "" : o.user);
            if (!key.contains(curKeyword)) continue;
        }
        list.add(o);
    }
    for (int i = 0; i < list.size(); i++) decorate(list.get(i));
    // The click handler decides per order: demo ids show a toast only, real ids open a
    // confirmation dialog.
    grid.setAdapter(new GoodsAdapter(this, list, order -> {
        // Ids of 90000 and above are treated as demo orders and never reach Api.grabOrder.
        if (order.id >= 90000) {
            Toast.makeText(this, "演示抢单成功！可在「我的-待发货」查看", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(order.title)
                .setMessage("价格：¥" + String.format("%.2f", order.price) + "\n游戏：" + order.game + "　类型：" + order.type
                        + "\n店铺：" + order.user + "\n\n确认接下这一单吗？")
                .setPositiveButton("立即抢单", (d, w) -> {
                    // The grab is attempted under the session user; a false result covers both
                    // already-taken and ungrabbable orders.
                    int uid = Session.getUserId(this);
                    boolean ok = Api.grabOrder(this, order.id, uid);
                    Toast.makeText(this, ok ? "抢单成功，请在「我的-待发货」中发货结算" : "抢单失败（已抢或不可抢）", Toast.LENGTH_SHORT).show();
                    // After a grab, the grid is reloaded so the order's new state shows, and the
                    // profile counters are refreshed.
                    loadOrders();
                    refreshMine();
                })
                .setNegativeButton("再看看", null).show();
    }));
}

/** 本地演示订单数据 */
private ArrayList<Order> buildSampleOrders() {
    // Builds a fixed, deterministic list; every order is open and has no publisher set here.
    ArrayList<Order> samples = new ArrayList<>();
    String[] types = {"护航", "打手"};
    String[] plats = {"端游", "手游"};
    String[] games = {"和平精英", "PUBG", "三角洲行动", "暗区突围", "CS:GO", "永劫无间", "无畏契约", "瓦罗兰特"};
    String[] shops = {"游趣电竞", "九度电竞", "小软嘀嗒", "帽道电竞", "岐川电竞", "夜袭战队", "星河护航", "极速工作室", "巅峰陪玩", "荣耀之翼"};
    String[] verbs = {"上分", "护航", "代练", "陪玩", "带老板"};
    String[] verbsMobile = {"上分", "陪玩", "带飞", "教学", "护航"};
    // Type cycles every row and platform every two rows, so each block of four covers all four
    // type/platform pairs: i=0 护航/端游, i=1 打手/端游, i=2 护航/手游, i=3 打手/手游.
    for (int i = 0; i < 120; i++) {
        Order o = new Order();
        o.id = 90000 + i;
        o.type = types[i % 2];
        o.platform = plats[(i / 2) % 2];
        o.game = games[i % games.length];
        String verb = "端游".equals(o.platform) ? verbs[i % verbs.length] : verbsMobile[i % verbsMobile.length];
        // For i=5 the verb index is 5%5=0 and the per-round figure is 1+5%5=1, so the title ends
        // in " 1元/局起".
        o.title = o.game + o.type + "·" + verb + " " + (1 + (i % 5)) + "元/局起";
        // Price is 9.9 plus (i*7)%200, a value from 9.9 to 208.9; i=5 gives 9.9+35 = 44.9 and i=30
        // gives 9.9+10 = 19.9.
        o.price = 9.9 + (i * 7) % 200;
        o.user = shops[i % shops.length];
        o.status = "open";
        samples.add(o);
    }
    return samples;
}

    /**
     * Sizes the grid to show every row without inner scrolling, using a fixed 265dp cell and 6dp
     * gap; an empty grid gets a 1px height.
     */
    private void setGridHeight(GridView grid, int count) {
        if (count <= 0) {
            grid.getLayoutParams().height = 1;
            grid.requestLayout();
            return;
        }
        int cols = grid.getNumColumns();
        if (cols <= 0) cols = 2;
        // Rounds up so a partial last row still gets a full cell: 5 items in 2 columns give 3
        // rows, and at density 2 the height is 3*530 + 2*12 = 1614 px.
        int rows = (int) Math.ceil((double) count / cols);
        float density = getResources().getDisplayMetrics().density;
        int cell = (int) (265 * density);
        int gap = (int) (6 * density);
        ViewGroup.LayoutParams lp = grid.getLayoutParams();
        lp.height = rows * cell + (rows - 1) * gap;
        grid.setLayoutParams(lp);
        grid.requestLayout();
    }

    /** 根据游戏/平台/发布者填充展示字段 */
    private void decorate(Order o) {
        // 贴图（本地资源图片）
        if ("和平精英".equals(o.game)) o.gameRes = R.mipmap.g1;
        else if ("PUBG".equals(o.game)) o.gameRes = R.mipmap.g2;
        else if ("三角洲行动".equals(o.game) || "三角洲".equals(o.game)) o.gameRes = R.mipmap.g3;
        else if ("暗区突围".equals(o.game)) o.gameRes = R.mipmap.g4;
        else o.gameRes = R.mipmap.g1;
        // 店铺：真实用户显示昵称，未知发布者降级；没有发布者的演示订单保留自带的店铺名
        User pub = o.publisherId == 0 ? null : Api.getUser(this, o.publisherId);
        // A found publisher always supplies the shop name; without one, an existing name is kept
        // and only a null or empty name becomes the generic 用户 label.
        if (pub != null || o.user == null || o.user.isEmpty()) o.user = pub == null ? "用户" : pub.displayName();
        // 时间：无精确时间字段，由占位统一
        o.time = fmtTime(o.publisherId == 0 ? 0 : System.currentTimeMillis());
        // 频道：以类型标签充当
        o.channel = o.type == null ? "其他" : o.type;
    }

    /**
     * Non-positive times return an empty string, which is how orders without a publisher end up
     * showing no time.
     */
    private String fmtTime(long ms) {
        if (ms <= 0) return "";
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                .format(new Date(ms));
    }
    /**
     * The club page is inflated with no data binding or listeners.
     */
    private void buildClub() {
        clubView = LayoutInflater.from(this).inflate(R.layout.view_club, null);
    }

    /** 消息页：平台客服 + 真实私信会话列表 */
    private void buildChat() {
        chatView = LayoutInflater.from(this).inflate(R.layout.view_chat, null);
        // Populates the list once at build time; switchTab reloads it on each visit to tab 3.
        loadChat();
    }

    /**
     * Rebuilds the conversation list: row 0 is always platform support, followed by one row per
     * conversation with any other peer.
     */
    private void loadChat() {
        ListView list = chatView.findViewById(R.id.list_chat);
        int uid = Session.getUserId(this);
        // Each row is name, preview text and an empty third column.
        ArrayList<String[]> rows = new ArrayList<>();
        rows.add(new String[]{
                "平台客服",
                "点击与平台客服沟通",
                ""
        });
        // 与列表行一一对应的会话对象（首行为平台客服）
        ArrayList<Integer> peers = new ArrayList<>();
        // Each entry holds the peer id as a decimal string at index 0 and the preview text at
        // index 1.
        List<String[]> convs = Api.listConversations(this, uid);
        for (String[] c : convs) {
            int peer = Integer.parseInt(c[0]);
            // The platform account is skipped because the fixed first row already represents it,
            // which avoids a duplicate row.
            if (peer == Api.platformUserId()) continue;
            User u = Api.getUser(this, peer);
            // A peer without a stored user shows as 用户 followed by its id, such as 用户42.
            rows.add(new String[]{u == null ? ("用户" + peer) : u.displayName(), c[1], ""});
            peers.add(peer);
        }

        list.setAdapter(new ChatAdapter(this, rows));
        // Rows and peers stay index-aligned with an offset of one, so position 3 maps to
        // peers.get(2).
        list.setOnItemClickListener((parent, view, position, id) -> {
            int peerId = Api.platformUserId();
            if (position > 0) peerId = peers.get(position - 1);
            Intent i = new Intent(this, PrivateChatActivity.class);
            i.putExtra("peer", peerId);
            startActivity(i);
        });
    }

    /** 我的页：绑定真实用户与点击，并刷新 */
    private void buildMine() {
        // Inflates once; refreshMine is then called again from the tab listener and after grabs.
        mineView = LayoutInflater.from(this).inflate(R.layout.view_profile, null);
        refreshMine();
    }

    /** 用真实用户数据刷新"我的"页面，并绑定点击 */
    private void refreshMine() {
        // Guards calls made before buildMine has inflated the page.
        if (mineView == null) return;
        final int uid = Session.getUserId(this);
        final User u = Api.getUser(this, uid);
        // Without a current user, the page keeps whatever values and listeners it had before.
        if (u == null) return;
        TextView tName = mineView.findViewById(R.id.txt_nickname);
        TextView tMid = mineView.findViewById(R.id.txt_member_id);
        TextView tBal = mineView.findViewById(R.id.txt_balance);
        tName.setText(u.displayName());
        tMid.setText(String.valueOf(u.id));
        tBal.setText("¥ " + String.format("%.2f", u.balance));

        // All fixed navigation buttons share one listener that dispatches on view id in route.
        View.OnClickListener nav = v -> route(v.getId());
        mineView.findViewById(R.id.btn_settings).setOnClickListener(nav);
        mineView.findViewById(R.id.banner_upgrade).setOnClickListener(nav);
        mineView.findViewById(R.id.btn_withdraw).setOnClickListener(nav);
        mineView.findViewById(R.id.btn_merchant_entry).setOnClickListener(nav);
        // Copies the numeric member id as plain text under the clip label mid.
        mineView.findViewById(R.id.btn_copy_id).setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("mid", String.valueOf(u.id)));
            Toast.makeText(this, "会员ID已复制", Toast.LENGTH_SHORT).show();
        });
        // Walks the whole page and attaches text-based routing to matching labels, in addition to
        // the id-based bindings.
        bindByText(mineView, nav);

        // The card opens the received list without a status filter; each stat tile passes its
        // status key.
        mineView.findViewById(R.id.card_received).setOnClickListener(v -> openReceived(null));
        mineView.findViewById(R.id.stat_pending).setOnClickListener(v -> openReceived("grabbed"));
        mineView.findViewById(R.id.stat_settling).setOnClickListener(v -> openReceived("settling"));
        mineView.findViewById(R.id.stat_done).setOnClickListener(v -> openReceived("done"));
        mineView.findViewById(R.id.stat_closed).setOnClickListener(v -> openReceived("closed"));
 
        // Counters are fetched on each refresh with the same status keys the tiles pass to
        // MyReceivedActivity.
        setCount(R.id.count_pending,  Api.countReceived(this, uid, "grabbed"));
        setCount(R.id.count_settling, Api.countReceived(this, uid, "settling"));
        setCount(R.id.count_done,     Api.countReceived(this, uid, "done"));
        setCount(R.id.count_closed,   Api.countReceived(this, uid, "closed"));

        bindRecord(R.id.rec_commission, "commission");
        bindRecord(R.id.rec_settle, "settle");
        bindRecord(R.id.rec_withdraw, "withdraw");
        bindRecord(R.id.rec_deduct, "deduct");
    }

    /**
     * Missing record views are skipped, so the layout may omit any of the four entries.
     */
    private void bindRecord(int id, String kind) {
        View v = mineView.findViewById(id);
        if (v == null) return;
        v.setOnClickListener(x -> startActivity(new Intent(this, RecordListActivity.class).putExtra("kind", kind)));
    }
 
    private void openReceived(String status) {
        Intent i = new Intent(this, MyReceivedActivity.class);
        // A null status leaves the extra unset rather than sending null.
        if (status != null) i.putExtra("status", status);
        startActivity(i);
    }

    /**
     * Writes a count only when the view exists in the layout.
     */
    private void setCount(int id, int n) { TextView v = mineView.findViewById(id); if (v != null) v.setText(String.valueOf(n)); }

    /**
     * Recursive depth-first walk: a TextView whose text contains any of the key phrases is bound
     * to routeByText with its text captured at bind time, and ViewGroups are descended child by
     * child.
     */
    private void bindByText(View root, View.OnClickListener l) {
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            String t = tv.getText().toString();
            // These phrases decide which labels become clickable; the exact target is then chosen
            // in routeByText.
            if (t.contains("排行榜") || t.contains("联系客服") || t.contains("今日价格")
                    || t.contains("全部订单") || t.contains("我的管事")) {
                tv.setOnClickListener(v -> routeByText(t));
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) bindByText(vg.getChildAt(i), l);
        }
    }

    /**
     * Order matters: ranking texts are checked first, so a label containing both a ranking phrase
     * and 联系客服 opens the ranking screen.
     */
    private void routeByText(String t) {
        // Only these three ranking labels open RankingActivity; any other text that matched 排行榜
        // during binding falls through to the toast.
        if (t.contains("打手排行榜") || t.contains("金牌打手") || t.contains("客服排行榜")) {
            startActivity(new Intent(this, RankingActivity.class));
        } else if (t.contains("联系客服") || t.contains("我的管事")) {
            // Support and manager labels both open a private chat with the platform account.
            startActivity(new Intent(this, PrivateChatActivity.class).putExtra("peer", Api.platformUserId()));
        } else if (t.contains("今日价格")) {
            new AlertDialog.Builder(this).setTitle("今日价格")
                    .setMessage("和平精英护航：220万=¥3.5\nPUBG护航：按段位计价\n三角洲/暗区突围：私聊客服询价")
                    .setPositiveButton("知道了", null).show();
        } else if (t.contains("全部订单")) {
            startActivity(new Intent(this, MyOrdersActivity.class));
        } else {
            Toast.makeText(this, "功能建设中", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ids other than the four buttons show a hint toast.
     */
    private void route(int id) {
        if (id == R.id.btn_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.banner_upgrade) {
            startActivity(new Intent(this, VipActivity.class));
        } else if (id == R.id.btn_withdraw) {
            startActivity(new Intent(this, WalletActivity.class));
        } else if (id == R.id.btn_merchant_entry) {
            startActivity(new Intent(this, MerchantActivity.class));
        } else {
            Toast.makeText(this, "请点击具体栏目", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Records the index, swaps the page into the content frame and recolours the four labels.
     */
    private void switchTab(int index) {
        current = index;
        FrameLayout content = findViewById(R.id.content);
        // Clearing first is required because each page view is reused, and a view still attached
        // to a parent cannot be added again.
        content.removeAllViews();
        if (index == 0) {
            content.addView(homeView);
        } else if (index == 1) {
            content.addView(clubView);
        } else if (index == 3) {
            // The message list is reloaded before showing so new conversations appear on every
            // visit.
            loadChat();
            content.addView(chatView);
        } else {
            // Any index other than 0, 1 or 3 shows the profile page; the profile tab passes 4.
            content.addView(mineView);
        }

        // 底部高亮
        textHome.setTextColor(index == 0 ? 0xFF111111 : 0xFF9AA0A8);
        // Only indices 0, 1, 3 and 4 highlight a label, so any other index leaves all four grey.
        textClub.setTextColor(index == 1 ? 0xFF111111 : 0xFF9AA0A8);
        textMsg.setTextColor(index == 3 ? 0xFF111111 : 0xFF9AA0A8);
        textMine.setTextColor(index == 4 ? 0xFF111111 : 0xFF9AA0A8);
    }
}
