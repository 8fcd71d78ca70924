/*
 * Lists the platform notices for one section as tappable cards that open TuTuArticleActivity, or
 * the system notices when the section is empty. onCreate first fills the list with built-in
 * notices from MockData. loadNotices then fetches the cloud list on a worker thread and replaces
 * the cards only when at least one item comes back. Every item is padded to four fields before its
 * card is built.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.Api;
import com.ixnerex.app.tutu.model.MockData;

import java.util.ArrayList;
import java.util.List;

/** 通知公告页：点击卡片进入对应公告的详情页（TuTuArticleActivity）。 */
public class TuTuNoticeActivity extends Activity {

	/** The section start() puts in the Intent, read in onCreate. */
	private String sSection = "";

	/**
	 * The no-argument form opens the system notices.
	 */
	public static void start(Context c) { start(c, ""); }

	/** 带版块参数启动，展示该版块的平台公告列表；""=系统公告。 */
	public static void start(Context c, String section) {
		// A null section is stored as an empty string, so the extra that onCreate reads is never
		// null when launched through here.
		c.startActivity(new Intent(c, TuTuNoticeActivity.class).putExtra("section", section == null ? "" : section));
	}

	private LinearLayout root; // 列表根容器，renderNotices 填充到这里

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra keeps the default empty section.
		String extra = getIntent().getStringExtra("section");
		if (extra != null) sSection = extra;
		LinearLayout page = TuTuUi.pageRoot(this);
		// 标题带上版块名，空则为系统公告
		page.addView(TuTuUi.titleBar(this, sSection.length() > 0 ? sSection + " · 平台公告" : "系统公告"));

		ScrollView sv = new ScrollView(this);
		sv.setFillViewport(true);
		// root must be assigned before the built-in notices are rendered, since renderNotices
		// returns early while root is null.
		root = TuTuUi.col(this);
		root.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));
		// 默认先用内置平台公告填充(保底),接口返回后替换
		renderNotices(MockData.platformNotices(sSection));
		sv.addView(root);
		page.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(page);
		loadNotices();
	}

	/** 拉云端公告：每项为 [标题,日期,分类,URL]。 */
	private void loadNotices() {
		final String sec = sSection;
		new Thread(new Runnable() { public void run() {
			List<String[]> items = null;
			// Api.listNotices turns a failed fetch into an empty list, so an empty or thrown result
			// keeps the built-in notices and shows a toast.
			try { items = Api.listNotices(TuTuNoticeActivity.this, sec); } catch (Exception ignore) { }
			// A null list becomes an empty one, so the UI side needs only a single check.
			final List<String[]> result = items != null ? items : new ArrayList<String[]>();
			runOnUiThread(new Runnable() { public void run() {
				// An empty result leaves the built-in cards in place and shows a failure toast
				// instead of clearing the list.
				if (result.isEmpty()) { TuTuUi.toast(TuTuNoticeActivity.this, "加载失败"); return; }
				renderNotices(result);
			} });
		} }).start();
	}

	/** 接口返 0 行 → 清空列表。 */
	private void renderNotices(List<String[]> items) {
		// A null root or null items leaves the current cards as they are. Only the initial
		// built-in list can reach the empty case, since loadNotices never passes an empty result.
		if (root == null || items == null) return;
		root.removeAllViews();
		if (items.isEmpty()) {
			return;
		}
		for (String[] it : items) {
			// Rows shorter than four fields are padded: a missing title, date or URL becomes
			// empty, and a missing category becomes the default notice label, so noticeCard can
			// read indices 0 to 3 without checks.
			root.addView(noticeCard(new String[] {
				it.length > 0 ? it[0] : "",        // 标题
				it.length > 1 ? it[1] : "",        // 日期
				it.length > 2 ? it[2] : "公告",   // 分类
				it.length > 3 ? it[3] : "",        // URL
			}));
		}
	}

	private View noticeCard(final String[] notice) {
		LinearLayout c = TuTuUi.col(this);
		c.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 12));
		c.setPadding(TuTuUi.dp(this, 14), TuTuUi.dp(this, 12), TuTuUi.dp(this, 14), TuTuUi.dp(this, 12));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = TuTuUi.dp(this, 10);
		c.setLayoutParams(lp);

		LinearLayout top = TuTuUi.row(this);
		TextView tag = TuTuUi.tv(this, notice[2], 10, 0xFFFFFFFF, true);
		// The tag colour follows the category: the important label is red, the activity label is
		// teal, and anything else is grey.
		tag.setBackground(TuTuUi.round(this, "重要".equals(notice[2]) ? 0xFFFF4D4F : ("活动".equals(notice[2]) ? 0xFF0E9F8E : 0xFF7B8AA0), 6));
		tag.setPadding(TuTuUi.dp(this, 6), TuTuUi.dp(this, 2), TuTuUi.dp(this, 6), TuTuUi.dp(this, 2));
		top.addView(tag);
		TextView date = TuTuUi.tv(this, notice[1], 11, 0xFF999999, false);
		// The date takes the remaining width of the top row through its weight of 1.
		LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		dl.leftMargin = TuTuUi.dp(this, 8);
		date.setLayoutParams(dl);
		top.addView(date);
		c.addView(top);

		TextView t = TuTuUi.tv(this, notice[0], 15, 0xFF12324B, true);
		LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tl.topMargin = TuTuUi.dp(this, 6);
		c.addView(t, tl);

		TextView go = TuTuUi.tv(this, "查看详情 ›", 12, 0xFF0E9F8E, false);
		LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		gl.topMargin = TuTuUi.dp(this, 8);
		c.addView(go, gl);

		// 整卡点击 → 详情页，传标题、日期与 URL
		c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			TuTuArticleActivity.start(TuTuNoticeActivity.this, notice[0], notice[1], notice[3]);
		} });
		return c;
	}
}
