/*
 * Builds a form in code for publishing a new goods listing, publishing a demand order, or editing
 * an existing goods entry, then validates what the user entered and submits it. The views are
 * created once in onCreate. refreshAll then rebuilds the chip rows and sets which cards are
 * visible from the shared state: mode, needIdx, curSection, curSub, skinSub and curGame. Spec
 * choices come from one of three places: preset arrays from MockData.skuPresets, a spec tree
 * fetched on a background thread with Api.gameSpec and parsed by SpecTree, or hand-entered rows in
 * customSkus on the skin-item path. Spec selections live in maps keyed by field id (singleSel,
 * multiSel, inputVal, rangeSel), and these maps are cleared whenever the game, section or sub-type
 * changes. On submit, an edit updates editGoods in place and a new listing goes to
 * MockData.addUserGoods. Either way a background Api call follows, and the page closes when the
 * call answers.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.Api;
import com.ixnerex.app.HttpApi;
import com.ixnerex.app.tutu.model.Goods;
import com.ixnerex.app.tutu.model.MockData;
import com.ixnerex.app.tutu.model.Session;
import com.ixnerex.app.tutu.model.SpecTree;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发布商品/需求。
 */
public class TuTuPublishActivity extends Activity {

    /**
     * Launch state travels in Intent extras, so a recreated page reads the same values. onCreate
     * reads them once into editId and needOnly.
     */
    public static void start(Context c) { c.startActivity(new Intent(c, TuTuPublishActivity.class)); }
    /**
     * The needOnly extra makes onCreate force MODE_NEED. refreshModes then shows only the demand
     * tab, and refreshSections pins needIdx to 0 so only "找代陪练" is offered.
     */
    public static void startNeedOnly(Context c) { c.startActivity(new Intent(c, TuTuPublishActivity.class).putExtra("needOnly", true)); }
    /**
     * The editId extra is looked up with MockData.findGoods in onCreate. An id that finds nothing
     * leaves the page working as a fresh publish form.
     */
    public static void startEdit(Context c, String id) { c.startActivity(new Intent(c, TuTuPublishActivity.class).putExtra("editId", id)); }
    /**
     * Read from the Intent once. Cleared only after a purely local edit has been saved.
     */
    private String editId;
    /**
     * Non-null means edit mode. isNeed() then stays false, the need tab refuses to switch, and
     * submit writes straight into this object instead of creating a new Goods.
     */
    private Goods editGoods;

    // true=快速发单入口：只显示「发布需求」
    private boolean needOnly = false;


    // 需求大版块
    private static final String[] NEED_SECTIONS = {"找代陪练", "求购账号", "求租账号", "求购装备"};
    // 需求大版块对应的商品版块
    private static final String[] NEED_MAP_SECTION = {"代练陪练", "账号交易", "账号租赁", "皮肤道具"};
    /**
     * Sub-chips shown when needIdx is 3. skinSubToDetail maps the first two by name to "皮肤专区" and
     * "点券充值", and maps anything else to "装备道具".
     */
    private static final String[] NEED_EQUIP_SUBS = {"求购皮肤", "求购点券", "求购道具"};

    // 皮肤道具版块及其子类
    private static final String SKIN_SECTION = "皮肤道具";
    /**
     * Display text that replaces "皮肤道具" on section chips and is sent as the category for skin
     * goods. curSection itself keeps the stored name "皮肤道具".
     */
    private static final String SKIN_SECTION_LABEL = "皮肤充值";
    /**
     * Goods sub-types for the skin section. canPublishSkinSub lets only Session.MERCHANT pick the
     * first two, and refreshSkinSubs moves any other role to the third.
     */
    private static final String[] SKIN_SUBS = {"皮肤专区", "点券充值", "装备道具"};

    // 账号租赁规格的四个展示分组
    private static final String[] RENT_GROUPS = {
            MockData.cfg("TuTuPublishActivity_S21"), "账号装备信息", MockData.cfg("TuTuPublishActivity_S22"), "租客限制与其他设置"};
    /**
     * rentGroupOf looks for "|name|" inside these strings, so a field lands in a group only when
     * its exact name appears wrapped in pipes. Any field found in none of the three goes to the
     * last RENT_GROUPS entry.
     */
    private static final String RENT_G1 = MockData.cfg("TuTuPublishActivity_S23");
    private static final String RENT_G2 = MockData.cfg("TuTuPublishActivity_S24");
    private static final String RENT_G3 = MockData.cfg("TuTuPublishActivity_S25");

    /**
     * Column inside the page ScrollView that holds modeCard followed by formBox.
     */
    private LinearLayout rootBox;
    /**
     * modeBox is rebuilt by refreshModes. formBox holds every form card plus the submit button,
     * and enableForm walks it to re-enable all children.
     */
    private LinearLayout modeCard, modeBox, formBox;
    private TextView permHint;
    /**
     * Taken from child 1 of the bar TuTuUi.titleBar returns. applyModeUi rewrites it when the mode
     * changes.
     */
    private TextView pageTitle;
    /**
     * Each *Box is emptied and refilled by its refresh method. The *Card containers are only shown
     * or hidden, never rebuilt.
     */
    private LinearLayout secCard, secBox, subCard, subBox, skinSubCard, skinSubBox, skinExtraCard, skinExtraBox, gameCard, gameRow, gameBox, genderCard, genderBox;
    private TextView gameMoreBtn;
    private HorizontalScrollView gameScroll;
    private TextView secTitle, subTitle, skinSubTitle, genderTitle;
    /**
     * The title, price, stock and description rows come from fieldRow. Their values are read back
     * through textOf, which finds the EditText tagged "input".
     */
    private LinearLayout skuCardRef, skuBox, imgCardRef, priceCard, rTitle, rPrice, rStock, rDesc;
    private TextView priceTitle, submitBtn;
    private TextView imgCardTitle;
    private TextView imgBtn;
    // 皮肤道具：多图（轮播 / 详情）与自定义规格
    private LinearLayout bannerCard, detailCard, bannerThumbBox, detailThumbBox, topImgThumbBox, skuDefineCard, skuDefineBox;
    private LinearLayout introTextCard;
    private TextView introTextHint;
    /**
     * Absolute paths of picked images after copyPickedImage copies them into app storage. They are
     * uploaded only at submit time, through uploadImages.
     */
    private final List<String> bannerPaths = new ArrayList<>();
    private final List<String> detailPaths = new ArrayList<>();
    /**
     * HTML returned by TuTuRichEditActivity. It is sent only by submitSkinGoods, and
     * updateIntroHint shows a plain-text preview of it.
     */
    private String introHtml = "";
    /**
     * onActivityResult dispatches on these request codes, so every REQ_* value in this class must
     * differ from the others.
     */
    private static final int REQ_RICH_EDIT = 2003;
    private static final int REQ_SKU_IMG = 3001;
    /**
     * Index into customSkus of the row whose image picker is open. It is checked against the list
     * size again when the result arrives, because the row may have been deleted meanwhile.
     */
    private int skuImgIdx = -1;
    private static final int REQ_BANNER = 2001, REQ_DETAIL = 2002;

    /**
     * Single-image preview for the non-skin sections. It is filled from chosenImgPath by
     * prefillEdit or by the REQ_PICK result.
     */
    private ImageView previewIv;
    // 已选商品图片的本地路径
    private String chosenImgPath;
    /**
     * Request code for the single goods image picked with ACTION_PICK.
     */
    private static final int REQ_PICK = 1001;

    // 状态
    private static final int MODE_NEED = 0, MODE_GOODS = 1;
    /**
     * Starts in goods mode. onCreate switches to MODE_NEED only when needOnly is set.
     */
    private int mode = MODE_GOODS;
    /**
     * Indexes NEED_SECTIONS and NEED_MAP_SECTION together, so the two arrays must keep the same
     * length and order.
     */
    private int needIdx = 0;            // 需求大版块：0找代陪练 1求购账号 2求租账号 3求购装备
    private String needSub = "找代练";     // 找代陪练：找代练/找陪练
    private String needEquipSub = "求购皮肤"; // 需求单装备场景：求购皮肤/点券/道具
    /**
     * May be replaced in refreshSections when the current role cannot publish it. It then becomes
     * the first section in MockData.SECTIONS that the role can publish.
     */
    private String curSection = MockData.SECTIONS[0];
    /**
     * Read as the sub-type only while the section is "代练陪练". Selecting that section resets it to
     * "代练".
     */
    private String curSub = "代练";
    // 皮肤道具：二级（皮肤专区/点券充值/装备道具）与交易信息
    private String skinSub = "皮肤专区";
    private String accountType = "角色ID";      // 角色ID / 手机号码
    private String rechargeType = "皮肤";       // 皮肤 / 点券（充值类型）
    private String tradeType = "即时交易";      // 即时交易 / 延时交易（道具）
    /**
     * Raw trimmed text from the two minute fields, kept across rebuilds of skinExtraBox. It is
     * sent unchanged and never parsed as a number here.
     */
    private String arriveFrom = "", arriveTo = ""; // 到账时间(分钟)
    /**
     * Each entry has the keys name, price, stock and image. The add button stores numbers, but the
     * TextWatchers later overwrite them with trimmed strings, so submitSkinGoods reads every value
     * with optString and parses it.
     */
    private final List<JSONObject> customSkus = new ArrayList<>();
    /**
     * Sent only when genderEnabled() is true at submit time. In edit mode it is written back only
     * for the "代练陪练" section.
     */
    private String gender = "男";  // 代陪打手性别：男 / 女

    /**
     * Only prefillEdit sets this, from editGoods.imgIdx. It is passed straight into the Goods
     * constructor or written back to imgIdx on save.
     */
    private int chosenImg = 0;
    /**
     * Once non-empty, refreshGames re-renders from this list instead of fetching again.
     * renderGameChips replaces it with whatever list it is given.
     */
    private List<String> allGames = new ArrayList<>();
    /**
     * An empty string means no game is chosen. loadSpecs and submit both test for that, and
     * loadSpecs also compares against it to drop replies for a game that is no longer selected.
     */
    private String curGame = "";

    // 游戏自定义规格（参数树）
    private List<SpecTree.SpecField> rootFields = new ArrayList<>();
    /**
     * Set when the last Api.gameSpec call returned an object, even one without fields.
     * renderSpecs, renderRange and rangeValidate treat false as a failed load.
     */
    private boolean specsLoaded = false;
    /**
     * True only when specs loaded and the tree is non-empty. This flag picks the dynamic branch in
     * submitPublish over the preset branch.
     */
    private boolean useDynamicSpecs = false;
    /**
     * Holds spec rule names the user unchecked. specEnabled consults it only in need mode, so in
     * goods mode every rule counts as on.
     */
    private final java.util.Set<String> disabledSpecNames = new java.util.HashSet<>();
    /**
     * These maps are keyed by SpecTree field id. singleSel holds the chosen option index for type
     * 1, multiSel a set of indexes for type 2, inputVal the trimmed text for type 3, and rangeSel
     * one flag per option for the 代练 range picker.
     */
    private final java.util.Map<Integer, Integer> singleSel = new java.util.HashMap<>();
    private final java.util.Map<Integer, java.util.Set<Integer>> multiSel = new java.util.HashMap<>();
    private final java.util.Map<Integer, String> inputVal = new java.util.HashMap<>();
    private final java.util.Map<Integer, boolean[]> rangeSel = new java.util.HashMap<>();
    /**
     * Seeded from editGoods.spec. loadSpecs applies it to rangeSel with SpecTree.applyRange only
     * when it is longer than two characters.
     */
    private String pendingRange = "";

    /**
     * One entry per preset group, holding the chosen option's position minus one, because index 0
     * of each preset row is the group name. For {"段位","青铜","白银"} with 白银 chosen, the entry is 1.
     */
    private int[] sel;                  // 预设规格每组的选中项
    /**
     * Name/value pairs taken from the edited goods. applyPrefill reads them once and sets this
     * back to null.
     */
    private String[][] pendingPrefill;  // 编辑时待回填的规格

    // 皮肤道具的道具类型
    private String curItemType = "";
    private List<String> itemTypeList = null;

    /**
     * onCreate reads the extras and copies the edited goods' section, sub-type, gender and spec
     * into state before any view exists, so the first refreshAll already renders that section. All
     * cards are then built once, refreshAll decides visibility and content, and prefillEdit runs
     * last because it writes into rows that must already exist.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        editId = getIntent().getStringExtra("editId");
        needOnly = getIntent().getBooleanExtra("needOnly", false);
        // If editId is null, or MockData.findGoods finds nothing for it, editGoods stays null and
        // the page opens as a fresh publish form.
        editGoods = editId != null ? MockData.findGoods(editId) : null;
        // Null fields on the goods leave the defaults in place. An old entry without a section
        // therefore opens on MockData.SECTIONS[0].
        if (editGoods != null) {
            if (editGoods.section != null) curSection = editGoods.section;
            if (editGoods.subType != null) curSub = editGoods.subType;
            if (editGoods.gender != null) gender = editGoods.gender;
            if (editGoods.spec != null) pendingRange = editGoods.spec;
        }
        // Has no visible effect in edit mode, since isNeed() also requires editGoods to be null.
        if (needOnly) mode = MODE_NEED;

        // Outer column holding the title bar above a ScrollView that takes the remaining height.
        LinearLayout root = TuTuUi.pageRoot(this);
        LinearLayout bar = TuTuUi.titleBar(this, editGoods != null
                ? "修改商品" : (needOnly ? "快速发单" : "发布商品"));
        // Relies on TuTuUi.titleBar placing the title TextView at index 1. applyModeUi later
        // changes its text through this reference.
        pageTitle = (TextView) bar.getChildAt(1);
        root.addView(bar);

        // setFillViewport stretches rootBox to at least the visible height when the form is short.
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        rootBox = TuTuUi.col(this);
        rootBox.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));

        // 发布类型（需求 / 商品）
        modeCard = TuTuUi.col(this);
        modeCard.setBackground(TuTuUi.round(this, 0xffffffff, 12));
        modeCard.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12));
        // -1 and -2 are LayoutParams.MATCH_PARENT and WRAP_CONTENT. The same pair is used
        // throughout this class.
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2);
        mp.bottomMargin = TuTuUi.dp(this, 10);
        modeCard.setLayoutParams(mp);
        modeBox = TuTuUi.row(this);
        modeCard.addView(modeBox);

        // 身份权限提示
        permHint = TuTuUi.tv(this, "", 12, 0xffe67e22, false);
        permHint.setPadding(0, TuTuUi.dp(this, 6), 0, 0);
        modeCard.addView(permHint);
        rootBox.addView(modeCard);

        // 表单区域
        formBox = TuTuUi.col(this);

        // 版块 / 小分类
        secCard = card("选择版块");
        // card() adds its title TextView as child 0, which is why getChildAt(0) returns the title
        // here and for the other cards.
        secTitle = (TextView) secCard.getChildAt(0);
        secBox = TuTuUi.row(this);
        secBox.setPadding(0, TuTuUi.dp(this, 8), 0, 0);
        secCard.addView(secBox);
        formBox.addView(secCard);

        // Holds the 代练/陪练 or 找代练/找陪练 chips. refreshSubs hides it for every section that has no
        // such split.
        subCard = card(MockData.cfg("TuTuPublishActivity_S1"));
        subTitle = (TextView) subCard.getChildAt(0);
        subBox = TuTuUi.row(this);
        subBox.setPadding(0, TuTuUi.dp(this, 8), 0, 0);
        subCard.addView(subBox);
        formBox.addView(subCard);

        // Used only on the skin path. Its title switches between "商品子类" and "求购子类" depending on
        // the mode.
        skinSubCard = card("商品子类");
        skinSubTitle = (TextView) skinSubCard.getChildAt(0);
        skinSubBox = TuTuUi.row(this);
        skinSubBox.setPadding(0, TuTuUi.dp(this, 8), 0, 0);
        skinSubCard.addView(skinSubBox);
        formBox.addView(skinSubCard);

        // 皮肤道具交易信息（账号类型/充值类型/到账时间 或 交易类型）
        skinExtraCard = card("商品信息");
        // Rebuilt by refreshSkinExtra whenever a chip is tapped or the skin sub-type changes.
        skinExtraBox = TuTuUi.col(this);
        skinExtraCard.addView(skinExtraBox);
        formBox.addView(skinExtraCard);

        // 游戏 — 区域选游戏：常用游戏横滑池 + 末尾「更多游戏」弹窗搜索
        gameCard = card("选择游戏");
        // The chip scroller takes all width left over (weight 1) and the "更多游戏" button keeps its
        // own width at the end of the row.
        gameRow = TuTuUi.row(this);
        gameScroll = new HorizontalScrollView(this);
        gameScroll.setHorizontalScrollBarEnabled(false);
        gameBox = new LinearLayout(this);
        gameBox.setOrientation(LinearLayout.HORIZONTAL);
        gameBox.setPadding(0, TuTuUi.dp(this, 8), 0, 0);
        gameScroll.addView(gameBox);
        // renderGameChips shows this only when more than ten games exist. The dialog it opens
        // searches the whole list.
        gameMoreBtn = TuTuUi.tv(this, "更多游戏 ›", 13, 0xff0e9f8e, true);
        gameMoreBtn.setGravity(Gravity.CENTER);
        gameMoreBtn.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 8), TuTuUi.dp(this, 2), TuTuUi.dp(this, 8));
        // Games not among the first ten chips can only be chosen through this dialog.
        gameMoreBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showMoreGamesDialog(); } });
        gameRow.addView(gameScroll, new LinearLayout.LayoutParams(0, -2, 1));
        gameRow.addView(gameMoreBtn, new LinearLayout.LayoutParams(-2, -2));
        gameCard.addView(gameRow);
        formBox.addView(gameCard);

        // 性别（代陪打手）
        genderCard = card(MockData.cfg("TuTuPublishActivity_S2"));
        // Title text is set in refreshGender, because demand and goods orders use different
        // wording.
        genderTitle = (TextView) genderCard.getChildAt(0);
        genderBox = TuTuUi.row(this);
        genderBox.setPadding(0, TuTuUi.dp(this, 8), 0, 0);
        genderCard.addView(genderBox);
        formBox.addView(genderCard);

        // 商品规格
        skuCardRef = card(MockData.cfg("TuTuPublishActivity_S3"));
        // One container is shared by preset specs, dynamic specs, rent rows and the range picker.
        // Every renderer calls removeAllViews first, so only the last renderer's output stays.
        skuBox = TuTuUi.col(this);
        skuCardRef.addView(skuBox);
        formBox.addView(skuCardRef);

        // 皮肤道具：自定义规格（名称 / 单价 / 库存 / 图片）
        skuDefineCard = card("添加商品规格");
        // Filled by refreshCustomSkus with one editor per customSkus entry plus an add button.
        skuDefineBox = TuTuUi.col(this);
        skuDefineCard.addView(skuDefineBox);
        formBox.addView(skuDefineCard);

        // 商品图片
        imgCardRef = card(MockData.cfg("TuTuPublishActivity_S4"));
        // refreshSkinSubs swaps this title between the skin top-image wording and the normal
        // label.
        imgCardTitle = (TextView) imgCardRef.getChildAt(0);
        // Fixed 140dp height, with FIT_CENTER keeping the whole picked image visible.
        previewIv = new ImageView(this);
        previewIv.setLayoutParams(new LinearLayout.LayoutParams(-1, TuTuUi.dp(this, 140)));
        previewIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewIv.setBackground(TuTuUi.round(this, 0xffeef2f5, 10));
        imgCardRef.addView(previewIv);
        // 皮肤道具：顶部图片预览栏（多图上传后在此预览）
        topImgThumbBox = TuTuUi.row(this);
        // Holds banner thumbnails on the skin path. onActivityResult routes REQ_BANNER results
        // here whenever isSkinStyle() is true.
        imgCardRef.addView(topImgThumbBox);
        imgBtn = TuTuUi.tv(this, MockData.cfg("TuTuPublishActivity_S5"), 13, 0xff0e9f8e, true);
        imgBtn.setBackground(TuTuUi.roundStroke(this, 0xffe8eef0, 10, 0xffd5dbe0));
        imgBtn.setGravity(Gravity.CENTER);
        imgBtn.setPadding(0, TuTuUi.dp(this, 12), 0, TuTuUi.dp(this, 12));
        // On the skin path, images are added through ACTION_GET_CONTENT with REQ_BANNER, appending
        // to bannerPaths. Elsewhere a single ACTION_PICK with REQ_PICK replaces chosenImgPath.
        imgBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 皮肤道具走多图上传，其余板块走图库单图
                if (isSkinStyle()) {
                    Intent it = new Intent(Intent.ACTION_GET_CONTENT);
                    it.setType("image/*"); startActivityForResult(it, REQ_BANNER);
                } else {
                    Intent it = new Intent(Intent.ACTION_PICK); it.setType("image/*");
                    startActivityForResult(it, REQ_PICK);
                }
            }
        });
        LinearLayout.LayoutParams imgBp = new LinearLayout.LayoutParams(-1, -2);
        imgBp.topMargin = TuTuUi.dp(this, 8);
        imgCardRef.addView(imgBtn, imgBp);
        formBox.addView(imgCardRef);

        // 多图上传（轮播图 / 介绍图，从相册选择，可上移/删除）
        bannerCard = card(MockData.cfg("TuTuPublishActivity_S6"));
        // Thumbnails of bannerPaths for the non-skin layout. renderThumbs rebuilds it after every
        // add, move or delete.
        bannerThumbBox = TuTuUi.row(this);
        bannerCard.addView(bannerThumbBox);
        // addImgBtn starts a content picker whose result is appended to bannerPaths.
        bannerCard.addView(addImgBtn("＋ 添加轮播图片", REQ_BANNER));
        formBox.addView(bannerCard);
        // The detail card is shown by refreshMultiImg on the skin path. Its picks append to
        // detailPaths.
        detailCard = card(MockData.cfg("TuTuPublishActivity_S7"));
        detailThumbBox = TuTuUi.row(this);
        detailCard.addView(detailThumbBox);
        detailCard.addView(addImgBtn("＋ 添加介绍图片", REQ_DETAIL));
        formBox.addView(detailCard);

        // 皮肤道具：商品介绍正文（富文本编辑）
        introTextCard = card("商品介绍正文");
        // The hint doubles as the edit button. updateIntroHint swaps its text for a preview once
        // HTML exists.
        introTextHint = TuTuUi.tv(this, "点击编辑商品介绍正文（支持字体/字号/颜色/加粗）", 13, 0xff999999, false);
        introTextHint.setPadding(TuTuUi.dp(this, 2), TuTuUi.dp(this, 10), TuTuUi.dp(this, 2), TuTuUi.dp(this, 4));
        introTextCard.addView(introTextHint);
        // The current introHtml is passed in so the editor reopens with the previous content. The
        // result comes back under REQ_RICH_EDIT.
        introTextHint.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                TuTuRichEditActivity.startForResult(TuTuPublishActivity.this, introHtml, REQ_RICH_EDIT);
            }
        });
        formBox.addView(introTextCard);

        // 价格 / 库存 / 说明
        priceCard = card("价格与库存");
        // applyModeUi changes this title for demand orders, which have no stock row.
        priceTitle = (TextView) priceCard.getChildAt(0);
        // Title is required by submitPublish. The skin path ignores it and builds its own title.
        rTitle = fieldRow("标题", MockData.cfg("TuTuPublishActivity_S8"));
        rPrice = fieldRow("单价", "请输入单价（元）");
        // The stock row shows 1 both as hint and as text, so an untouched stock field submits 1.
        rStock = fieldRow("库存", "1");
        // fieldRow adds the label first and the EditText second, so child 1 is the input. The
        // guard keeps this from failing if that layout changes.
        if (rStock.getChildCount() > 1 && rStock.getChildAt(1) instanceof EditText)
            ((EditText) rStock.getChildAt(1)).setText("1");
        // Optional; an empty description is sent as an empty string.
        rDesc = fieldRow("服务说明", "一句话说明服务内容");
        priceCard.addView(rTitle);
        priceCard.addView(rPrice);
        priceCard.addView(rStock);
        priceCard.addView(rDesc);
        formBox.addView(priceCard);

        // 提交
        submitBtn = TuTuUi.tv(this, "提交发布", 16, 0xffffffff, true);
        // Label and action depend on state. applyModeUi and prefillEdit change the text, and
        // submit disables it until the page closes.
        submitBtn.setBackground(TuTuUi.round(this, 0xff0e9f8e, 22));
        submitBtn.setGravity(Gravity.CENTER);
        submitBtn.setPadding(0, TuTuUi.dp(this, 12), 0, TuTuUi.dp(this, 12));
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submitPublish(); }
        });
        LinearLayout.LayoutParams sbp = new LinearLayout.LayoutParams(-1, -2);
        sbp.topMargin = TuTuUi.dp(this, 16);
        formBox.addView(submitBtn, sbp);

        rootBox.addView(formBox);
        sv.addView(rootBox);
        // Height 0 with weight 1 makes the ScrollView fill the space under the title bar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        // Must run before prefillEdit. refreshAll builds the chips and may start spec loads, and
        // prefillEdit then overwrites fields and starts the load for the edited game.
        refreshAll();
        if (editGoods != null) prefillEdit();
    }


    // 编辑模式：把现有商品数据回填到表单
    private void prefillEdit() {
        // Fills the text rows first, then restores images and specs along the path that matches
        // the edited section.
        Goods g = editGoods;
        setText(rTitle, g.title);
        // Submit stores prices as "¥" plus the typed text, so the symbol is stripped for editing:
        // "¥12.5" becomes "12.5".
        setText(rPrice, g.price != null ? g.price.replace("¥", "") : "");
        // A stock of 0 or less shows as 1, the same floor submitPublish applies.
        setText(rStock, String.valueOf(g.stock > 0 ? g.stock : 1));
        setText(rDesc, g.desc);

        // chosenImgPath is kept even when decodeFile returns null, for example when the file was
        // removed. The preview then just stays empty.
        if (g.imgUri != null && g.imgUri.length() > 0) {
            chosenImgPath = g.imgUri;
            if (previewIv != null) {
                android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeFile(g.imgUri);
                if (bm != null) previewIv.setImageBitmap(bm);
            }
        }
        chosenImg = g.imgIdx;

        // These four sections take specs from the fetched tree. Since the response arrives later,
        // the attrs wait in pendingPrefill until loadSpecs calls applyPrefill. On the 代练 path
        // pendingRange is used instead.
        if ("代练陪练".equals(g.section) || "账号交易".equals(g.section)
                || "账号租赁".equals(g.section) || "皮肤道具".equals(g.section)) {
            if (g.game != null && g.game.length() > 0) curGame = g.game;
            pendingPrefill = g.attrs;
            loadSpecs();
        } else if (g.attrs != null && g.sku != null) {
            String[][] presets = MockData.skuPresets(g.section, null);
            sel = new int[presets.length];
            for (int i = 0; i < presets.length && i < g.attrs.length; i++) {
                String val = g.attrs[i][1];
                sel[i] = 0;
                for (int j = 1; j < presets[i].length; j++) {
                    if (presets[i][j].equals(val)) { sel[i] = j - 1; break; }
                }
            }
            renderPresetSku();
        }

        // Overrides the label set by applyModeUi inside refreshAll just before, although
        // applyModeUi also picks this text in edit mode.
        submitBtn.setText("保存修改");
    }

    /**
     * Finds the input by the "input" tag that fieldRow sets. Null is written as an empty string,
     * and rows without such a child are left untouched.
     */
    private void setText(LinearLayout row, String value) {
        EditText et = row.findViewWithTag("input");
        if (et != null) et.setText(value == null ? "" : value);
    }

    private String digits(String s) {
        StringBuilder sb = new StringBuilder();
        if (s != null) for (char c : s.toCharArray()) if (c >= '0' && c <= '9') sb.append(c);
        return sb.toString();
    }

    /**
     * Edit mode always counts as goods mode. While editGoods is set, isNeed() is false even if
     * mode was set to MODE_NEED, for example through needOnly.
     */
    private boolean isNeed() { return mode == MODE_NEED && editGoods == null; }
    // 当前生效的版块 / 小分类（需求 -> 对应的大版块+子类型对）
    private String effSection() { return isNeed() ? NEED_MAP_SECTION[needIdx] : curSection; }
    /**
     * Goods mode returns curSub even outside "代练陪练". In need mode only needIdx 0 has a sub-type,
     * mapping "找陪练" to "陪练" and anything else to "代练"; the other demand kinds give "".
     */
    private String effSub() {
        if (!isNeed()) return curSub;
        if (needIdx != 0) return "";
        return "找陪练".equals(needSub) ? "陪练" : "代练";
    }
    /**
     * Demand name stored as the Goods subType. For needIdx 0 it is the chosen 找代练/找陪练 chip,
     * otherwise the NEED_SECTIONS entry.
     */
    private String needTypeName() {
        return needIdx == 0 ? needSub : NEED_SECTIONS[needIdx];
    }

    /**
     * Category sent to the server. Goods use the section, with the skin section shown as
     * SKIN_SECTION_LABEL. Demand orders use the switch, whose default also covers needIdx 0.
     */
    private String publishCategory() {
        if (!isNeed()) return isSkin() ? SKIN_SECTION_LABEL : curSection;
        switch (needIdx) {
            case 1: return "求购账号";
            case 2: return "求租账号";
            case 3: return "求购装备";
            default: return "找代陪练";
        }
    }

    /**
     * Server sub-category. Demand orders with needIdx 3 fall to the default "求购皮肤", whatever
     * needEquipSub holds. Goods sections outside the named ones get "道具".
     */
    private String publishSubCategory() {
        if (isNeed()) {
            if (needIdx == 0) return needSub;
            switch (needIdx) {
                case 1: return "求号";
                case 2: return "求租号";
                default: return "求购皮肤";
            }
        }
        if ("代练陪练".equals(curSection)) return curSub;
        if ("账号交易".equals(curSection)) return "卖号";
        if ("账号租赁".equals(curSection)) return "出租号";
        if (isSkin()) return skinSub;
        return "道具";
    }

    /**
     * Turns "皮肤道具" into SKIN_SECTION_LABEL for chip text and leaves every other section unchanged.
     */
    private String sectionLabel(String s) { return "皮肤道具".equals(s) ? SKIN_SECTION_LABEL : s; }

    // 非需求且当前版块为皮肤道具
    private boolean isSkinGoods() { return !isNeed() && "皮肤道具".equals(curSection); }
    // 走皮肤道具样式（自定义规格，无预设游戏规格）
    private boolean isSkinStyle() { return isSkinGoods() || (isNeed() && needIdx == 3); }
    // 当前皮肤道具二级（需求单复用装备场景）
    private String curSkinSub() { return isNeed() ? needEquipSub : skinSub; }

    // 需求单的求购子类映射到对应的商品子类
    private String skinSubToDetail() {
        // In goods mode skinSub already holds a goods sub-type. Demand sub-types are mapped by
        // name, with "求购道具" and any unknown value landing on "装备道具".
        if (!isNeed()) return skinSub;
        if ("求购皮肤".equals(needEquipSub)) return "皮肤专区";
        if ("求购点券".equals(needEquipSub)) return "点券充值";
        return "装备道具";
    }

    // 皮肤专区 / 点券充值仅商家身份可发布商品
    private boolean canPublishSkinSub(String s) {
        // Demand orders bypass the role check. For goods, only the two sub-types named here
        // require Session.cur to be Session.MERCHANT.
        if (isNeed()) return true;
        if (!"皮肤专区".equals(s) && !"点券充值".equals(s)) return true;
        return Session.cur == Session.MERCHANT;
    }

    /**
     * Shows or hides the skin-only cards together, replacing preset specs, the price card and the
     * single preview with custom spec rows and multi-image upload. On the skin path it then
     * rebuilds the sub chips, the extra-info box and the custom spec list.
     */
    private void refreshSkinSubs() {
        boolean skin = isSkinStyle();
        skinSubCard.setVisibility(skin ? View.VISIBLE : View.GONE);
        skinExtraCard.setVisibility(skin ? View.VISIBLE : View.GONE);
        skuDefineCard.setVisibility(skin ? View.VISIBLE : View.GONE);
        if (skuCardRef != null) skuCardRef.setVisibility(skin ? View.GONE : View.VISIBLE);
        if (bannerCard != null) bannerCard.setVisibility(skin ? View.GONE : View.VISIBLE);
        if (introTextCard != null) introTextCard.setVisibility(isSkinStyle() ? View.VISIBLE : View.GONE);
        if (priceCard != null) priceCard.setVisibility(isSkinStyle() ? View.GONE : View.VISIBLE);
        if (imgCardTitle != null) imgCardTitle.setText(isSkinStyle() ? "商品页顶部图片" : MockData.cfg("TuTuPublishActivity_S4"));
        if (previewIv != null) previewIv.setVisibility(isSkinStyle() ? View.GONE : View.VISIBLE);
        if (imgBtn != null) imgBtn.setText(isSkinStyle() ? "＋ 添加顶部图片(可多选)" : MockData.cfg("TuTuPublishActivity_S5"));
        // On other paths the skin boxes keep their old children but stay hidden.
        if (!skin) return;

        if (skinSubTitle != null) skinSubTitle.setText(isNeed() ? "求购子类" : "商品子类");
        // 当前身份不能发布的子类回落到装备道具
        if (!isNeed() && !canPublishSkinSub(skinSub)) skinSub = "装备道具";
        String[] subs = isNeed() ? NEED_EQUIP_SUBS : SKIN_SUBS;
        final String selected = curSkinSub();
        skinSubBox.removeAllViews();
        for (int i = 0; i < subs.length; i++) {
            // Highlight compares the chip against curSkinSub(), which is needEquipSub for demand
            // orders and skinSub for goods.
            final String s = subs[i]; final boolean on = s.equals(selected);
            TextView t = TuTuUi.tv(this, s, 13, on ? 0xffffffff : 0xff555555, on);
            t.setGravity(Gravity.CENTER);
            t.setBackground(TuTuUi.round(this, on ? 0xffff6a3d : 0xffe8eef0, 16));
            t.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 6), TuTuUi.dp(this, 10), TuTuUi.dp(this, 6));
            // In need mode skinSub is mirrored from the demand choice, because refreshSkinExtra
            // and submitSkinGoods read skinSub. In goods mode a restricted choice only shows a
            // toast and changes nothing.
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (isNeed()) {
                    needEquipSub = s;            // 需求子类：求购皮肤/点券/道具
                    skinSub = skinSubToDetail(); // 对应的商品子类
                } else {
                    if (!canPublishSkinSub(s)) {
                        TuTuUi.toast(TuTuPublishActivity.this, "【" + s + "】仅商家身份可发布，请先切换或认证为商家");
                        return;
                    }
                    skinSub = s;
                }
                refreshSkinSubTitle(); refreshSkinSubs();
            } });
            // Width 0 with weight 1 gives every chip an equal share of the row.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            p.rightMargin = TuTuUi.dp(this, 6);
            skinSubBox.addView(t, p);
        }
        // Both helpers read skinSub, so they run only after the sub-type is settled above.
        refreshSkinExtra();
        refreshCustomSkus();
    }

    private void refreshSkinSubTitle() {
        if (skinSubTitle == null) return;
        if (!isNeed()) skinSubTitle.setText("商品子类");
        else skinSubTitle.setText("求购子类");
    }

    /**
     * "装备道具" gets a trade-type chip row. The other two sub-types get a recharge-type row with a
     * single chip plus the from/to minutes fields.
     */
    private void refreshSkinExtra() {
        skinExtraBox.removeAllViews();
        if (!isSkinStyle()) return;
        // 账号类型：角色ID / 手机号码
        skinExtraBox.addView(chipRow("账号类型", new String[]{"角色ID", "手机号码"}, accountType,
                new View.OnClickListener() { public void onClick(View v) {} }, 1));
        if ("装备道具".equals(skinSub)) {
            // 交易类型：即时交易 / 延时交易
            skinExtraBox.addView(chipRow("交易类型", new String[]{"即时交易", "延时交易"}, tradeType, null, 2));
        } else {
            // 充值类型：皮肤 / 点券
            String have = "点券充值".equals(skinSub) ? "点券" : "皮肤";
            // rechargeType is reset on every rebuild, so it always matches skinSub: "点券充值" gives
            // "点券", anything else "皮肤".
            rechargeType = have;
            skinExtraBox.addView(chipRow("充值类型", new String[]{have}, have, null, 3));
            // 到账时间（从-到，单位分钟）
            LinearLayout tr = TuTuUi.row(this);
            tr.setPadding(0, TuTuUi.dp(this, 6), 0, TuTuUi.dp(this, 6));
            TextView tn = TuTuUi.tv(this, "到账时间", 13, 0xff333333, true);
            tr.addView(tn, new LinearLayout.LayoutParams(TuTuUi.dp(this, 76), -2));
            // The watcher is attached after setText, so restoring the old value fires no change.
            // Typed text survives chip taps because each rebuild reads it back from arriveFrom and
            // arriveTo.
            final EditText f1 = etSmall("从(分钟)"); f1.setText(arriveFrom);
            f1.addTextChangedListener(new android.text.TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) { arriveFrom = s.toString().trim(); }
                public void afterTextChanged(android.text.Editable s) {} });
            final EditText f2 = etSmall("到(分钟)"); f2.setText(arriveTo);
            f2.addTextChangedListener(new android.text.TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) { arriveTo = s.toString().trim(); }
                public void afterTextChanged(android.text.Editable s) {} });
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, -2, 1);
            lp1.leftMargin = TuTuUi.dp(this, 4); tr.addView(f1, lp1);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, -2, 1);
            lp2.leftMargin = TuTuUi.dp(this, 4); tr.addView(f2, lp2);
            skinExtraBox.addView(tr);
        }
    }

    // chips 行：kind 1=账号类型 2=交易类型 3=充值类型
    private LinearLayout chipRow(String label, String[] opts, final String selected, View.OnClickListener x, final int kind) {
        // The chip equal to selected is highlighted. A tap writes the option into accountType,
        // tradeType or rechargeType depending on kind, with any kind other than 1 or 2 treated as
        // recharge, and then rebuilds the whole extra box.
        LinearLayout r = TuTuUi.row(this);
        r.setPadding(0, TuTuUi.dp(this, 6), 0, TuTuUi.dp(this, 6));
        TextView l = TuTuUi.tv(this, label, 13, 0xff333333, true);
        r.addView(l, new LinearLayout.LayoutParams(TuTuUi.dp(this, 76), -2));
        LinearLayout box = TuTuUi.row(this);
        for (int i = 0; i < opts.length; i++) {
            final String o = opts[i]; final boolean on = o.equals(selected);
            TextView t = TuTuUi.tv(this, o, 13, on ? 0xffffffff : 0xff555555, on);
            t.setGravity(Gravity.CENTER);
            t.setBackground(TuTuUi.round(this, on ? 0xff0e9f8e : 0xffe8eef0, 14));
            t.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 5), TuTuUi.dp(this, 10), TuTuUi.dp(this, 5));
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (kind == 1) accountType = o; else if (kind == 2) tradeType = o; else rechargeType = o;
                refreshSkinExtra(); } });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = TuTuUi.dp(this, 6);
            box.addView(t, lp);
        }
        r.addView(box, new LinearLayout.LayoutParams(0, -2, 1));
        return r;
    }

    /**
     * Compact single-line EditText used by the arrival fields and the custom spec editors. Callers
     * set the input type.
     */
    private EditText etSmall(String hint) {
        EditText e = new EditText(this); e.setHint(hint); e.setTextSize(13); e.setSingleLine(true);
        e.setBackground(TuTuUi.roundStroke(this, 0xffffffff, 8, 0xffd5dbe0));
        e.setPadding(TuTuUi.dp(this, 8), TuTuUi.dp(this, 6), TuTuUi.dp(this, 8), TuTuUi.dp(this, 6));
        return e;
    }

    // 自定义规格列表：名称 / 单价 / 库存 / 图片，末尾为添加按钮
    private void refreshCustomSkus() {
        // Rebuilds every editor from customSkus. Each editor holds its list index, so a full
        // rebuild after add or delete keeps those indexes in step with the list.
        skuDefineBox.removeAllViews();
        if (!isSkinStyle()) return;
        for (int i = 0; i < customSkus.size(); i++) skuDefineBox.addView(skuEditRow(customSkus.get(i), i));
        TextView add = TuTuUi.tv(this, "＋ 添加商品规格", 14, 0xff0e9f8e, true);
        add.setBackground(TuTuUi.roundStroke(this, 0xffe8eef0, 10, 0xff0e9f8e));
        add.setGravity(Gravity.CENTER);
        add.setPadding(0, TuTuUi.dp(this, 12), 0, TuTuUi.dp(this, 12));
        // New entries start with an empty name, price 0, stock 0 and no image. skuEditRow shows
        // the zeros as empty fields, so the hints appear.
        add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            JSONObject s = new JSONObject();
            try { s.put("name", ""); s.put("price", 0); s.put("stock", 0); s.put("image", ""); } catch (Exception ignored) {}
            customSkus.add(s); refreshCustomSkus();
        } });
        skuDefineBox.addView(add);
    }

    /**
     * The editor writes through watchers directly into the JSONObject it was given. The delete
     * link and image picker use idx, which is valid only until the list changes.
     */
    private View skuEditRow(final JSONObject s, final int idx) {
        LinearLayout row = TuTuUi.col(this);
        row.setBackground(TuTuUi.round(this, 0xfff7f9fb, 10));
        row.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 10), TuTuUi.dp(this, 10), TuTuUi.dp(this, 10));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.bottomMargin = TuTuUi.dp(this, 8);
        row.setLayoutParams(rp);
        EditText name = etSmall("规格名称(如: 60颗装)");
        EditText price = etSmall("单价(元)"); price.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText stock = etSmall("库存"); stock.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // A price or stock of 0 or less shows as an empty field. optDouble also reads the strings
        // the watchers store, so "12.5" comes back as 12.5.
        try {
            name.setText(s.optString("name", ""));
            double p = s.optDouble("price", 0); price.setText(p > 0 ? String.valueOf(p) : "");
            int ck = s.optInt("stock", 0); stock.setText(ck > 0 ? String.valueOf(ck) : "");
        } catch (Exception ignored) {}
        // The watchers are attached after the initial text is set, so filling the fields does not
        // rewrite the entry.
        final android.text.TextWatcher tw = tw("name", s, name);
        final android.text.TextWatcher tp = tw("price", s, price);
        final android.text.TextWatcher ts = tw("stock", s, stock);
        name.addTextChangedListener(tw); price.addTextChangedListener(tp); stock.addTextChangedListener(ts);
        row.addView(fieldMini("规格名称", name));
        LinearLayout prow = TuTuUi.row(this);
        prow.addView(fieldMini("单价", price), new LinearLayout.LayoutParams(0, -2, 1));
        prow.addView(fieldMini("库存", stock), new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(prow);
        // The label shows whether an image URL is already stored. It refreshes when
        // refreshCustomSkus rebuilds the row after an upload.
        final TextView img = TuTuUi.tv(this, s.optString("image", "").length() > 0 ? "已选规格图(点击更换)" : "＋ 规格图片(单张)", 13, 0xff0e9f8e, true);
        img.setBackground(TuTuUi.roundStroke(this, 0xffffffff, 8, 0xffd5dbe0));
        img.setGravity(Gravity.CENTER);
        img.setPadding(0, TuTuUi.dp(this, 8), 0, TuTuUi.dp(this, 8));
        // The picker result is matched back to this row through skuImgIdx.
        img.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickSkuImage(idx); } });
        row.addView(img, new LinearLayout.LayoutParams(-1, -2));
        TextView del = TuTuUi.tv(this, "删除此规格", 12, 0xffdc2626, false);
        del.setGravity(Gravity.RIGHT); del.setPadding(0, TuTuUi.dp(this, 6), 0, 0);
        // The bounds check covers a row that no longer exists. The following rebuild renumbers the
        // remaining rows.
        del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (idx < customSkus.size()) customSkus.remove(idx); refreshCustomSkus(); } });
        row.addView(del);
        return row;
    }

    /**
     * Label of fixed 58dp width followed by the given EditText taking the rest of the row.
     */
    private LinearLayout fieldMini(String label, EditText et) {
        LinearLayout r = TuTuUi.row(this); r.setPadding(0, TuTuUi.dp(this, 4), 0, TuTuUi.dp(this, 4));
        r.addView(TuTuUi.tv(this, label, 12, 0xff666666, false), new LinearLayout.LayoutParams(TuTuUi.dp(this, 58), -2));
        r.addView(et, new LinearLayout.LayoutParams(0, -2, 1)); return r;
    }

    /**
     * Returns a watcher that puts the trimmed text into s under key on each change, replacing any
     * earlier number with a string. A JSONException from put is ignored.
     */
    private android.text.TextWatcher tw(final String key, final JSONObject s, EditText et) {
        return new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence q, int a, int b, int c) {}
            public void onTextChanged(CharSequence q, int a, int b, int c) {
                try { s.put(key, q.toString().trim()); } catch (Exception e) {}
            }
            public void afterTextChanged(android.text.Editable q) {}
        };
    }

    /**
     * Remembers which spec row asked for the image before launching the gallery picker.
     */
    private void pickSkuImage(int idx) {
        skuImgIdx = idx;
        Intent it = new Intent(Intent.ACTION_PICK); it.setType("image/*");
        startActivityForResult(it, REQ_SKU_IMG);
    }

    /**
     * Goods of section "代练陪练" show gender for both 代练 and 陪练. Demand orders show it only for
     * needIdx 0 with "找陪练".
     */
    private boolean genderEnabled() {
        if (isNeed()) return needIdx == 0 && "找陪练".equals(needSub); // 需求单仅“找陪练”指定打手性别
        return "代练陪练".equals(curSection);
    }

    // 发布入口：发布需求 / 发布商品（编辑时不能切到需求）
    private void refreshModes() {
        // Tab i stands for MODE_NEED when i is 0. "on" is true when that matches isNeed(), so in
        // edit mode, where isNeed() is false, the goods tab is lit. With needOnly the single tab
        // at index 0 is lit.
        modeBox.removeAllViews();
        String[] modes = needOnly ? new String[]{"发布需求"} : new String[]{"发布需求", "发布商品"};
        for (int i = 0; i < modes.length; i++) {
            final boolean on = (i == MODE_NEED) == isNeed();
            TextView t = TuTuUi.tv(this, modes[i], 15, on ? 0xffffffff : 0xff555555, true);
            t.setGravity(Gravity.CENTER);
            t.setBackground(TuTuUi.round(this, on ? 0xff0e9f8e : 0xffe8eef0, 18));
            t.setPadding(0, TuTuUi.dp(this, 11), 0, TuTuUi.dp(this, 11));
            final int idx = i; final TuTuPublishActivity c = this;
            // A switch from edit to need is refused with a toast, and a tap on the current mode
            // does nothing. A real switch drops the game, preset picks, chosen image and all spec
            // state before refreshAll. customSkus, bannerPaths and detailPaths are kept.
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                int m = (idx == 0) ? MODE_NEED : MODE_GOODS;
                if (editGoods != null && m == MODE_NEED) {
                    TuTuUi.toast(c, MockData.cfg("TuTuPublishActivity_S10")); return;
                }
                if (mode == m) return;
                mode = m; curGame = ""; sel = null; chosenImgPath = null;
                singleSel.clear(); multiSel.clear(); inputVal.clear(); rangeSel.clear(); disabledSpecNames.clear(); rootFields.clear(); specsLoaded = false;
                if (previewIv != null) previewIv.setImageDrawable(null);
                refreshAll();
            } });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            p.rightMargin = TuTuUi.dp(this, 8);
            modeBox.addView(t, p);
        }
    }

    // 按发布类型切换标题 / 提交按钮 / 库存行
    private void applyModeUi() {
        // Sets the texts that depend on the mode: page title, section title, sub title, price card
        // title and submit label. It hides stock for demand orders.
        boolean need = isNeed();
        if (pageTitle != null) pageTitle.setText(editGoods != null ? "修改商品"
                : (need ? "发布需求" : "发布商品"));
        // The goods title is a literal, while the demand title comes from MockData.cfg.
        secTitle.setText(need ? MockData.cfg("TuTuPublishActivity_S11") : "选择版块");
        secSubHint(need);
        // 需求单无"商品库存"概念：隐藏库存行（提交时库存固定为 1）
        rStock.setVisibility(need ? View.GONE : View.VISIBLE);
        priceTitle.setText(need ? "价格与说明" : "价格与库存");
        submitBtn.setText(editGoods != null ? "保存修改"
                : (need ? "提交需求" : "提交发布"));
        permHint.setVisibility(View.GONE);
        // Runs last in refreshAll, so the form ends up enabled whatever earlier steps did.
        enableForm();
    }

    /**
     * Walks formBox and modeCard recursively and enables every view, then resets formBox alpha.
     * Renderers call it after rebuilding their content.
     */
    private void enableForm() {
        // 表单区块全部启用
        setViewsEnabled(formBox, true);
        formBox.setAlpha(1f);
        setViewsEnabled(modeCard, true);
    }

    /**
     * The sub-card title text is looked up with MockData.cfg under a key that depends on the mode.
     */
    private void secSubHint(boolean need) {
        subTitle.setText(MockData.cfg(need ? "TuTuPublishActivity_S13" : "TuTuPublishActivity_S14"));
    }

    /**
     * Depth-first over a ViewGroup tree, setting the same enabled flag on the group and every
     * descendant.
     */
    private static void setViewsEnabled(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) setViewsEnabled(g.getChildAt(i), enabled);
        }
    }

    private boolean hidePresetGroup(String name) {
        // 游戏由游戏区域单独选择，预设规格里不显示「游戏」组
        return "游戏".equals(name);
    }
    /**
     * Checkboxes for switching spec rules on and off appear only for demand orders.
     */
    private boolean needSpecSelectable() { return isNeed(); }
    /**
     * Checked against effSection(), so a demand order whose needIdx maps to "账号租赁" counts as rent
     * as well.
     */
    private boolean isRent() { return "账号租赁".equals(effSection()); }
    // 皮肤道具版块
    private boolean isSkin() { return "皮肤道具".equals(effSection()); }

    // 拉取当前游戏的道具类型列表，再按类型加载规格
    private void loadItemTypes() {
        // Captures curGame, fetches item types off the main thread, then stores them on the UI
        // thread. It keeps an already chosen curItemType, takes the first fetched type when none
        // is chosen, falls back to a fixed label when the fetch gives nothing, and finally calls
        // loadSpecs.
        final String game = curGame;
        final Activity a = this;
        new Thread(new Runnable() { public void run() {
            final List<String> tl = Api.itemTypes(a, game);
            a.runOnUiThread(new Runnable() { public void run() {
                itemTypeList = tl;
                if (curItemType.length() == 0 && tl != null && !tl.isEmpty()) curItemType = tl.get(0);
                // A null or empty list with no prior choice gives "求装备" for demand orders and "道具"
                // for goods.
                if (curItemType.length() == 0) curItemType = isNeed() ? "求装备" : "道具";
                loadSpecs();
            } });
        } }).start();
    }

    // 道具类型选择行（皮肤道具）
    private LinearLayout itemTypeRow(Context c) {
        // Row of label, current curItemType and a chevron. Tapping the value opens
        // showItemTypeDialog, and a 1px line under the row separates it from the specs.
        LinearLayout box = TuTuUi.row(c);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(0, TuTuUi.dp(c, 6), 0, TuTuUi.dp(c, 10));
        TextView lab = TuTuUi.tv(c, "道具类型", 13, 0xff333333, true);
        box.addView(lab, new LinearLayout.LayoutParams(TuTuUi.dp(c, 112), -2));
        TextView val = TuTuUi.tv(c, curItemType + "  ›", 13, 0xff0e9f8e, true);
        val.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        val.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showItemTypeDialog(); } });
        box.addView(val, new LinearLayout.LayoutParams(0, -2, 1));
        View line = new View(c); line.setBackgroundColor(0xfff0f2f4);
        LinearLayout wrap = TuTuUi.col(c);
        wrap.addView(box, new LinearLayout.LayoutParams(-1, -2));
        wrap.addView(line, new LinearLayout.LayoutParams(-1, 1));
        return wrap;
    }

    /**
     * Refuses with a toast while no types are loaded. Picking a type clears every spec selection,
     * because the tree for the new type is fetched again with loadSpecs.
     */
    private void showItemTypeDialog() {
        if (itemTypeList == null || itemTypeList.isEmpty()) {
            TuTuUi.toast(this, MockData.cfg("TuTuPublishActivity_S15")); return;
        }
        final String[] arr = itemTypeList.toArray(new String[itemTypeList.size()]);
        new AlertDialog.Builder(this).setTitle("选择道具类型").setItems(arr, new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface d, int i) {
                curItemType = arr[i];
                singleSel.clear(); multiSel.clear(); inputVal.clear(); rangeSel.clear(); disabledSpecNames.clear();
                loadSpecs();
            }
        }).setNegativeButton("取消", null).show();
    }

    /**
     * Outside need mode always true. In need mode false for names the user unchecked, so all
     * fields sharing a name turn on and off together.
     */
    private boolean specEnabled(String name) { return !needSpecSelectable() || !disabledSpecNames.contains(name); }

    /**
     * Order matters: refreshSections may change curSection or needIdx before refreshSubs,
     * refreshGames, refreshGender and refreshSku read them. refreshMultiImg runs after refreshSubs
     * and so overrides the card visibility refreshSkinSubs set. applyModeUi runs last.
     */
    private void refreshAll() {
        refreshModes();
        refreshSections();
        refreshSubs();
        refreshGames();
        refreshGender();
        refreshSku();
        refreshMultiImg();
        applyModeUi();
    }

    // 商品版块可发性：商家(3)全可发；身份 0 只能发皮肤道具 / 账号交易 / 账号租赁；其余身份不限
    private boolean canPublishGoods(int role, String section) {
        // For PLAYER, a non-skin section is allowed only when it is "账号交易" or "账号租赁", so "代练陪练" is
        // refused. Any role other than MERCHANT and PLAYER may publish any section.
        if (role == Session.MERCHANT) return true;
        if (role == Session.PLAYER && !"皮肤道具".equals(section)) return "账号交易".equals(section) || "账号租赁".equals(section);
        return true;
    }
    // 需求可发性：身份 1 / 2 不能发「找代陪练」
    private boolean canPublishNeed(int role, String s) {
        // WORKER and STUDIO are refused only "找代陪练". Every other demand kind and role is allowed.
        if (role == Session.WORKER || role == Session.STUDIO) return !"找代陪练".equals(s);
        return true;
    }
    private boolean canPublishAnyGoods(int role) { return true; }

    /**
     * Rebuilds the section chips for the current mode. In goods mode curSection first moves to the
     * first publishable section if the role cannot use it. When no section at all is publishable,
     * curSection is left as it is.
     */
    private void refreshSections() {
        secBox.removeAllViews();
        if (needOnly) needIdx = 0; // 快速发单固定为找代陪练
        boolean need = isNeed();
        // 商品版块：当前版块不可发时落到当前身份可发布的第一项
        if (!need) {
            boolean ok = false;
            for (String s : MockData.SECTIONS) if (canPublishGoods(Session.cur, s)) { ok = true; break; }
            if (ok && !canPublishGoods(Session.cur, curSection)) {
                for (String s : MockData.SECTIONS) if (canPublishGoods(Session.cur, s)) { curSection = s; break; }
            }
        }
        // Quick-order entry offers only "找代陪练". Otherwise demand orders list NEED_SECTIONS and
        // goods list MockData.SECTIONS.
        String[] arr = need ? (needOnly ? new String[]{"找代陪练"} : NEED_SECTIONS) : MockData.SECTIONS;
        for (int i = 0; i < arr.length; i++) {
            final int idx = i;
            final String s = arr[i];
            // Demand chips are matched by index against needIdx, goods chips by name against
            // curSection.
            final boolean sel = need ? (i == needIdx) : arr[i].equals(curSection);
            // Locked chips are greyed but still tappable. The click handler checks the role again
            // and explains the block in a toast.
            final boolean locked = !(need ? canPublishNeed(Session.cur, arr[i])
                                          : canPublishGoods(Session.cur, arr[i]));
            TextView t = TuTuUi.tv(this, need ? arr[i] : sectionLabel(arr[i]), 13, locked ? 0xffaaaaaa : (sel ? 0xffffffff : 0xff555555), sel && !locked);
            t.setGravity(Gravity.CENTER);
            t.setBackground(TuTuUi.round(this, locked ? 0xfff0f0f0 : (sel ? 0xff0e9f8e : 0xffe8eef0), 16));
            t.setPadding(TuTuUi.dp(this, 8), TuTuUi.dp(this, 6), TuTuUi.dp(this, 8), TuTuUi.dp(this, 6));
            final TuTuPublishActivity cc = this;
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Uses Session.cur at tap time, so a role change made while the page is open is
                // respected.
                boolean blocked = need ? !canPublishNeed(Session.cur, s) : !canPublishGoods(Session.cur, s);
                if (blocked) { TuTuUi.toast(cc, "当前身份「" + Session.curName() + "」不可发布【" + s + "】，请先切换或认证对应身份"); return; }
                if (need) needIdx = idx; else curSection = s;
                // Switching goods to "代练陪练" always starts on the "代练" sub-type.
                if (!need) { if ("代练陪练".equals(curSection)) curSub = "代练"; }
                // 切换版块后清空游戏与规格选择
                TuTuPublishActivity.this.sel = null; curGame = ""; singleSel.clear(); multiSel.clear(); inputVal.clear(); rangeSel.clear(); disabledSpecNames.clear(); refreshAll();
            } });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            p.rightMargin = TuTuUi.dp(this, 8);
            secBox.addView(t, p);
        }
    }

    // 大版块变化刷新二级分类（代练/陪练等）
    private void refreshSubs() {
        // The skin path hides the ordinary sub card and hands over to refreshSkinSubs. Other paths
        // hide the skin cards and draw the two-choice sub chips only for demand needIdx 0 or goods
        // "代练陪练".
        subBox.removeAllViews();
        boolean need = isNeed();
        if (isSkinStyle()) {
            subCard.setVisibility(View.GONE);
            // Keeps skinSub in step with needEquipSub for demand orders before the skin UI reads
            // it.
            if (isNeed()) skinSub = skinSubToDetail();
            refreshSkinSubs();
            return;
        }
        if (skinSubCard != null) skinSubCard.setVisibility(View.GONE);
        if (skinExtraCard != null) skinExtraCard.setVisibility(View.GONE);
        if (skuDefineCard != null) skuDefineCard.setVisibility(View.GONE);
        // Only these two cases have a 代练/陪练 split. Every other section hides the card and stops
        // here.
        boolean showSubs = need ? (needIdx == 0) : "代练陪练".equals(curSection);
        subCard.setVisibility(showSubs ? View.VISIBLE : View.GONE);
        if (!showSubs) return;
        String[] arr = need ? new String[]{"找代练", "找陪练"} : new String[]{"代练", "陪练"};
        for (int i = 0; i < arr.length; i++) {
            final int idx = i;
            final String s = arr[i];
            final boolean sel = need ? arr[i].equals(needSub) : arr[i].equals(curSub);
            TextView t = TuTuUi.tv(this, arr[i], 13, sel ? 0xffffffff : 0xff555555, sel);
            t.setGravity(Gravity.CENTER);
            t.setBackground(TuTuUi.round(this, sel ? 0xffff6a3d : 0xffe8eef0, 16));
            t.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 6), TuTuUi.dp(this, 12), TuTuUi.dp(this, 6));
            // A sub change resets preset picks and spec selections, then redraws only subs, gender
            // and specs. Games and the section stay as they are.
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (need) needSub = s; else curSub = s;
                TuTuPublishActivity.this.sel = null;
                singleSel.clear(); multiSel.clear(); inputVal.clear(); rangeSel.clear(); disabledSpecNames.clear();
                refreshSubs(); refreshGender(); refreshSku();
            } });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            p.rightMargin = TuTuUi.dp(this, 8);
            subBox.addView(t, p);
        }
    }

    // 性别（仅代陪打手）
    private void refreshGender() {
        // Hidden unless genderEnabled(). Tapping a chip only stores gender and redraws this row.
        genderBox.removeAllViews();
        boolean show = genderEnabled();
        genderCard.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;
        // Demand orders ask for the worker's gender with a literal title. The goods title comes
        // from MockData.cfg.
        genderTitle.setText(isNeed() ? "指定打手性别" : MockData.cfg("TuTuPublishActivity_S17"));
        String[] gs = {"男", "女"};
        for (int i = 0; i < gs.length; i++) {
            final String g = gs[i]; final boolean sel = g.equals(gender);
            TextView t = TuTuUi.tv(this, gs[i], 13, sel ? 0xffffffff : 0xff555555, sel);
            t.setGravity(Gravity.CENTER);
            t.setBackground(TuTuUi.round(this, sel ? 0xffff7aa8 : 0xffe8eef0, 16));
            t.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 6), TuTuUi.dp(this, 12), TuTuUi.dp(this, 6));
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { gender = g; refreshGender(); } });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            p.rightMargin = TuTuUi.dp(this, 8);
            genderBox.addView(t, p);
        }
    }

    // ===== 商品规格 =====
    private void refreshSku() {
        // The skin path uses custom specs, so the spec tree and skuBox are cleared. The three
        // tree-based sections fetch their specs, and any other section renders presets.
        if (isSkinStyle()) {
            useDynamicSpecs = false; rootFields.clear(); specsLoaded = false; if (skuBox != null) skuBox.removeAllViews(); return;
        }
        if (isSkin()) {
            // 皮肤道具：先拉取道具类型，再按类型加载规格
            curItemType = "";
            loadItemTypes();
            return;
        }
        // Any section other than these three, and other than the skin path, falls through to the
        // static presets.
        if ("代练陪练".equals(effSection()) || "账号交易".equals(effSection()) || isRent()) { loadSpecs(); return; }
        useDynamicSpecs = false;
        renderPresetSku();
    }

    /**
     * Each preset row is a group name followed by its options. sel is recreated when the preset
     * count changes. The "游戏" group is skipped because the game has its own card. In need mode
     * each group gets a checkbox, and clicks on an unchecked group are ignored.
     */
    private void renderPresetSku() {
        String[][] presets = MockData.skuPresets(effSection(), null);
        // A changed group count resets every pick. If sel has 2 entries and presets now have 3, a
        // new int[3] selects the first option of each group.
        if (sel == null || sel.length != presets.length) sel = new int[presets.length];
        skuBox.removeAllViews();
        for (int i = 0; i < presets.length; i++) {
            if (hidePresetGroup(presets[i][0])) continue;
            final String gname = presets[i][0];
            boolean ruleOn = specEnabled(gname);
            LinearLayout head = TuTuUi.row(this);
            head.setGravity(Gravity.CENTER_VERTICAL);
            if (needSpecSelectable()) {
                CheckBox check = new CheckBox(this);
                check.setChecked(ruleOn);
                // Toggling a group's checkbox redraws the whole preset list, which then shows that
                // group dimmed or restored.
                check.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(android.widget.CompoundButton b, boolean checked) {
                        if (checked) disabledSpecNames.remove(gname); else disabledSpecNames.add(gname);
                        renderPresetSku();
                    }
                });
                head.addView(check);
            }
            TextView title = TuTuUi.tv(this, gname, 13, 0xff555555, true);
            title.setGravity(Gravity.CENTER_VERTICAL);
            title.setMinHeight(TuTuUi.dp(this, 30));
            head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
            hp.topMargin = TuTuUi.dp(this, 10);
            skuBox.addView(head, hp);
            LinearLayout opts = TuTuUi.row(this);
            opts.setPadding(0, TuTuUi.dp(this, 6), 0, 0);
            // 0.42 alpha marks a switched-off rule. Its chips stay clickable, but the click
            // handler returns early.
            opts.setAlpha(ruleOn ? 1f : 0.42f);
            for (int j = 1; j < presets[i].length; j++) {
                final int gi = i, oi = j;
                // sel stores the option position minus one, so chip j is lit when sel[i] equals j
                // - 1.
                boolean sl = (sel[i] == j - 1);
                TextView o = TuTuUi.tv(this, presets[i][j], 12, sl ? 0xffffffff : 0xff555555, sl);
                o.setBackground(TuTuUi.round(this, sl ? 0xff0e9f8e : 0xffeff2f5, 14));
                o.setGravity(Gravity.CENTER);
                o.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 6), TuTuUi.dp(this, 12), TuTuUi.dp(this, 6));
                // Redraws the list after each pick so only one chip per group stays lit.
                o.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    if (!specEnabled(gname)) return;
                    sel[gi] = oi - 1; renderPresetSku();
                } });
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
                p.rightMargin = TuTuUi.dp(this, 8);
                opts.addView(o, p);
            }
            skuBox.addView(opts);
        }
        // Runs after every preset redraw so the rebuilt chips start enabled.
        enableForm();
    }

    // 游戏区域：已有游戏池直接显示，没有才走接口，接口无数据时用预设游戏兜底
    private void refreshGames() {
        // A cached game list is re-rendered at once. Otherwise a placeholder shows while
        // Api.youxiList runs on a worker thread, and the UI thread then draws the result.
        gameCard.setVisibility(View.VISIBLE);
        if (!allGames.isEmpty()) { renderGameChips(allGames); return; }
        gameBox.removeAllViews();
        gameBox.addView(TuTuUi.tv(this, "加载中…", 12, 0xff999999, false));
        final Activity act = this;
        // Names come from the "list" array of the response, skipping null entries and empty names.
        // If nothing usable arrives, the first preset row of "代练陪练"/"代练" is used without its "游戏"
        // header, so {"游戏","A","B"} gives [A, B].
        new Thread(new Runnable() { public void run() {
            List<String> list = new ArrayList<String>();
            JSONObject j = Api.youxiList(act);
            if (j != null) {
                JSONArray arr = j.optJSONArray("list");
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    String n = o == null ? "" : o.optString("name", "");
                    if (n.length() > 0) list.add(n);
                }
            }
            if (list.isEmpty()) {
                String[][] presets = MockData.skuPresets("代练陪练", "代练");
                for (String g : presets[0]) {
                    if (!"游戏".equals(g)) list.add(g);
                }
            }
            // The list is effectively final here, so the UI-thread runnable can use it directly.
            act.runOnUiThread(new Runnable() { public void run() { renderGameChips(list); } });
        } }).start();
    }

    // 渲染前 10 个游戏；超过 10 个时显示「更多游戏」入口
    private void renderGameChips(final List<String> games) {
        // At most ten chips are drawn. A curGame beyond the tenth is still selected, just not
        // shown as a lit chip.
        allGames = games;
        gameBox.removeAllViews();
        int max = Math.min(10, games.size());
        for (int i = 0; i < max; i++) {
            final String g = games.get(i);
            boolean sel = g.equals(curGame);
            TextView t = TuTuUi.tv(this, g, 13, sel ? 0xffffffff : 0xff555555, sel);
            t.setGravity(Gravity.CENTER);
            t.setSingleLine(true);
            t.setBackground(TuTuUi.round(this, sel ? 0xff0e9f8e : 0xffeff2f5, 14));
            t.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 6), TuTuUi.dp(this, 12), TuTuUi.dp(this, 6));
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Tapping the current game does nothing. A new game clears all spec selections,
                // redraws the chips and reloads specs through refreshSku.
                if (curGame.equals(g)) return;
                curGame = g; singleSel.clear(); multiSel.clear(); inputVal.clear(); rangeSel.clear(); disabledSpecNames.clear();
                renderGameChips(allGames);
                refreshSku();
            } });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
            p.rightMargin = TuTuUi.dp(this, 8);
            gameBox.addView(t, p);
        }
        // More than ten games is the only case where the search dialog has entries that the chips
        // do not show.
        if (gameMoreBtn != null) gameMoreBtn.setVisibility(games.size() > 10 ? View.VISIBLE : View.GONE);
        enableForm();
    }

    /**
     * Shows every cached game filtered by a case-sensitive substring search. The one-element
     * holder array lets click handlers created before create() dismiss the dialog later.
     */
    private void showMoreGamesDialog() {
        if (allGames.isEmpty()) { TuTuUi.toast(this, MockData.cfg("TuTuPublishActivity_S18")); return; }
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(TuTuUi.dp(this, 16), TuTuUi.dp(this, 14), TuTuUi.dp(this, 16), TuTuUi.dp(this, 8));
        TextView title = TuTuUi.tv(this, "选择游戏", 16, 0xff12324b, true);
        box.addView(title);
        final EditText kw = new EditText(this);
        kw.setHint("搜索游戏名称");
        kw.setSingleLine(true);
        kw.setTextSize(14);
        kw.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 8), TuTuUi.dp(this, 12), TuTuUi.dp(this, 8));
        kw.setBackground(TuTuUi.round(this, 0xffeff2f5, 8));
        LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(-1, -2);
        kp.topMargin = TuTuUi.dp(this, 10);
        box.addView(kw, kp);
        ScrollView sv = new ScrollView(this);
        final LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, TuTuUi.dp(this, 420));
        sp.topMargin = TuTuUi.dp(this, 6);
        box.addView(sv, sp);

        final AlertDialog[] holder = new AlertDialog[1];
        final Runnable renderList = new Runnable() { public void run() {
            list.removeAllViews();
            // An empty query lists every game. Typing "王" keeps only names that contain "王".
            String q = kw.getText().toString().trim();
            int n = 0;
            for (int i = 0; i < allGames.size(); i++) {
                final String g = allGames.get(i);
                if (q.length() > 0 && !g.contains(q)) continue;
                n++;
                boolean sel = g.equals(curGame);
                TextView t = TuTuUi.tv(TuTuPublishActivity.this, g, 14, sel ? 0xff0e9f8e : 0xff333333, sel);
                t.setPadding(TuTuUi.dp(TuTuPublishActivity.this, 4), TuTuUi.dp(TuTuPublishActivity.this, 10),
                        TuTuUi.dp(TuTuPublishActivity.this, 4), TuTuUi.dp(TuTuPublishActivity.this, 10));
                // Same effect as a chip tap, but the dialog also closes when the already chosen
                // game is tapped again.
                t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    if (!curGame.equals(g)) {
                        curGame = g; singleSel.clear(); multiSel.clear(); inputVal.clear(); rangeSel.clear(); disabledSpecNames.clear();
                        renderGameChips(allGames);
                        refreshSku();
                    }
                    if (holder[0] != null) holder[0].dismiss();
                } });
                list.addView(t);
            }
            // Shown when the filter matches nothing, so the list is never left blank.
            if (n == 0) {
                TextView tip = TuTuUi.tv(TuTuPublishActivity.this, "未找到相关游戏", 13, 0xff999999, false);
                tip.setGravity(Gravity.CENTER);
                tip.setPadding(0, TuTuUi.dp(TuTuPublishActivity.this, 24), 0, TuTuUi.dp(TuTuPublishActivity.this, 24));
                list.addView(tip);
            }
        } };
        // Each keystroke rebuilds the whole list from allGames.
        kw.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence q, int a, int b, int c) { }
            public void onTextChanged(CharSequence q, int a, int b, int c) { renderList.run(); }
            public void afterTextChanged(android.text.Editable q) { }
        });
        AlertDialog d = new AlertDialog.Builder(this).setView(box)
                .setNegativeButton("取消", null).create();
        // The holder is filled before the first render, so item clicks can always reach the
        // dialog.
        holder[0] = d;
        renderList.run();
        d.show();
    }

    /**
     * Without a game it only shows a hint and leaves all state as it is. Otherwise game, section
     * and sub-type are captured before the fetch. The reply, back on the UI thread, replaces the
     * tree, clears selections, applies prefill or defaults for the section, and renders.
     */
    private void loadSpecs() {
        skuBox.removeAllViews();
        if (curGame.length() == 0) {
            skuBox.addView(TuTuUi.tv(this, "请先选择游戏", 12, 0xff999999, false));
            return;
        }
        skuBox.addView(TuTuUi.tv(this, "规格加载中…", 12, 0xff999999, false));
        final String fGame = curGame;
        final String fSection = effSection();
        // Skin uses the chosen item type, 账号交易 sends "卖号", 账号租赁 sends "出租号", and other sections
        // send effSub(). Goods "代练陪练" with curSub "陪练" therefore sends "陪练".
        final String fSub = isSkin() ? curItemType : ("账号交易".equals(fSection) ? "卖号" : ("账号租赁".equals(fSection) ? "出租号" : effSub()));
        final Activity act = this;
        new Thread(new Runnable() { public void run() {
            // A null response counts as a failed load, and the rest of the code then shows a
            // failure hint.
            JSONObject obj = Api.gameSpec(act, fGame, fSection, fSub);
            final boolean ok = obj != null;
            // A failed load yields an empty tree, never null, so later loops need no null check.
            final List<SpecTree.SpecField> fRoot = obj == null ? new ArrayList<SpecTree.SpecField>() : SpecTree.parse(obj.optJSONArray("fields"));
            act.runOnUiThread(new Runnable() { public void run() {
                if (!fGame.equals(curGame)) return;   // 已换游戏：丢弃旧游戏的规格
                // All selection maps are cleared with the new tree, so any prefill must be applied
                // after this point.
                rootFields = fRoot;
                specsLoaded = ok;
                useDynamicSpecs = ok && !fRoot.isEmpty();
                singleSel.clear(); multiSel.clear(); inputVal.clear(); rangeSel.clear(); disabledSpecNames.clear();
                // 账号交易 falls back to preset chips when the server gives no usable tree.
                // useDynamicSpecs stays false, so submit also takes the preset branch.
                if (!useDynamicSpecs && "账号交易".equals(fSection)) { renderPresetSku(); return; }
                // 代练 goods restore the saved range when one exists. If nothing ends up ticked,
                // SpecTree.selectFirst picks a starting choice.
                if (isDailian()) {
                    if (pendingRange != null && pendingRange.length() > 2) SpecTree.applyRange(fRoot, pendingRange, rangeSel);
                    if (rangeSel.isEmpty()) SpecTree.selectFirst(fRoot, rangeSel);
                } else if ("账号租赁".equals(fSection)) {
                    applyPrefill();
                } else {
                    // After prefill, every single-choice field still unset gets its first option.
                    applyPrefill();
                    autoSelectDefaults();
                }
                renderSpecs(); enableForm();
            } });
        } }).start();
    }

    // ---- SpecTree 规格渲染（字段类型：1=单选 2=多选 3=输入） ----

    /** 可见规格：只展开已被选中选项带出的子字段（最多 10 层）。 */
    private List<SpecTree.SpecField> visibleChain() {
        // Breadth-first walk from rootFields. Each level is added whole, including switched-off
        // fields, but only enabled fields with a selection open their chosen options' children.
        // Within one level a child id is added once, and the counter stops after ten levels.
        // Example: A with option 1 chosen, whose children are [B], gives [A, B].
        List<SpecTree.SpecField> out = new ArrayList<SpecTree.SpecField>();
        List<SpecTree.SpecField> frontier = rootFields;
        int depth = 0;
        while (frontier != null && !frontier.isEmpty() && depth++ < 10) {
            out.addAll(frontier);
            List<SpecTree.SpecField> next = new ArrayList<SpecTree.SpecField>();
            java.util.Set<Integer> added = new java.util.HashSet<Integer>();
            for (SpecTree.SpecField f : frontier) {
                if (!specEnabled(f.name)) continue;
                List<Integer> selected = new ArrayList<Integer>();
                if (f.type == 1) {
                    Integer one = singleSel.get(f.id);
                    if (one != null) selected.add(one);
                } else if (f.type == 2) {
                    java.util.Set<Integer> many = multiSel.get(f.id);
                    if (many != null) selected.addAll(many);
                }
                for (int idx : selected) {
                    // Skips indexes outside the option list, for instance ones left from an older
                    // tree.
                    if (idx < 0 || idx >= f.options.size()) continue;
                    for (SpecTree.SpecField child : f.options.get(idx).children) {
                        if (added.add(child.id)) next.add(child);
                    }
                }
            }
            frontier = next;
        }
        return out;
    }

    /** 字段当前取值展示串（单选用选项名 / 多选用「、」拼接 / 输入直接返回）。 */
    private String valueOf(SpecTree.SpecField f) {
        // Type 3 returns the stored text. Type 2 joins option names with "、" in the set's
        // iteration order, not click order: {0,2} over X, Y, Z gives "X、Z". Any other type reads
        // singleSel. Unset or out-of-range indexes give "".
        if (f.type == 3) {
            String v = inputVal.get(f.id); return v == null ? "" : v;
        }
        if (f.type == 2) {
            java.util.Set<Integer> s = multiSel.get(f.id);
            if (s == null || s.isEmpty()) return "";
            StringBuilder sb = new StringBuilder();
            for (Integer k : s) if (k != null && k >= 0 && k < f.options.size()) {
                if (sb.length() > 0) sb.append("、"); sb.append(f.options.get(k).name);
            }
            return sb.toString();
        }
        Integer k = singleSel.get(f.id);
        return (k == null || k < 0 || k >= f.options.size()) ? "" : f.options.get(k).name;
    }

    /** 某字段选项改变后，清掉可见链中其后所有已选值。 */
    private void clearBelow(int fieldId) {
        // The chain is computed after the new option is stored, so it already reflects the new
        // children. Every field after the changed one is cleared, siblings later in the chain
        // included. If the id is not in the chain, start stays -1 and all fields are cleared.
        // rangeSel is left alone.
        List<SpecTree.SpecField> chain = visibleChain();
        int start = -1;
        for (int i = 0; i < chain.size(); i++) if (chain.get(i).id == fieldId) { start = i; break; }
        for (int i = start + 1; i < chain.size(); i++) {
            int id = chain.get(i).id;
            singleSel.remove(id); multiSel.remove(id); inputVal.remove(id);
        }
    }

    /**
     * Gives every visible single-choice field without a value its first option. Since that can
     * reveal children that also need defaults, it repeats up to ten rounds and stops after a round
     * that changes nothing. Example: A gets 0 and reveals B; the next round gives B its 0.
     */
    private void autoSelectDefaults() {
        for (int round = 0; round < 10; round++) {
            boolean changed = false;
            for (SpecTree.SpecField f : visibleChain()) {
                if (f.type != 1 || f.options == null || f.options.isEmpty()) continue;
                if (!singleSel.containsKey(f.id)) { singleSel.put(f.id, 0); changed = true; }
            }
            if (!changed) break;
        }
    }

    /**
     * Only goods, not demand orders, use the multi-select range picker, and only for section
     * "代练陪练" with sub-type "代练".
     */
    private boolean isDailian() {
        return !isNeed() && "代练陪练".equals(effSection()) && "代练".equals(effSub());
    }

    /**
     * 代练 goes to renderRange and rent to renderRentSpecs. Sections without a spec tree get an
     * empty box, and the rest render one titled block per field in the visible chain. The
     * item-type row is added before the loaded check, so the type can still be changed after a
     * failed load.
     */
    private void renderSpecs() {
        if (isDailian()) { renderRange(); return; }
        skuBox.removeAllViews();
        if (!"代练陪练".equals(effSection()) && !"账号交易".equals(effSection()) && !isRent() && !isSkin()) return;
        if (curGame.length() == 0) { skuBox.addView(TuTuUi.tv(this, "请先选择游戏", 12, 0xff999999, false)); return; }
        // 道具类型选择（皮肤道具版块）
        if (isSkin()) skuBox.addView(itemTypeRow(this));
        // The failure text comes from MockData.cfg and shows only when the last fetch returned
        // null.
        if (!specsLoaded) { skuBox.addView(TuTuUi.tv(this, MockData.cfg("TuTuPublishActivity_S19"), 12, 0xffcc5555, false)); return; }
        List<SpecTree.SpecField> chain = visibleChain();
        // A loaded but empty tree shows a different MockData.cfg message.
        if (chain.isEmpty()) { skuBox.addView(TuTuUi.tv(this, MockData.cfg("TuTuPublishActivity_S20"), 12, 0xff999999, false)); return; }
        if (isRent()) { renderRentSpecs(); return; }
        for (final SpecTree.SpecField f : chain) {
            final String fname = f.name;
            boolean ruleOn = specEnabled(fname);
            LinearLayout head = TuTuUi.row(this);
            head.setGravity(Gravity.CENTER_VERTICAL);
            if (needSpecSelectable()) {
                CheckBox check = new CheckBox(this);
                check.setChecked(ruleOn);
                // Turning a rule on or off redraws the specs and first refills defaults, because a
                // re-enabled field can now reveal children.
                check.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(android.widget.CompoundButton b, boolean checked) {
                        if (checked) disabledSpecNames.remove(fname); else disabledSpecNames.add(fname);
                        autoSelectDefaults(); renderSpecs();
                    }
                });
                head.addView(check);
            }
            // The title is marked for multi-select and for optional fields, so required
            // single-choice fields show just their name.
            TextView title = TuTuUi.tv(this, fname + (f.type == 2 ? "（多选）" : "") + (f.required ? "" : "（可选）"), 13, 0xff555555, true);
            title.setGravity(Gravity.CENTER_VERTICAL);
            title.setMinHeight(TuTuUi.dp(this, 30));
            head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
            hp.topMargin = TuTuUi.dp(this, 10);
            skuBox.addView(head, hp);

            if (f.type == 3) {
                EditText et = new EditText(this);
                et.setHint("请输入"); et.setHintTextColor(0xffbbbbbb); et.setTextSize(13); et.setSingleLine();
                et.setBackground(TuTuUi.roundStroke(this, 0xfff2f5f7, 8, 0xffe2e6ea));
                et.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 8), TuTuUi.dp(this, 10), TuTuUi.dp(this, 8));
                et.setEnabled(ruleOn);
                // The stored text is set before the watcher is attached, so the redraw does not
                // write it back.
                String cur = inputVal.get(f.id); if (cur != null) et.setText(cur);
                et.addTextChangedListener(new android.text.TextWatcher() {
                    public void beforeTextChanged(CharSequence q, int s, int c, int a) {}
                    public void onTextChanged(CharSequence q, int s, int b, int c) { inputVal.put(f.id, q.toString().trim()); }
                    public void afterTextChanged(android.text.Editable q) {}
                });
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-1, -2);
                ip.topMargin = TuTuUi.dp(this, 6);
                skuBox.addView(et, ip);
                continue;
            }

            // FlowLayout wraps chips onto several lines when a field has many options.
            FlowLayout opts = new FlowLayout(this);
            opts.setPadding(0, TuTuUi.dp(this, 6), 0, 0);
            opts.setAlpha(ruleOn ? 1f : 0.42f);
            for (int i = 0; i < f.options.size(); i++) {
                final int oi = i;
                // Type 1 is lit by singleSel, any other type by membership in multiSel.
                boolean sl = (f.type == 1)
                        ? (singleSel.get(f.id) != null && singleSel.get(f.id) == oi)
                        : (multiSel.get(f.id) != null && multiSel.get(f.id).contains(oi));
                TextView o = TuTuUi.tv(this, f.options.get(i).name, 12, sl ? 0xffffffff : 0xff555555, sl);
                o.setBackground(TuTuUi.round(this, sl ? 0xff0e9f8e : 0xffeff2f5, 14));
                o.setGravity(Gravity.CENTER);
                o.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 6), TuTuUi.dp(this, 12), TuTuUi.dp(this, 6));
                // A single choice that actually changes clears everything below it. A multi-select
                // tap toggles membership: remove returns false when the index was absent, and the
                // index is then added. Defaults are refilled and the specs redrawn after either
                // kind of tap.
                o.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    if (!specEnabled(fname)) return;
                    if (f.type == 1) {
                        Integer old = singleSel.get(f.id);
                        singleSel.put(f.id, oi);
                        if (old == null || old != oi) clearBelow(f.id);
                    } else {
                        java.util.Set<Integer> s = multiSel.get(f.id);
                        if (s == null) { s = new java.util.HashSet<Integer>(); multiSel.put(f.id, s); }
                        if (!s.remove(oi)) s.add(oi);
                    }
                    autoSelectDefaults();
                    renderSpecs();
                } });
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
                p.rightMargin = TuTuUi.dp(this, 8);
                p.bottomMargin = TuTuUi.dp(this, 8);
                opts.addView(o, p);
            }
            skuBox.addView(opts);
        }
    }

    // ---- 账号租赁：分组展示规格 ----
    // 规格拍平成"行"并按分组显示；每行显示当前值，点开弹窗选；有子项的选项选完再弹子项

    private int rentGroupOf(String name) {
        // The pipes keep names from matching part of a longer name: "|区服|" is not found inside
        // "|游戏区服|". The first group that matches wins.
        String key = "|" + name + "|";
        if (RENT_G1.contains(key)) return 0;
        if (RENT_G2.contains(key)) return 1;
        if (RENT_G3.contains(key)) return 2;
        // Any unmatched name goes to index 3, the final RENT_GROUPS entry ("租客限制与其他设置").
        return 3;
    }

    /** 租赁要展示的行：根字段 + 可见规格链中的其余字段（去掉「具体区服」）。 */
    private List<SpecTree.SpecField> rentRows() {
        // Root fields are always listed, selected or not. Deeper fields come from visibleChain in
        // chain order, with "具体区服" rows left out; a "游戏区服" row shows the first child value that is
        // set instead.
        List<SpecTree.SpecField> rows = new ArrayList<SpecTree.SpecField>();
        java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
        // 1. 根字段
        for (SpecTree.SpecField g : rootFields) { rows.add(g); seen.add(g.id); }
        // 2. 可见规格链中展开的子字段
        for (SpecTree.SpecField f : visibleChain()) {
            if (seen.contains(f.id)) continue;
            if ("具体区服".equals(f.name)) continue;
            rows.add(f);
        }
        return rows;
    }

    /**
     * An option counts as having children only when at least one child field has options.
     * Input-only children therefore do not open a follow-up dialog.
     */
    private boolean hasChildOptions(SpecTree.SpecOp op) {
        if (op == null || op.children == null || op.children.isEmpty()) return false;
        for (SpecTree.SpecField c : op.children) if (!c.options.isEmpty()) return true;
        return false;
    }

    /**
     * Any option with selectable children makes the field use the dialog instead of inline chips.
     */
    private boolean rentHasChildren(SpecTree.SpecField f) {
        for (SpecTree.SpecOp op : f.options) if (hasChildOptions(op)) return true;
        return false;
    }

    /** 清掉某字段已选的所有子项（含更深层），方便改选后重选。 */
    private void clearChildren(SpecTree.SpecField f) {
        // Clears the children of every option, not only the selected one, recursing to all depths.
        // Unlike clearBelow, it leaves sibling fields alone.
        for (SpecTree.SpecOp op : f.options) {
            for (SpecTree.SpecField c : op.children) {
                singleSel.remove(c.id); multiSel.remove(c.id); inputVal.remove(c.id);
                clearChildren(c);
            }
        }
    }

    /**
     * For "游戏区服" the first non-empty child of the chosen option is appended with "-", so "QQ区"
     * with child value "区1" shows as "QQ区-区1".
     */
    private String rentValueOf(SpecTree.SpecField f) {
        String v = valueOf(f);
        // 「游戏区服」：拼上其选中项下第一个有值的子项
        if (f.type == 1 && "游戏区服".equals(f.name)) {
            Integer k = singleSel.get(f.id);
            if (k != null && k >= 0 && k < f.options.size()) {
                for (SpecTree.SpecField c : f.options.get(k).children) {
                    String cv = valueOf(c);
                    if (cv.length() > 0) { v = v + "-" + cv; break; }
                }
            }
        }
        return v;
    }

    /** 租赁规格：表头 + 分组标题 + 每行(名称|值|›)。 */
    private void renderRentSpecs() {
        // 表头
        LinearLayout head = TuTuUi.row(this);
        // The two header captions come from MockData.cfg and share the width equally.
        head.setPadding(TuTuUi.dp(this, 8), TuTuUi.dp(this, 8), TuTuUi.dp(this, 8), TuTuUi.dp(this, 8));
        head.setBackground(TuTuUi.round(this, 0xffeaf7f5, 8));
        TextView h1 = TuTuUi.tv(this, MockData.cfg("TuTuPublishActivity_S26"), 12, 0xff0e9f8e, true);
        h1.setGravity(Gravity.CENTER);
        head.addView(h1, new LinearLayout.LayoutParams(0, -2, 1));
        TextView h2 = TuTuUi.tv(this, MockData.cfg("TuTuPublishActivity_S27"), 12, 0xff0e9f8e, true);
        h2.setGravity(Gravity.CENTER);
        head.addView(h2, new LinearLayout.LayoutParams(0, -2, 1));
        skuBox.addView(head, new LinearLayout.LayoutParams(-1, -2));
        // In need mode a hint about the checkboxes sits between the header and the groups.
        if (needSpecSelectable()) {
            TextView hint = TuTuUi.tv(this, MockData.cfg("TuTuPublishActivity_S28"), 12, 0xffe67e22, false);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
            hp.topMargin = TuTuUi.dp(this, 6);
            skuBox.addView(hint, hp);
        }

        // One bucket per RENT_GROUPS entry. rentGroupOf returns 0 to 3, so it relies on
        // RENT_GROUPS keeping four entries.
        List<List<SpecTree.SpecField>> groups = new ArrayList<List<SpecTree.SpecField>>();
        for (int i = 0; i < RENT_GROUPS.length; i++) groups.add(new ArrayList<SpecTree.SpecField>());
        for (SpecTree.SpecField f : rentRows()) groups.get(rentGroupOf(f.name)).add(f);

        for (int g = 0; g < RENT_GROUPS.length; g++) {
            List<SpecTree.SpecField> rows = groups.get(g);
            // Empty groups are skipped, including their titles.
            if (rows.isEmpty()) continue;
            TextView gt = TuTuUi.tv(this, RENT_GROUPS[g], 13, 0xff0e9f8e, true);
            gt.setBackground(TuTuUi.round(this, 0xfff1f7f6, 6));
            gt.setPadding(TuTuUi.dp(this, 8), TuTuUi.dp(this, 7), TuTuUi.dp(this, 8), TuTuUi.dp(this, 7));
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, -2);
            gp.topMargin = TuTuUi.dp(this, 12);
            skuBox.addView(gt, gp);
            // rentRow appends straight to skuBox, so the rows follow their group title in order.
            for (SpecTree.SpecField f : rows) rentRow(this, f);
        }
    }

    /**
     * Input fields are typed inline. Single-choice fields with at most three options and no
     * selectable children get inline chips. Everything else shows the current value and opens
     * showRentOptionDialog.
     */
    private void rentRow(Context c, final SpecTree.SpecField f) {
        final String fname = f.name;
        boolean ruleOn = specEnabled(fname);
        LinearLayout row = TuTuUi.row(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, TuTuUi.dp(c, 6), 0, TuTuUi.dp(c, 6));
        // A switched-off rule is dimmed, and its handlers return early while specEnabled is false.
        row.setAlpha(ruleOn ? 1f : 0.42f);
        if (needSpecSelectable()) {
            CheckBox check = new CheckBox(c);
            check.setChecked(ruleOn);
            check.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(android.widget.CompoundButton b, boolean checked) {
                    if (checked) disabledSpecNames.remove(fname); else disabledSpecNames.add(fname);
                    renderSpecs();
                }
            });
            row.addView(check);
        }
        TextView name = TuTuUi.tv(c, fname, 13, 0xff333333, true);
        name.setMinHeight(TuTuUi.dp(c, 30));
        row.addView(name, new LinearLayout.LayoutParams(TuTuUi.dp(c, 112), -2));

        if (f.type == 3) {
            // 输入型：行内直接打字
            EditText et = new EditText(c);
            et.setHint("请输入"); et.setHintTextColor(0xffbbbbbb); et.setTextSize(13); et.setSingleLine();
            et.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); et.setBackground(null);
            et.setEnabled(ruleOn);
            String cur = inputVal.get(f.id); if (cur != null) et.setText(cur);
            et.addTextChangedListener(new android.text.TextWatcher() {
                public void beforeTextChanged(CharSequence q, int s, int cnt, int a) {}
                public void onTextChanged(CharSequence q, int s, int b, int c2) { inputVal.put(f.id, q.toString().trim()); }
                public void afterTextChanged(android.text.Editable q) {}
            });
            row.addView(et, new LinearLayout.LayoutParams(0, -2, 1));
        } else if (f.type == 1 && f.options.size() <= 3 && !rentHasChildren(f)) {
            // 选项<=3 且无子项：行内快速 chip
            FlowLayout opts = new FlowLayout(c);
            // Inline chips are only used for fields with no selectable children, so the layout
            // never needs a follow-up dialog.
            for (int i = 0; i < f.options.size(); i++) {
                final int oi = i;
                boolean sl = singleSel.get(f.id) != null && singleSel.get(f.id) == oi;
                TextView o = TuTuUi.tv(c, f.options.get(i).name, 11, sl ? 0xffffffff : 0xff777777, sl);
                o.setBackground(TuTuUi.round(c, sl ? 0xff0e9f8e : 0xffeff2f5, 10));
                o.setGravity(Gravity.CENTER);
                o.setPadding(TuTuUi.dp(c, 9), TuTuUi.dp(c, 5), TuTuUi.dp(c, 9), TuTuUi.dp(c, 5));
                // A changed choice still runs clearChildren, which clears input or empty child
                // fields under any option.
                o.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    if (!specEnabled(fname)) return;
                    Integer old = singleSel.get(f.id);
                    singleSel.put(f.id, oi);
                    if (old == null || old != oi) clearChildren(f);
                    renderSpecs();
                } });
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
                p.rightMargin = TuTuUi.dp(c, 6);
                opts.addView(o, p);
            }
            row.addView(opts, new LinearLayout.LayoutParams(0, -2, 1));
        } else {
            // 点开弹窗选（选项多/多选/有子项）
            String val = ruleOn ? rentValueOf(f) : "";
            // A switched-off rule shows "请选择" even when a value is stored, because val is forced
            // to "" above.
            TextView v = TuTuUi.tv(c, (val.length() > 0 ? val : "请选择") + "  ›", 13,
                    val.length() > 0 ? 0xff333333 : 0xffbbbbbb, false);
            v.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            v.setSingleLine(true);
            // Disabled along with the rule, and the click handler checks specEnabled again.
            v.setEnabled(ruleOn);
            v.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                if (!specEnabled(fname)) return;
                showRentOptionDialog(f);
            } });
            row.addView(v, new LinearLayout.LayoutParams(0, -2, 1));
        }
        skuBox.addView(row, new LinearLayout.LayoutParams(-1, -2));
        View line = new View(c);
        line.setBackgroundColor(0xfff0f2f4);
        skuBox.addView(line, new LinearLayout.LayoutParams(-1, 1));
    }

    /** 选项弹窗：单选点选后有子项则链式追问子项；多选加“确定”。 */
    private void showRentOptionDialog(final SpecTree.SpecField f) {
        // Multi-select edits a copy, so Cancel discards them and only 确定 writes multiSel. Single
        // choice is committed on tap. If the chosen option has selectable children, their dialog
        // opens next.
        final java.util.Set<Integer> tmp = new java.util.HashSet<Integer>();
        java.util.Set<Integer> cur = multiSel.get(f.id);
        if (f.type == 2 && cur != null) tmp.addAll(cur);
        // 列表在 ScrollView 里自绘，多选时点选不关窗
        LinearLayout box = new LinearLayout(this);
        // The list is drawn in a ScrollView by hand instead of with setItems, so a multi-select
        // tap can redraw it without closing the dialog.
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(TuTuUi.dp(this, 16), TuTuUi.dp(this, 14), TuTuUi.dp(this, 16), TuTuUi.dp(this, 8));
        box.addView(TuTuUi.tv(this, f.name + (f.type == 2 ? "（可多选）" : ""),
                16, 0xff12324b, true));
        ScrollView sv = new ScrollView(this);
        final LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, TuTuUi.dp(this, 400));
        sp.topMargin = TuTuUi.dp(this, 8);
        box.addView(sv, sp);
        final AlertDialog[] holder = new AlertDialog[1];
        // The runnable lives in an array so its own click handlers can call it to redraw.
        final Runnable[] renderList = new Runnable[1];
        renderList[0] = new Runnable() { public void run() {
            list.removeAllViews();
            for (int i = 0; i < f.options.size(); i++) {
                final int oi = i;
                final SpecTree.SpecOp op = f.options.get(i);
                // Single choice reads the committed map, multi-select the working copy.
                boolean sl = (f.type == 1)
                        ? (singleSel.get(f.id) != null && singleSel.get(f.id) == oi)
                        : tmp.contains(oi);
                TextView item = TuTuUi.tv(TuTuPublishActivity.this,
                        (sl ? "✓ " : "") + op.name + (hasChildOptions(op) ? "  ›" : ""),
                        14, sl ? 0xff0e9f8e : 0xff333333, sl);
                item.setPadding(TuTuUi.dp(TuTuPublishActivity.this, 4), TuTuUi.dp(TuTuPublishActivity.this, 11),
                        TuTuUi.dp(TuTuPublishActivity.this, 4), TuTuUi.dp(TuTuPublishActivity.this, 11));
                // Multi-select toggles the copy and redraws. A single choice stores the index,
                // clears the old subtree if it changed, and closes the dialog. Only children with
                // options are passed on, so a follow-up dialog never lists an empty field.
                item.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    if (f.type == 2) {
                        if (!tmp.remove(oi)) tmp.add(oi);
                        renderList[0].run();  // 多选：切勾，不关窗
                        return;
                    }
                    Integer old = singleSel.get(f.id);
                    singleSel.put(f.id, oi);
                    if (old == null || old != oi) clearChildren(f);
                    if (holder[0] != null) holder[0].dismiss();
                    if (hasChildOptions(op)) {
                        List<SpecTree.SpecField> kids = new ArrayList<SpecTree.SpecField>();
                        for (SpecTree.SpecField c : op.children) if (!c.options.isEmpty()) kids.add(c);
                        showRentChildDialog(kids, op.name);   // 链式追问子项
                    } else {
                        renderSpecs();
                    }
                } });
                list.addView(item);
            }
        } };
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setView(box)
                .setNegativeButton("取消", null);
        // Only multi-select gets a 确定 button. It copies tmp into multiSel and redraws, without
        // clearing deeper selections.
        if (f.type == 2) {
            b.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int w) {
                    multiSel.put(f.id, new java.util.HashSet<Integer>(tmp)); renderSpecs();
                }
            });
        }
        AlertDialog d = b.create();
        // The holder is set before the first render so item clicks can dismiss this dialog.
        holder[0] = d;
        renderList[0].run();
        d.show();
    }

    /** 嵌套子项弹窗：列出 kids 的选项，点选有子项则链式追问下一级。 */
    private void showRentChildDialog(final List<SpecTree.SpecField> kids, String parentName) {
        // Lists the options of each kid field under its name. A tap stores the index, with any
        // non-single type only ever added to its set. The dialog then closes and either recurses
        // one level deeper or redraws. "返回" also redraws, so picks made so far become visible.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(TuTuUi.dp(this, 16), TuTuUi.dp(this, 14), TuTuUi.dp(this, 16), TuTuUi.dp(this, 8));
        box.addView(TuTuUi.tv(this, parentName, 16, 0xff12324b, true));
        ScrollView sv = new ScrollView(this);
        final LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, TuTuUi.dp(this, 400));
        sp.topMargin = TuTuUi.dp(this, 8);
        box.addView(sv, sp);
        final AlertDialog[] holder = new AlertDialog[1];
        // Each kid gets a small heading followed by its own options, all in one scrolling list.
        for (final SpecTree.SpecField k : kids) {
            TextView kt = TuTuUi.tv(this, k.name, 12, 0xff0e9f8e, true);  // 字段标题
            kt.setPadding(0, TuTuUi.dp(this, 8), 0, 0);
            list.addView(kt);
            for (int i = 0; i < k.options.size(); i++) {
                final int oi = i;
                final SpecTree.SpecOp kop = k.options.get(i);
                TextView item = TuTuUi.tv(this, kop.name + (hasChildOptions(kop) ? "  ›" : ""),
                        14, 0xff333333, false);
                item.setPadding(TuTuUi.dp(this, 8), TuTuUi.dp(this, 11),
                        TuTuUi.dp(this, 4), TuTuUi.dp(this, 11));
                item.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                    if (k.type == 1) singleSel.put(k.id, oi);
                    else { java.util.Set<Integer> s = multiSel.get(k.id);
                        if (s == null) { s = new java.util.HashSet<Integer>(); multiSel.put(k.id, s); }
                        s.add(oi); }
                    if (holder[0] != null) holder[0].dismiss();
                    // Recursion follows only options whose children have options, so the chain
                    // ends at the first leaf choice.
                    if (hasChildOptions(kop)) {
                        List<SpecTree.SpecField> deep = new ArrayList<SpecTree.SpecField>();
                        for (SpecTree.SpecField c : kop.children) if (!c.options.isEmpty()) deep.add(c);
                        showRentChildDialog(deep, kop.name);
                    } else {
                        renderSpecs();
                    }
                } });
                list.addView(item);
            }
        }
        // The dialog is built after the items, but their handlers reach it through holder, which
        // is set before the user can tap.
        holder[0] = new AlertDialog.Builder(this)
            .setView(box)
            .setNegativeButton("返回", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface d, int w) { renderSpecs(); }
            }).create();
        holder[0].show();
    }

    private void renderRange() {
        // （预填已在 loadSpecs 完成，这里只渲染）
        skuBox.removeAllViews();
        if (curGame.length() == 0) { skuBox.addView(TuTuUi.tv(this, "请先选择游戏", 12, 0xff999999, false)); return; }
        // Separate MockData.cfg messages tell a failed fetch apart from an empty tree.
        if (!specsLoaded) { skuBox.addView(TuTuUi.tv(this, MockData.cfg("TuTuPublishActivity_S29"), 12, 0xffcc5555, false)); return; }
        if (rootFields.isEmpty()) { skuBox.addView(TuTuUi.tv(this, MockData.cfg("TuTuPublishActivity_S30"), 12, 0xff999999, false)); return; }

        TextView hint = TuTuUi.tv(this, MockData.cfg("TuTuPublishActivity_S31"), 12, 0xff0e9f8e, false);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
        hp.bottomMargin = TuTuUi.dp(this, 4);
        skuBox.addView(hint, hp);

        // SpecTree.rangeLevels turns the tree plus the current ticks into levels of groups. Each
        // group has a display name, option names and the fields it covers.
        List<List<SpecTree.Group>> levels = SpecTree.rangeLevels(rootFields, rangeSel);
        for (int lv = 0; lv < levels.size(); lv++) {
            List<SpecTree.Group> groups = levels.get(lv);
            for (final SpecTree.Group g : groups) {
                LinearLayout head = TuTuUi.row(this);
                head.setGravity(Gravity.CENTER_VERTICAL);
                TextView title = TuTuUi.tv(this, g.name + "（可多选）", 13, 0xff555555, true);
                title.setGravity(Gravity.CENTER_VERTICAL);
                title.setMinHeight(TuTuUi.dp(this, 30));
                head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
                // 全选 ticks the whole group, then runs SpecTree.prune and SpecTree.selectFirst
                // before redrawing, the same follow-up steps as a single chip tap.
                head.addView(action(this, "全选", new View.OnClickListener() { public void onClick(View v) {
                    SpecTree.setAll(g, true, rangeSel); SpecTree.prune(rootFields, rangeSel); SpecTree.selectFirst(rootFields, rangeSel); renderRange();
                } }));
                // 清空 skips selectFirst, so a level can be left with no ticks, and rangeValidate
                // will then block submit.
                head.addView(action(this, "清空", new View.OnClickListener() { public void onClick(View v) {
                    SpecTree.setAll(g, false, rangeSel); SpecTree.prune(rootFields, rangeSel); renderRange();
                } }));
                LinearLayout.LayoutParams hp2 = new LinearLayout.LayoutParams(-1, -2);
                hp2.topMargin = TuTuUi.dp(this, 10);
                skuBox.addView(head, hp2);

                FlowLayout opts = new FlowLayout(this);
                opts.setPadding(0, TuTuUi.dp(this, 6), 0, 0);
                for (final String name : g.optNames) {
                    boolean sl = SpecTree.isOn(g, name, rangeSel);
                    TextView o = TuTuUi.tv(this, sl ? ("✓ " + name) : name, 12, sl ? 0xffffffff : 0xff555555, sl);
                    o.setBackground(TuTuUi.round(this, sl ? 0xff0e9f8e : 0xffeff2f5, 14));
                    o.setGravity(Gravity.CENTER);
                    o.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 6), TuTuUi.dp(this, 12), TuTuUi.dp(this, 6));
                    // Every chip tap toggles through SpecTree and then redraws the whole range
                    // picker from the updated rangeSel.
                    o.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                        SpecTree.toggle(g, name, rangeSel); SpecTree.prune(rootFields, rangeSel); SpecTree.selectFirst(rootFields, rangeSel); renderRange();
                    } });
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
                    p.rightMargin = TuTuUi.dp(this, 8);
                    p.bottomMargin = TuTuUi.dp(this, 8);
                    opts.addView(o, p);
                }
                skuBox.addView(opts);
            }
        }
    }

    /**
     * Small link-style TextView used for the 全选 and 清空 actions in each group header.
     */
    private TextView action(Context c, String t, View.OnClickListener l) {
        TextView a = TuTuUi.tv(c, t, 11, 0xff0e9f8e, false);
        a.setPadding(TuTuUi.dp(c, 8), TuTuUi.dp(c, 4), TuTuUi.dp(c, 8), TuTuUi.dp(c, 4));
        a.setOnClickListener(l);
        return a;
    }

    private boolean rangeEmpty() {
        List<List<SpecTree.Group>> levels = SpecTree.rangeLevels(rootFields, rangeSel);
        if (levels.isEmpty()) return true;
        for (SpecTree.Group g : levels.get(0)) for (SpecTree.SpecField f : g.fields) {
            boolean[] b = rangeSel.get(f.id); if (b == null) continue;
            for (boolean x : b) if (x) return false;
        }
        return true;
    }

    /**
     * Returns "" when valid, otherwise a message. Each level needs at least one ticked option in
     * some field of its groups. The message names the level's first group, or "第n层" when the name
     * is empty: an unticked second level without a name gives "请至少勾选一项「第2层」".
     */
    private String rangeValidate() {
        if (curGame.length() == 0) return "请选择游戏";
        if (!specsLoaded) return MockData.cfg("TuTuPublishActivity_S32");
        if (rootFields.isEmpty()) return MockData.cfg("TuTuPublishActivity_S33");
        List<List<SpecTree.Group>> levels = SpecTree.rangeLevels(rootFields, rangeSel);
        if (levels.isEmpty()) return MockData.cfg("TuTuPublishActivity_S34");
        for (int l = 0; l < levels.size(); l++) {
            boolean any = false;
            for (SpecTree.Group g : levels.get(l)) {
                for (SpecTree.SpecField f : g.fields) {
                    boolean[] b = rangeSel.get(f.id); if (b == null) continue;
                    // Inner break leaves the option loop; the checks after it carry the result out
                    // of the field and group loops.
                    for (boolean x : b) if (x) { any = true; break; }
                    if (any) break;
                }
                if (any) break;
            }
            if (!any) {
                String gname = levels.get(l).isEmpty() ? "" : levels.get(l).get(0).name;
                return "请至少勾选一项「" + (gname.length() <= 0 ? ("第" + (l + 1) + "层") : gname) + "」";
            }
        }
        return "";
    }

    /**
     * Within a group only the first field with ticks is used, because the break after appending
     * leaves that group's field loop. Options are joined with "/", fields with "；". Example:
     * "服务类型:排位/巅峰".
     */
    private String rangeSummary() {
        List<List<SpecTree.Group>> levels = SpecTree.rangeLevels(rootFields, rangeSel);
        StringBuilder sb = new StringBuilder();
        for (List<SpecTree.Group> groups : levels) for (SpecTree.Group g : groups) for (SpecTree.SpecField f : g.fields) {
            boolean[] b = rangeSel.get(f.id); if (b == null) continue;
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < f.options.size(); i++) if (i < b.length && b[i]) {
                if (names.length() > 0) names.append("/"); names.append(f.options.get(i).name);
            }
            if (names.length() == 0) continue;
            if (sb.length() > 0) sb.append("；");
            sb.append(f.name).append(":").append(names);
            break;
        }
        return sb.toString();
    }

    // 预填规格：按 field 名回填（最多 10 轮，每轮可展开新的子字段）
    private void applyPrefill() {
        // pendingPrefill is cleared first, so a prefill is tried only once even when nothing
        // matches. Pairs match visible fields by exact name, and options by exact option name.
        // Each field is filled once. Rounds repeat up to ten times because a restored single
        // choice reveals child fields for the next round. Example: {"区服","QQ"} over options [微信,
        // QQ] gives singleSel = 1.
        String[][] prefill = pendingPrefill;
        pendingPrefill = null;
        if (prefill == null || prefill.length == 0) return;
        java.util.Set<Integer> used = new java.util.HashSet<Integer>();
        for (int round = 0; round < 10; round++) {
            boolean changed = false;
            for (SpecTree.SpecField f : visibleChain()) {
                if (used.contains(f.id)) continue;
                for (String[] pair : prefill) {
                    // Pairs that are null, shorter than two entries or named differently are
                    // skipped.
                    if (pair == null || pair.length < 2 || !pair[0].equals(f.name)) continue;
                    String value = pair[1];
                    // An empty stored value leaves the field for defaults or the user.
                    if (value == null || value.length() == 0) continue;
                    if (f.type == 3) {
                        inputVal.put(f.id, pair[1]); used.add(f.id); changed = true; break;
                    }
                    for (int i = 0; i < f.options.size(); i++) if (f.options.get(i).name.equals(pair[1])) {
                        if (f.type == 1) singleSel.put(f.id, i);
                        else { java.util.Set<Integer> s = multiSel.get(f.id); if (s == null) { s = new java.util.HashSet<Integer>(); multiSel.put(f.id, s); } s.add(i); }
                        used.add(f.id); changed = true; break;
                    }
                    // Once a field is filled, the remaining pairs are not checked for it.
                    if (used.contains(f.id)) break;
                }
            }
            if (!changed) break;
        }
    }

    // ===== 发布 =====

    /** 按当前身份判断能否发布该版块商品。 */
    private boolean canPublish(int role, String section) {
        return canPublishGoods(role, section);
    }

    /**
     * Gates run in order: verification, demand role, goods role, deposit, and the game for demand
     * orders. The skin path then submits separately. Others validate title, price and stock, build
     * the specs along the 代练, dynamic or preset branch, and either save the edit or create and
     * publish new goods.
     */
    private void submitPublish() {
        boolean need = isNeed();
        // 须先完成实名认证才可发布
        if (!Session.isVerified()) { showVerifyDialog(); return; }
        // 按当前身份判定能否发布
        if (need) {
            // Demand roles are checked by NEED_SECTIONS name, matching what refreshSections used
            // to lock the chips.
            String needSec = NEED_SECTIONS[needIdx];
            if (!canPublishNeed(Session.cur, needSec)) {
                TuTuUi.toast(this, "当前身份「" + Session.curName() + "」不可发布【" + needSec + "】需求单");
                return;
            }
        }
        // A refused goods section also opens TuTuIdentityActivity so the user can change role.
        if (!need && !canPublishGoods(Session.cur, curSection)) {
            TuTuUi.toast(this, "当前身份「" + Session.curName() + "」不能发布「" + curSection + "」商品单");
            TuTuIdentityActivity.start(this); return;
        }
        // Goods are blocked when Session.cur is 3 and Session.deposit is 0 or less.
        if (!need && Session.cur == 3 && Session.deposit <= 0) {
            TuTuUi.toast(this, MockData.cfg("TuTuPublishActivity_S37"));
            return;
        }
        // Demand orders need a game here. Goods check it inside the branches that require one.
        if (isNeed() && curGame.length() == 0) { TuTuUi.toast(this, "请先选择游戏"); return; }

        if (isSkinStyle()) { submitSkinGoods(); return; }  // 皮肤道具：多规格 + 多图，走专属提交

        // Uses the text row even in need mode, only with different wording in the empty-title
        // toast.
        String title = textOf(rTitle);
        if (title.length() == 0) { TuTuUi.toast(this, need ? "请输入需求标题" : "请输入商品标题"); return; }
        String price = textOf(rPrice);
        if (price.length() == 0) { TuTuUi.toast(this, "请输入单价"); return; }
        // "0" fails the greater-than-zero check, and "abc" shows the format toast. The price text
        // is kept as typed, so "12.50" is stored as "¥12.50".
        try { if (Double.parseDouble(price) <= 0) { TuTuUi.toast(this, "单价需大于 0"); return; } }
        catch (Exception e) { TuTuUi.toast(this, "请输入正确的价格"); return; }
        // Demand orders always send 1. For goods, empty input gives 1, unparsable input such as
        // "2.5" gives 1, and anything below 1 is raised to 1.
        String stockIn = need ? "1" : textOf(rStock);
        if (stockIn == null || stockIn.trim().length() == 0) stockIn = "1";
        int stock; try { stock = Integer.parseInt(stockIn.trim()); } catch (Exception e) { stock = 1; }
        if (stock < 1) stock = 1;
        String stockLabel = String.valueOf(stock);
        String desc = textOf(rDesc);

        // Each branch must set all four: game, sku (option lists), attrs (name/value pairs) and
        // specJson (the string sent to the server).
        String game; String[][] sku; String[][] attrs; String specJson;
        // 代练 goods store a single attr "可售范围" holding rangeSummary(), send SpecTree.toRangeJson,
        // and have no sku.
        if (isDailian()) {
            String ve = rangeValidate();
            if (ve.length() > 0) { TuTuUi.toast(this, ve); return; }
            game = curGame;
            attrs = new String[][]{{"可售范围", rangeSummary()}};
            specJson = SpecTree.toRangeJson(curGame, rootFields, rangeSel);
            sku = null;
        } else if (useDynamicSpecs) {
            if (curGame.length() == 0) { TuTuUi.toast(this, "请选择游戏"); return; }
            if (!specsLoaded) { TuTuUi.toast(this, MockData.cfg("TuTuPublishActivity_S38")); return; }
            List<SpecTree.SpecField> chain = new ArrayList<SpecTree.SpecField>();
            for (SpecTree.SpecField f : visibleChain()) {
                if (!specEnabled(f.name)) continue;
                String value = valueOf(f);
                if (f.required && value.length() == 0) { TuTuUi.toast(this, "请选择「" + f.name + "」"); return; }
                if ((isRent() || isSkin()) && value.length() == 0) continue; // 租赁/皮肤道具未填写的可选项跳过
                chain.add(f);
            }
            game = curGame;
            // sku and attrs carry the same name/value pairs here, since a dynamic tree has no
            // fixed option list to store.
            attrs = new String[chain.size()][2];
            sku = new String[chain.size()][];
            JSONArray specO = new JSONArray();
            for (int i = 0; i < chain.size(); i++) {
                attrs[i][0] = chain.get(i).name;
                attrs[i][1] = valueOf(chain.get(i));
                sku[i] = new String[]{chain.get(i).name, attrs[i][1]};
                // specJson is an array of [name, value] pairs, for example [["段位","王者"]].
                JSONArray one = new JSONArray(); one.put(chain.get(i).name); one.put(attrs[i][1]); specO.put(one);
            }
            specJson = specO.toString();
        } else {
            // The preset branch resizes sel exactly as renderPresetSku does. Without a chosen game
            // it takes the first group's selected option, which is presets[0][1] when sel[0] is 0.
            String[][] presets = MockData.skuPresets(effSection(), null);
            if (sel == null || sel.length != presets.length) sel = new int[presets.length];
            // 游戏：已选游戏优先，否则取预设第一组的选中项
            game = (curGame.length() > 0) ? curGame : presets[0][sel[0] + 1];
            List<String[]> sAll = new ArrayList<String[]>();
            List<String[]> aAll = new ArrayList<String[]>();
            for (int i = 0; i < presets.length; i++) {
                // The hidden "游戏" group still goes into both lists, carrying the chosen game
                // instead of a preset pick.
                if (hidePresetGroup(presets[i][0])) {
                    sAll.add(new String[]{"游戏", game});
                    aAll.add(new String[]{"游戏", game});
                    continue;
                }
                if (!specEnabled(presets[i][0])) continue;   // 未开启的规则项不保存
                // sku keeps the whole group including unchosen options, while attrs holds only the
                // chosen one.
                sAll.add(presets[i].clone());                // 全规则组
                aAll.add(new String[]{presets[i][0], presets[i][sel[i] + 1]});
            }
            sku = sAll.toArray(new String[sAll.size()][]);
            attrs = aAll.toArray(new String[aAll.size()][2]);
            JSONArray specO = new JSONArray();
            for (String[] a : aAll) { JSONArray one = new JSONArray(); one.put(a[0]); one.put(a[1]); specO.put(one); }
            specJson = specO.toString();
        }

        // 发布者名称：需求单用实名或"普通玩家"；商品单按身份取店铺 / 工作室 / 个人名称
        String clubName;
        // Demand orders show the real name or "普通玩家". Goods show a fixed store or studio label by
        // role, or the real name, falling back to "个人打手".
        if (need) clubName = (Session.realName != null && Session.realName.length() > 0)
                ? Session.realName : "普通玩家";
        else if (Session.cur == Session.MERCHANT) clubName = "我的店铺";
        else if (Session.cur == Session.STUDIO) clubName = "我的工作室";
        else clubName = (Session.realName != null && Session.realName.length() > 0)
                ? Session.realName : "个人打手";

        // 编辑模式：更新现有商品
        final Goods eg = editGoods;
        // The goods is changed and saved locally first. With lockStatus 1 the page shows a toast
        // and stays open. With a cloudId the edit is also sent to the server before the page
        // closes. Otherwise the page closes right away.
        if (eg != null) {
            eg.title = title;
            eg.price = "¥" + price;
            // Listing text is rebuilt from the clamped stock, for example "在售 3 件".
            eg.sold = "在售 " + stockLabel + " 件";
            eg.desc = desc;
            eg.sku = sku;
            eg.attrs = attrs;
            eg.spec = specJson;
            eg.game = game;
            eg.stock = stock;
            // 性别仅代陪打手
            if ("代练陪练".equals(curSection)) { eg.subType = curSub; eg.gender = gender; }
            eg.imgIdx = chosenImg;
            // No new pick keeps the old image.
            if (chosenImgPath != null) eg.imgUri = chosenImgPath;
            eg.pubMinutesAgo = 0;             // 修改后重新顶到最前
            eg.pubTime = System.currentTimeMillis();
            // Saving before the lock check means local edits persist even when the lock then stops
            // the sync.
            MockData.saveUserGoods();

            if (eg.lockStatus == 1) {
                TuTuUi.toast(this, MockData.cfg("TuTuPublishActivity_S39"));
                return;
            }
            if (eg.cloudId > 0) {
                // 已上架：同步修改到后台，提示结果后关闭页面
                final double pVal = parsePrice(price);
                final int fStock = stock;
                final String fSpec = specJson;
                final Activity a2 = this;
                // Disabled so a second tap cannot send the edit twice. finish runs in the callback
                // whether or not the call succeeds.
                submitBtn.setEnabled(false);
                new Thread(new Runnable() { public void run() {
                    // fineType is sent when non-empty, otherwise type. The other values are read
                    // from the goods object just updated.
                    boolean ok = Api.editGoods(a2, com.ixnerex.app.Session.getUserId(a2), eg.cloudId, eg.title, eg.game, eg.fineType.length() > 0 ? eg.fineType : eg.type,
                            eg.section, eg.subType, pVal, "", eg.desc, fSpec, fStock);
                    // Read on the worker thread right after the call, so the message belongs to
                    // this call.
                    final String emsg = Api.lastMsg();
                    a2.runOnUiThread(new Runnable() { public void run() {
                        TuTuUi.toast(a2, ok ? "已保存修改" : (emsg.length() > 0 ? emsg : "保存失败"));
                        finish();
                    } });
                } }).start();
                return; // finish 由异步回调触发
            }
            TuTuUi.toast(this, "已保存修改");
            // Clears edit state before closing the page.
            editId = null; editGoods = null;
            finish();
            return;
        }

        // 普通发布：写入本地缓存 + 同步到后台
        String id = "u" + System.currentTimeMillis();
        String guarantee = MockData.cfg("TuTuPublishActivity_S40");
        // 需求单不显示库存
        String soldText = need ? "需求单" : ("在售 " + stockLabel + " 件");
        // Built with effSection(), so a demand order is filed under its mapped goods section.
        final Goods g = new Goods(id, title, "¥" + price, "", soldText, "平台保障",
                clubName, "平台保障", desc, chosenImg, effSection(), game, sku, attrs,
                "平台担保", guarantee);
        // subType = 具体子类型（需求取需求类型名）；type = 单子类型
        g.subType = need ? needTypeName() : curSub;
        // Marks the document type; subType holds the finer demand or goods sub-type.
        g.type = need ? "需求单" : "商品单";
        // Gender is stored only for cases where genderEnabled() shows the gender card.
        if (genderEnabled()) g.gender = gender;
        g.spec = specJson;
        g.pubMinutesAgo = 0;
        g.imgUri = chosenImgPath;  // 保存图片路径
        // The goods is added locally before the server publish. The local entry stays even if the
        // publish fails. The button stays disabled: the page closes once the publish answers.
        submitBtn.setEnabled(false);
        // Added locally before the server publish starts.
        MockData.addUserGoods(g);

        // The 0 fallback of parsePrice is not reached here, because the price passed validation
        // above.
        final double priceVal = parsePrice(price);
        // Appended to the success toast only for WORKER with a studio code.
        final String hint = Session.cur == Session.WORKER && Session.studioCode != null
                ? MockData.cfg("TuTuPublishActivity_S41") + Session.studioCode + " 提成 2%）" : "";
        // Category values differ from the stored Goods section: for example demand orders use the
        // NEED_SECTIONS names.
        final String fSection = publishCategory();
        final String fDocType = need ? "需求单" : "商品单";
        // 代练陪练商品：取规格中「服务类型」的选中值
        String serviceType = "";
        // For 代练陪练 goods the type comes from the root field named "服务类型". 代练 joins its ticked
        // options with "/"; 陪练 uses the field's single value.
        if (!need && "代练陪练".equals(effSection())) {
            for (SpecTree.SpecField f : rootFields) {
                if (!"服务类型".equals(f.name)) continue;
                if (isDailian()) {
                    boolean[] on = rangeSel.get(f.id);
                    if (on != null) {
                        StringBuilder sb = new StringBuilder();
                        // Bounded by both lengths, so a flag array and option list of different
                        // sizes cannot overrun.
                        for (int i = 0; i < f.options.size() && i < on.length; i++) {
                            if (on[i]) {
                                if (sb.length() > 0) sb.append("/");
                                sb.append(f.options.get(i).name);
                            }
                        }
                        serviceType = sb.toString();
                    }
                } else {
                    serviceType = valueOf(f);
                }
                break;
            }
        }
        // Skin sends skinSub and demand orders the demand type name. 代练陪练 goods send the service
        // type, or curSub when it is empty. Others send publishSubCategory().
        final String fType = isSkin() ? skinSub
                : need ? needTypeName()
                : "代练陪练".equals(effSection()) ? (serviceType.length() <= 0 ? curSub : serviceType)
                : publishSubCategory();
        final String fSubCat = publishSubCategory();
        final String finalGame = game;
        final String finalTitle = g.title;
        final String finalSpec = specJson;
        final String fdesc = g.desc;
        final int fStockOuter = stock;
        // An empty string is sent when the gender card is hidden.
        final String fGender = genderEnabled() ? gender : "";
        // 异步上传图片（仅皮肤道具）并发布到后台
        final Activity act = this;
        // Images are uploaded only when isSkin(). Other sections send "[]" for both lists. The
        // publish and its result toast follow on this worker thread.
        new Thread(new Runnable() { public void run() {
            String banners;
            String details;
            if (isSkin()) {
                banners = uploadImages(bannerPaths);
                details = uploadImages(detailPaths);
            } else {
                banners = "[]";
                details = "[]";
            }
            // A cloudId above 0 means the server accepted the publish. Api.lastMsg() carries the
            // reason when it did not.
            long cloudId = Api.publishOrderFull(act, com.ixnerex.app.Session.getUserId(act), finalTitle, finalGame, fType,
                    priceVal, "", fdesc, fSection, fSubCat, fGender, "", finalSpec, fDocType, details, banners, fStockOuter);
            final String msg = Api.lastMsg();
            act.runOnUiThread(new Runnable() { public void run() {
                // The page closes after either toast. A failed publish keeps the local entry added
                // before the call.
                if (cloudId > 0) TuTuUi.toast(act, MockData.cfg(need ? "TuTuPublishActivity_S42" : "TuTuPublishActivity_S43")
                        + (need ? fType : fSection) + " · " + finalGame + hint);
                else TuTuUi.toast(act, "发布失败：" + (msg.length() > 0 ? msg : "请检查网络后重试"));
                finish();
            } });
        } }).start();
    }

    // 皮肤道具发布：自定义规格 + 多图，单独提交
    private void submitSkinGoods() {
        // The skin path has no title or price rows. Title, price and stock come from the game,
        // sub-types and custom spec rows.
        if (curGame.length() == 0) { TuTuUi.toast(this, "请选择游戏"); return; }
        if (customSkus.isEmpty()) { TuTuUi.toast(this, "请至少添加一个商品规格"); return; }

        JSONArray skuArr = new JSONArray();
        double price = 0; int stock = 0;
        // Each row needs a non-empty name, a price above 0 and a stock of 0 or more. An untouched
        // row fails on price: the stored 0 reads back as "0" and gets the greater-than-zero toast.
        for (int i = 0; i < customSkus.size(); i++) {
            JSONObject s = customSkus.get(i);
            String nm = s.optString("name", "").trim();
            String pSt = s.optString("price", "").trim();
            String kSt = s.optString("stock", "").trim();
            if (nm.length() == 0) { TuTuUi.toast(this, "请填写第" + (i + 1) + "个规格的名称"); return; }
            double p;
            try { p = Double.parseDouble(pSt); } catch (Exception e) { TuTuUi.toast(this, "请填写第" + (i + 1) + "个规格的单价"); return; }
            int k;
            try { k = Integer.parseInt(kSt); } catch (Exception e) { TuTuUi.toast(this, "请填写第" + (i + 1) + "个规格的库存"); return; }
            if (p <= 0) { TuTuUi.toast(this, "规格单价需大于0"); return; }
            if (k < 0) { TuTuUi.toast(this, "规格库存不能为负"); return; }
            JSONObject o = new JSONObject();
            try { o.put("name", nm); o.put("price", p); o.put("stock", k); o.put("image", s.optString("image", "")); }
            catch (Exception ignored) {}
            skuArr.put(o);
            // With prices 6 and 30 and stocks 10 and 0, the goods price is 6 and the stock 10.
            if (i == 0) price = p;   // 商品价格取第一个规格的单价
            stock += k;              // 总库存为各规格库存之和
        }
        // At least one row must have stock, even though single rows may be 0.
        if (stock <= 0) { TuTuUi.toast(this, "所有规格库存不能都为0"); return; }
        final double fPrice = price; final int fStock = stock; final String fSkus = skuArr.toString();

        boolean need = isNeed();
        final String skinLabel = curSkinSub();
        final String detailSub = skinSubToDetail();
        // Game "G" with 皮肤专区 and recharge 皮肤 gives "G · 皮肤专区 · 皮肤", while 装备道具 gives "G · 装备道具".
        // The label uses curSkinSub(), but the 装备道具 test reads skinSub.
        final String title = curGame + " · " + skinLabel + ("装备道具".equals(skinSub) ? "" : " · " + rechargeType);
        final String cat = need ? "求购装备" : SKIN_SECTION_LABEL;
        final String catSub = need ? needEquipSub : skinSub;
        final String docType = need ? "需求单" : "商品单";
        final String finAccount = accountType;
        // Only one of these is filled: recharge type for skins and vouchers, trade type for 装备道具.
        final String finRecharge = "装备道具".equals(skinSub) ? "" : rechargeType;     // 充值类型（装备道具为空）
        final String finTrade = "装备道具".equals(skinSub) ? tradeType : "";         // 交易类型（仅装备道具）
        final String finFrom = arriveFrom, finTo = arriveTo;                        // 到账时间
        final TuTuPublishActivity c = this;
        // 编辑模式：更新现有商品，不另发新商品（规格明细不随修改上传）
        final Goods eg = editGoods;
        // Edit only updates title, price text from the first row, game and stock, then saves
        // locally. Goods without a cloudId count as saved without a server call, and the page
        // closes in either case.
        if (eg != null) {
            eg.title = title; eg.price = "¥" + customSkus.get(0).optString("price").trim(); eg.game = curGame; eg.stock = fStock;
            MockData.saveUserGoods();
            submitBtn.setEnabled(false);
            new Thread(new Runnable() { public void run() {
                // Sends the sub-type mapped through skinSubToDetail and an empty spec string, so
                // spec rows and images are not changed on the server.
                boolean ok = eg.cloudId <= 0 || Api.editGoods(c, com.ixnerex.app.Session.getUserId(c), eg.cloudId, title, curGame,
                        detailSub, cat, catSub, fPrice, "", eg.desc, "", fStock);
                final String emsg = Api.lastMsg();
                runOnUiThread(new Runnable() { public void run() {
                    TuTuUi.toast(c, ok ? "已保存修改" : (emsg.length() > 0 ? emsg : "保存失败"));
                    finish();
                } });
            } }).start();
            return;
        }
        submitBtn.setEnabled(false);   // 提交中不可再点，页面随后关闭
        // Uploads banners and details in order, then publishes with the spec rows as JSON and the
        // trade details. Failed uploads are left out of the URL lists.
        new Thread(new Runnable() { public void run() {
            String banners = uploadImages(bannerPaths);
            String details = uploadImages(detailPaths);
            long cloudId = Api.publishOrderSku(c, com.ixnerex.app.Session.getUserId(c), title, curGame, detailSub,
                    fPrice, "", "", cat, catSub, "", docType, details, banners, fStock, fSkus,
                    finAccount, finRecharge, finTrade, finFrom, finTo, introHtml);
            final String msg = Api.lastMsg();
            runOnUiThread(new Runnable() { public void run() {
                // The toast reads curGame when the reply arrives, not when submit was pressed.
                if (cloudId > 0) TuTuUi.toast(TuTuPublishActivity.this, "发布成功：" + skinLabel + " · " + curGame);
                else TuTuUi.toast(TuTuPublishActivity.this, "发布失败：" + (msg.length() > 0 ? msg : "请检查网络后重试"));
                finish();
            } });
        } }).start();
    }

    /**
     * Returns 0 for null or unparsable text instead of throwing.
     */
    private static double parsePrice(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }

    // ===== 实名认证弹窗 =====
    private void showVerifyDialog() {
        // Once the verification dialog is submitted, the session is synced from the cloud. The
        // user must press submit again to publish.
        final TuTuPublishActivity c = this;
        TuTuUi.showVerify(this, "实名认证", MockData.cfg("TuTuPublishActivity_S44"), "提交认证", new Runnable() {
            public void run() { Session.syncFromCloud(c); }
        });
    }

    private LinearLayout vfRow(String label, EditText et, String hint) {
        LinearLayout r = TuTuUi.row(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, TuTuUi.dp(this, 12), 0, 0);
        r.addView(TuTuUi.tv(this, label, 13, 0xff1a2233, false), new LinearLayout.LayoutParams(TuTuUi.dp(this, 80), -2));
        et.setHint(hint); et.setHintTextColor(0xffbbbbbb); et.setTextSize(13);
        et.setBackgroundColor(0x00000000); et.setSingleLine();
        r.addView(et, new LinearLayout.LayoutParams(0, -2, 1));
        return r;
    }

    /** 白卡片 + 粗体标题 */
    private LinearLayout card(String title) {
        // The title TextView is always child 0 of the card, which onCreate relies on through
        // getChildAt(0).
        LinearLayout box = TuTuUi.col(this);
        box.setBackground(TuTuUi.round(this, 0xffffffff, 12));
        box.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = TuTuUi.dp(this, 10);
        box.setLayoutParams(lp);
        box.addView(TuTuUi.tv(this, title, 14, 0xff12324b, true));
        return box;
    }

    /** label + 输入框行；input 标签用于取值 */
    private LinearLayout fieldRow(String label, String hint) {
        // Label of fixed 76dp width followed by the input. "单价" and "库存" accept decimals, so a
        // stock like "2.5" later fails parseInt and becomes 1.
        LinearLayout row = TuTuUi.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, TuTuUi.dp(this, 10), 0, 0);
        TextView la = TuTuUi.tv(this, label, 12, 0xff12324b, false);
        row.addView(la, new LinearLayout.LayoutParams(TuTuUi.dp(this, 76), -2));
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setHintTextColor(0xffbbbbbb);
        et.setTextSize(13);
        et.setSingleLine();
        if ("单价".equals(label) || "库存".equals(label)) {
            et.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        et.setBackground(TuTuUi.roundStroke(this, 0xfff2f5f7, 8, 0xffe2e6ea));
        et.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 8), TuTuUi.dp(this, 10), TuTuUi.dp(this, 8));
        // textOf and setText find the input by this tag instead of by position.
        et.setTag("input");
        row.addView(et, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    /**
     * Trimmed text, or "" when the row has no tagged input.
     */
    private String textOf(LinearLayout row) {
        EditText et = row.findViewWithTag("input");
        return et == null ? "" : et.getText().toString().trim();
    }

    // ===== 图片选择 / 多图上传 =====
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_RICH_EDIT) {
            // 商品介绍正文富文本编辑结果
            if (res == RESULT_OK && data != null) {
                // A missing extra becomes "", so updateIntroHint goes back to the prompt text.
                introHtml = data.getStringExtra("html");
                if (introHtml == null) introHtml = "";
                updateIntroHint();
            }
            return;
        }
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        // Replaces the single image. A failed copy sets chosenImgPath to null and shows the
        // MockData.cfg failure toast.
        if (req == REQ_PICK) {
            chosenImgPath = copyPickedImage(data.getData());
            if (chosenImgPath != null && previewIv != null) {
                android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeFile(chosenImgPath);
                if (bm != null) previewIv.setImageBitmap(bm);
                TuTuUi.toast(this, "已选择商品图片");
            } else TuTuUi.toast(this, MockData.cfg("TuTuPublishActivity_S48"));
        } else if (req == REQ_BANNER) {
            String p = copyPickedImage(data.getData());
            // On the skin path banner picks are shown in the top-image strip, otherwise in the
            // banner card.
            if (p != null) { bannerPaths.add(p); renderThumbs(isSkinStyle() ? topImgThumbBox : bannerThumbBox, bannerPaths, REQ_BANNER); }
            else TuTuUi.toast(this, MockData.cfg("TuTuPublishActivity_S49"));
        } else if (req == REQ_DETAIL) {
            String p = copyPickedImage(data.getData());
            if (p != null) { detailPaths.add(p); renderThumbs(detailThumbBox, detailPaths, REQ_DETAIL); }
            else TuTuUi.toast(this, MockData.cfg("TuTuPublishActivity_S50"));
        } else if (req == REQ_SKU_IMG) {
            // The copied image is uploaded at once, unlike banners and details. idx is taken from
            // skuImgIdx before the thread starts.
            final String p = copyPickedImage(data.getData());
            final int idx = skuImgIdx;
            if (p == null || idx < 0 || idx >= customSkus.size()) return;
            TuTuUi.toast(this, "规格图片上传中…");
            new Thread(new Runnable() { public void run() {
                // uploadOne returns the server URL, or null on any failure.
                final String url = uploadOne(p);
                runOnUiThread(new Runnable() { public void run() {
                    if (url != null) {
                        // The URL goes into the row's "image" key. The rebuild that follows
                        // changes the row's label to show an image is chosen.
                        try { customSkus.get(idx).put("image", url); } catch (Exception ignored) {}
                        refreshCustomSkus(); TuTuUi.toast(TuTuPublishActivity.this, "规格图片已上传");
                    } else TuTuUi.toast(TuTuPublishActivity.this, "规格图片上传失败，请重试");
                } });
            } }).start();
        }
    }

    /**
     * Copies the picked content into files/uploads/goods_<millis>.jpg in 8KB chunks and returns
     * the absolute path. Any exception gives null.
     */
    private String copyPickedImage(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) return null;
            File dir = new File(getFilesDir(), "uploads");
            if (!dir.exists()) dir.mkdirs();
            File out = new File(dir, "goods_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream fos = new FileOutputStream(out);
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            fos.close(); in.close();
            return out.getAbsolutePath();
        } catch (Exception e) { return null; }
    }

    /**
     * Full-width button that opens ACTION_GET_CONTENT for images under the given request code.
     */
    private TextView addImgBtn(final String text, final int req) {
        TextView b = TuTuUi.tv(this, text, 13, 0xff0e9f8e, true);
        b.setBackground(TuTuUi.roundStroke(this, 0xffe8eef0, 10, 0xffd5dbe0));
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, TuTuUi.dp(this, 10), 0, TuTuUi.dp(this, 10));
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Intent it = new Intent(Intent.ACTION_GET_CONTENT);
            it.setType("image/*"); startActivityForResult(it, req);
        } });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = TuTuUi.dp(this, 8);
        b.setLayoutParams(p);
        return b;
    }

    /**
     * Banner card is shown for skin goods not in skin style, the detail card for either, and the
     * intro card only in skin style. It runs after refreshSubs, so these settings win over
     * refreshSkinSubs.
     */
    private void refreshMultiImg() {
        boolean skin = isSkin() && !isNeed();
        boolean skinStyle = isSkinStyle();
        // 轮播图卡片 / 介绍图卡片 / 介绍正文卡片的显隐
        if (bannerCard != null) bannerCard.setVisibility((skin && !skinStyle) ? View.VISIBLE : View.GONE);
        if (detailCard != null) detailCard.setVisibility((skin || skinStyle) ? View.VISIBLE : View.GONE);
        if (introTextCard != null) introTextCard.setVisibility(skinStyle ? View.VISIBLE : View.GONE);
        if (skin || skinStyle) { renderThumbs(bannerThumbBox, bannerPaths, REQ_BANNER); renderThumbs(detailThumbBox, detailPaths, REQ_DETAIL); }
    }

    // 商品介绍正文：未编辑显示引导语，已编辑显示纯文本摘要
    private void updateIntroHint() {
        // Shows the grey prompt when no HTML exists, otherwise a dark plain-text preview of the
        // HTML.
        if (introTextHint == null) return;
        if (introHtml == null || introHtml.trim().length() == 0) {
            introTextHint.setText("点击编辑商品介绍正文（支持字体/字号/颜色/加粗）");
            introTextHint.setTextColor(0xff999999);
        } else {
            // Tags are replaced with spaces, &nbsp; is removed and the text is trimmed; anything
            // over 60 characters is cut with "…". "<b>Hi</b>" shows as "Hi".
            String plain = introHtml.replaceAll("<[^>]+>", " ").replace("&nbsp;", " ").trim();
            if (plain.length() > 60) plain = plain.substring(0, 60) + "…";
            introTextHint.setText("已编辑：" + plain + "  （点击继续编辑）");
            introTextHint.setTextColor(0xff333333);
        }
    }

    /**
     * Draws a 72dp thumbnail for each path with ↑ and ✕ controls. Each control captures its index,
     * edits the list and redraws the same box.
     */
    private void renderThumbs(LinearLayout box, final List<String> paths, final int req) {
        if (box == null) return;
        box.removeAllViews();
        for (int i = 0; i < paths.size(); i++) {
            final int idx = i;
            LinearLayout cell = TuTuUi.col(this);
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeFile(paths.get(i));
            if (bm != null) iv.setImageBitmap(bm);
            cell.addView(iv, new LinearLayout.LayoutParams(TuTuUi.dp(this, 72), TuTuUi.dp(this, 72)));
            LinearLayout ops = TuTuUi.row(this);
            TextView up = TuTuUi.tv(this, "↑", 13, 0xff0e9f8e, true);
            up.setPadding(TuTuUi.dp(this, 9), 0, TuTuUi.dp(this, 9), 0);
            up.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Moving up swaps with the previous item: [a, b, c] with ↑ on c becomes [a, c, b].
                // The first item cannot move.
                if (idx > 0) { String s = paths.remove(idx); paths.add(idx - 1, s); renderThumbs(box, paths, req); }
            } });
            TextView del = TuTuUi.tv(this, "✕", 13, 0xffcc5555, true);
            del.setPadding(TuTuUi.dp(this, 9), 0, TuTuUi.dp(this, 9), 0);
            del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Removes the path from the list only; the copied file stays in app storage.
                paths.remove(idx); renderThumbs(box, paths, req);
            } });
            ops.addView(up); ops.addView(del);
            cell.addView(ops);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = TuTuUi.dp(this, 8);
            box.addView(cell, lp);
        }
    }

    /** 逐张 Base64 上传，返回上传成功的地址组成的 JSON 数组串 */
    private String uploadImages(List<String> paths) {
        // Uploads in list order and keeps only the URLs that succeed, so three paths with the
        // second failing give a two-entry JSON array. An empty or null list gives "[]".
        if (paths == null || paths.isEmpty()) return "[]";
        JSONArray arr = new JSONArray();
        for (String p : paths) {
            String url = uploadOne(p);
            if (url != null) arr.put(url);
        }
        return arr.toString();
    }

    /**
     * Reads the whole file into a buffer sized to its length, encodes it as Base64 without line
     * breaks, and hands it to HttpApi.uploadImage. Any exception gives null.
     */
    private String uploadOne(String p) {
        try {
            File f = new File(p);
            byte[] buf = new byte[(int) f.length()];
            FileInputStream fis = new FileInputStream(f);
            fis.read(buf); fis.close();
            return HttpApi.uploadImage(this, Base64.encodeToString(buf, Base64.NO_WRAP));
        } catch (Exception e) { return null; }
    }
}
