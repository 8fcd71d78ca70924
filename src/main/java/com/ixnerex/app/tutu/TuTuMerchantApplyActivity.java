/*
 * Collects a merchant's certification details and passes them on to TuTuSettleAgreementActivity,
 * then closes. The details are the operator name, licence number, an optional licence photo, a
 * business category with its deposit, and four party fields. Picking a photo copies it into
 * app-private storage, shows a preview and runs OCR on a worker thread through HttpApi.ocrLicense.
 * The OCR results fill the form back on the UI thread. selCat indexes the parallel CATS and FEES
 * arrays, and refreshCats redraws the category chips and the fee shown on the submit button from
 * it.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.HttpApi;
import com.ixnerex.app.tutu.model.MockData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 商家认证：资质信息、经营类目与保证金、入驻协议乙方资料。
 */
public class TuTuMerchantApplyActivity extends Activity {

    /**
     * CATS and FEES are read at the same index and must stay the same length. For example, index 2
     * pairs 账号租赁 with a fee of 3000.
     */
    private static final String[] CATS = {"代练陪练", "账号交易", "账号租赁", "皮肤道具"};
    private static final int[] FEES = {2000, 5000, 3000, 8000};
    /**
     * Changed only by a chip click, which always stores a valid index, so CATS[selCat] and
     * FEES[selCat] never go out of range.
     */
    private int selCat = 0;

    public static void start(Context c) {
        Intent i = new Intent(c, TuTuMerchantApplyActivity.class);
        c.startActivity(i);
    }

    /**
     * Each field row is a LinearLayout holding a label and an EditText tagged "input". The rows
     * are read and written only through textOf and setTextOf.
     */
    private LinearLayout rName, rLicense, catBox;
    private ImageView previewIv;
    private TextView upload, submitBtn;
    /**
     * Holds the private copy of the picked photo, or null when the copy failed. It is used only to
     * start OCR.
     */
    private String chosenImgPath;
    private static final int REQ_PICK_LICENSE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = TuTuUi.pageRoot(this);
        root.addView(TuTuUi.titleBar(this, "商家认证"));

        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        LinearLayout body = TuTuUi.col(this);
        body.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));

        /* 资质信息 */
        LinearLayout sQual = card("资质信息");
        rName = fieldRow("经营者", "请输入经营者姓名");
        rLicense = fieldRow("营业执照", MockData.cfg("TuTuMerchantApplyActivity_S1"));
        sQual.addView(rName);
        sQual.addView(rLicense);

        previewIv = new ImageView(this);
        previewIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewIv.setBackground(TuTuUi.round(this, 0xFFEEF2F5, 10));
        LinearLayout.LayoutParams pvLp = new LinearLayout.LayoutParams(-1, TuTuUi.dp(this, 140));
        pvLp.topMargin = TuTuUi.dp(this, 10);
        previewIv.setLayoutParams(pvLp);
        sQual.addView(previewIv);

        upload = TuTuUi.tv(this, MockData.cfg("TuTuMerchantApplyActivity_S2"), 13, 0xFF0E9F8E, true);
        upload.setBackground(TuTuUi.roundStroke(this, 0xFFE8EEF0, 10, 0xFFD5DBE0));
        upload.setGravity(Gravity.CENTER);
        upload.setPadding(0, TuTuUi.dp(this, 12), 0, TuTuUi.dp(this, 12));
        LinearLayout.LayoutParams upLp = new LinearLayout.LayoutParams(-1, -2);
        upLp.topMargin = TuTuUi.dp(this, 10);
        upload.setLayoutParams(upLp);
        // Opens a system picker limited to images. The choice comes back to onActivityResult under
        // REQ_PICK_LICENSE.
        upload.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            Intent pick = new Intent(Intent.ACTION_PICK);
            pick.setType("image/*");
            startActivityForResult(pick, REQ_PICK_LICENSE);
        }});
        sQual.addView(upload);
        body.addView(sQual);

        /* 保证金与类目 */
        LinearLayout sCat = card("经营类目与保证金");
        catBox = TuTuUi.row(this);
        catBox.setPadding(0, TuTuUi.dp(this, 8), 0, 0);
        sCat.addView(catBox);
        TextView tip = TuTuUi.tv(this, MockData.cfg("TuTuMerchantApplyActivity_S3"), 11, 0xFF999999, false);
        sCat.addView(tip);
        body.addView(sCat);
        // submitBtn is still null at this point, so this call draws only the chips and skips the
        // button label.
        refreshCats();

        /* 入驻协议·乙方资料 */
        LinearLayout sAgree = card("入驻协议 · 乙方资料（必填）");
        rBName = fieldRow("名称／姓名", "请输入名称或姓名");
        rBIdno = fieldRow("证件号码", "身份证号／统一社会信用代码");
        rBAddress = fieldRow("联系地址", "请输入联系地址");
        rBPhone = fieldRow("联系电话", "请输入联系电话");
        sAgree.addView(rBName);
        sAgree.addView(rBIdno);
        sAgree.addView(rBAddress);
        sAgree.addView(rBPhone);
        sAgree.addView(TuTuUi.tv(this, "提交后将根据服务器原件自动生成正式《入驻协议》，阅读并同意后方可缴纳保证金提交审核。", 11, 0xFF999999, false));
        body.addView(sAgree);

        submitBtn = TuTuUi.tv(this, "", 15, 0xFFFFFFFF, true);
        submitBtn.setBackground(TuTuUi.round(this, 0xFF0E9F8E, 22));
        submitBtn.setGravity(Gravity.CENTER);
        submitBtn.setPadding(0, TuTuUi.dp(this, 12), 0, TuTuUi.dp(this, 12));
        // Called again now that submitBtn exists, so that the button shows the fee for the current
        // category.
        refreshCats();
        final TuTuMerchantApplyActivity self = this;
        submitBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            String license = textOf(rLicense);
            String operatorName = textOf(rName);
            // The checks run in this order and stop at the first failure with a toast. The name
            // needs at least 2 characters and the licence at least 15, then all four party fields
            // must be non-empty after trimming. For example, a one-character name such as 张 is
            // rejected before the licence is looked at.
            if (operatorName.length() < 2) { TuTuUi.toast(self, "请输入经营者姓名"); return; }
            if (license.length() < 15) { TuTuUi.toast(self, MockData.cfg("TuTuMerchantApplyActivity_S4")); return; }
            String bName = textOf(rBName), bId = textOf(rBIdno), bAddr = textOf(rBAddress), bPhone = textOf(rBPhone);
            if (bName.length() == 0 || bId.length() == 0 || bAddr.length() == 0 || bPhone.length() == 0) {
                TuTuUi.toast(self, "请填写完整的乙方资料（名称/证件号/地址/电话）"); return;
            }
            // The fee and category are taken at the current selCat. finish() closes this form, so
            // pressing back from the agreement page does not come back here.
            TuTuSettleAgreementActivity.start(self, bName, bId, bAddr, bPhone, FEES[selCat], CATS[selCat]);
            finish();
        }});
        LinearLayout.LayoutParams sbLp = new LinearLayout.LayoutParams(-1, -2);
        sbLp.topMargin = TuTuUi.dp(this, 16);
        body.addView(submitBtn, sbLp);

        sv.addView(body);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that carries a URI is handled. A cancelled pick or one with no
        // data is ignored without a message.
        if (requestCode == REQ_PICK_LICENSE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String path = copyPickedImage(data.getData());
            chosenImgPath = path;
            // If decoding fails, for example for a file that is not an image, the preview stays
            // unchanged. The label still switches and OCR still starts.
            if (path != null && previewIv != null) {
                Bitmap bmp = BitmapFactory.decodeFile(path);
                if (bmp != null) previewIv.setImageBitmap(bmp);
                upload.setText(MockData.cfg("TuTuMerchantApplyActivity_S5"));
                TuTuUi.toast(this, "已选择营业执照图片");
                startOcr(chosenImgPath);
            } else {
                TuTuUi.toast(this, MockData.cfg("TuTuMerchantApplyActivity_S6"));
            }
        }
    }

    /** OCR 识别营业执照，自动填入执照注册号和名称 */
    private void startOcr(final String imgPath) {
        final TuTuMerchantApplyActivity act = this;
        // The file read and the network call run on a new thread so they stay off the main thread.
        // All view changes are posted back with runOnUiThread.
        new Thread(new Runnable() { public void run() {
            String b64 = fileToBase64(imgPath);
            if (b64 == null) { ocrFailed(); return; }
            JSONObject result = HttpApi.ocrLicense(b64);
            // A null response, or an ok flag that is missing or false, counts as failure.
            if (result == null || !result.optBoolean("ok", false)) { ocrFailed(); return; }
            final String regNum = result.optString("regNum", "").trim();
            final String name = result.optString("name", "").trim();
            act.runOnUiThread(new Runnable() { public void run() {
                boolean filled = false;
                // A registration number is accepted only if it has at least 15 characters, the
                // same minimum the submit check uses. It is also copied into the party ID row. The
                // recognised name fills both the operator and the party name rows. If neither
                // value is usable, the failure toast is shown.
                if (regNum.length() >= 15) {
                    setTextOf(rLicense, regNum);
                    if (rBIdno != null) setTextOf(rBIdno, regNum); // 执照号同步填入证件号
                    filled = true;
                }
                if (name.length() > 0) {
                    setTextOf(rName, name);
                    if (rBName != null) setTextOf(rBName, name); // 识别名称同步填入乙方名称
                    filled = true;
                }
                if (filled) TuTuUi.toast(act, "已自动识别营业执照信息");
                else ocrFailed();
            }});
        }}).start();
    }

    /**
     * May be called from the worker thread, so the toast is always posted to the UI thread.
     */
    private void ocrFailed() {
        runOnUiThread(new Runnable() { public void run() {
            TuTuUi.toast(TuTuMerchantApplyActivity.this, "自动识别失败，请手动填写");
        }});
    }

    /**
     * Reads the whole file into an array sized from its length and encodes it as Base64 without
     * line breaks. Any exception gives null, which startOcr treats as an OCR failure.
     */
    private String fileToBase64(String path) {
        try {
            File f = new File(path);
            byte[] bytes = new byte[(int) f.length()];
            FileInputStream fis = new FileInputStream(f);
            fis.read(bytes); fis.close();
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) { return null; }
    }

    /**
     * Copies the content-URI stream to uploads/license_<millis>.jpg under the app's files
     * directory and returns its absolute path. It returns null if the stream is null or any step
     * throws. Because the name comes from the current time, each pick writes a new file and
     * earlier copies are kept.
     */
    private String copyPickedImage(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            File dir = new File(getFilesDir(), "uploads");
            if (!dir.exists()) dir.mkdirs();
            File out = new File(dir, "license_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            }
            return out.getAbsolutePath();
        } catch (Exception e) { return null; }
    }

    /**
     * Rebuilds every chip on each call. The chip at selCat gets the accent colour, bold text and a
     * tinted background. Clicking a chip stores its index and redraws everything. The button label
     * is a configured prefix plus the fee, so index 1 gives the prefix followed by 5000.
     */
    private void refreshCats() {
        catBox.removeAllViews();
        for (int i = 0; i < CATS.length; i++) {
            final int idx = i;
            boolean on = i == selCat;
            // Each chip shows two lines: the category name, then a currency sign with the fee.
            TextView t = TuTuUi.tv(this, CATS[i] + "\n\u00a5" + FEES[i], 12,
                    on ? 0xFF0E9F8E : 0xFF666666, on);
            t.setGravity(Gravity.CENTER);
            t.setBackground(TuTuUi.round(this, on ? 0xFFE6F6F3 : 0xFFF2F5F7, 10));
            t.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 8), TuTuUi.dp(this, 10), TuTuUi.dp(this, 8));
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                selCat = idx; refreshCats();
            }});
            // A width of 0 with weight 1 shares the row equally among the chips.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.rightMargin = TuTuUi.dp(this, 8);
            catBox.addView(t, lp);
        }
        if (submitBtn != null) {
            submitBtn.setText(MockData.cfg("TuTuMerchantApplyActivity_S7") + FEES[selCat]);
        }
    }

    /**
     * These party rows are read on submit and filled by OCR. OCR checks them for null before
     * writing.
     */
    private LinearLayout rBName, rBIdno, rBAddress, rBPhone; // 入驻协议·乙方资料
    /**
     * Builds a white rounded section with a bold title and a 10dp bottom gap. Callers add rows
     * under the title.
     */
    private LinearLayout card(String title) {
        LinearLayout sec = TuTuUi.col(this);
        sec.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 12));
        sec.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12), TuTuUi.dp(this, 12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = TuTuUi.dp(this, 10);
        sec.setLayoutParams(lp);
        sec.addView(TuTuUi.tv(this, title, 14, 0xFF12324B, true));
        return sec;
    }

    /**
     * Builds a row with a 76dp-wide label and a single-line EditText that takes the remaining
     * width. The "input" tag is how textOf and setTextOf find the field.
     */
    private LinearLayout fieldRow(String label, String hint) {
        LinearLayout r = TuTuUi.row(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, TuTuUi.dp(this, 10), 0, 0);
        TextView l = TuTuUi.tv(this, label, 12, 0xFF12324B, false);
        r.addView(l, new LinearLayout.LayoutParams(TuTuUi.dp(this, 76), -2));
        EditText et = new EditText(this);
        et.setHint(hint);
        et.setHintTextColor(0xFFBBBBBB);
        et.setTextSize(13);
        et.setSingleLine();
        et.setBackground(TuTuUi.roundStroke(this, 0xFFF2F5F7, 8, 0xFFE2E6EA));
        et.setPadding(TuTuUi.dp(this, 10), TuTuUi.dp(this, 8), TuTuUi.dp(this, 10), TuTuUi.dp(this, 8));
        et.setTag("input");
        r.addView(et, new LinearLayout.LayoutParams(0, -2, 1));
        return r;
    }

    /**
     * Returns the trimmed text, or "" when no tagged field is found, so the callers' length checks
     * never see null.
     */
    private String textOf(LinearLayout row) {
        EditText et = (EditText) row.findViewWithTag("input");
        return et == null ? "" : et.getText().toString().trim();
    }

    private void setTextOf(LinearLayout row, String text) {
        EditText et = (EditText) row.findViewWithTag("input");
        if (et != null) et.setText(text);
    }

}
