/*
 * Shows the signed-in user's own listings in two tabs, goods orders and demand orders, each
 * fetched on a background thread when its tab is selected. A successful fetch replaces cloudList
 * and rebuilds the cloud mirrors in MockData.userGoods, and render then turns the orders into
 * Goods cards through goodsFor. Worker threads touch views and cloudList only by posting to the
 * main Handler, and a reply for a tab that is no longer selected is dropped. Card actions call the
 * server, and only toggle and remove reload the list after a success.
 */
package com.ixnerex.app.tutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixnerex.app.Api;
import com.ixnerex.app.Cloud;
import com.ixnerex.app.HttpApi;
import com.ixnerex.app.Order;
import com.ixnerex.app.Session;
import com.ixnerex.app.tutu.model.Goods;
import com.ixnerex.app.tutu.model.MockData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的商单：商品单 / 需求单 两个 Tab，从云端读取本人发布的数据；
 * 下架的单展示「已下架」状态；被锁定(lockStatus=1)的只展示不可操作；支持修改/擦亮/上下架/删除。
 */
public class TuTuMyGoodsActivity extends Activity {

	/**
	 * Launches the screen with no extras, so it always opens on the goods tab because curTab
	 * starts at 0.
	 */
	public static void start(Context c) {
		c.startActivity(new Intent(c, TuTuMyGoodsActivity.class));
	}

	/**
	 * Runs fetch and action results on the UI thread, which is where views, curTab and cloudList
	 * are changed.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Holds the selected tab's orders from its last successful fetch; when it is empty, render
	 * falls back to the cached mirrors.
	 */
	private final List<Order> cloudList = new ArrayList<Order>();
	private LinearLayout listBox;
	private TextView tabGoods, tabNeeds;
	private int curTab = 0; // 0 商品单 / 1 需求单

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = TuTuUi.pageRoot(this);
		root.addView(TuTuUi.titleBar(this, "我的商单"));

		LinearLayout tabs = TuTuUi.row(this);
		tabs.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 8), TuTuUi.dp(this, 12), 0);
		tabGoods = tabBtn(this, "商品单", true);
		tabGoods.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { switchTab(0); } });
		tabs.addView(tabGoods, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		tabNeeds = tabBtn(this, "需求单", false);
		tabNeeds.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { switchTab(1); } });
		LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		nl.leftMargin = TuTuUi.dp(this, 8);
		tabs.addView(tabNeeds, nl);
		root.addView(tabs);

		TextView tip = TuTuUi.tv(this, MockData.cfg("TuTuMyGoodsActivity_S1") + MockData.cfg("TuTuMyGoodsActivity_S2"), 11, 0xFF999999, false);
		LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tp.setMargins(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), 0);
		root.addView(tip, tp);

		ScrollView sv = new ScrollView(this);
		sv.setFillViewport(true);
		listBox = TuTuUi.col(this);
		listBox.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 8), TuTuUi.dp(this, 12), TuTuUi.dp(this, 16));
		sv.addView(listBox);
		root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);

		// The placeholder goes in first so the list is not blank while the first fetch for tab 0
		// is in flight.
		loading();
		load();
	}

	private void switchTab(int tab) {
		// Reselecting the current tab does nothing, so no duplicate fetch starts.
		if (tab == curTab) return;
		curTab = tab;
		cloudList.clear(); // the other tab's orders must not show if this tab's fetch fails
		boolean goods = tab == 0;
		applyTabStyle(tabGoods, goods);
		applyTabStyle(tabNeeds, !goods);
		loading();
		load();
	}

	/**
	 * Builds a tab label; applyTabStyle then sets the colour again and adds the rounded
	 * background, so the initial style and switchTab share one styling path.
	 */
	private TextView tabBtn(Context c, String t, boolean sel) {
		TextView tv = TuTuUi.tv(c, t, 13, sel ? 0xFF0E9F8E : 0xFF666666, true);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(0, TuTuUi.dp(c, 10), 0, TuTuUi.dp(c, 10));
		applyTabStyle(tv, sel);
		return tv;
	}
	private void applyTabStyle(TextView tv, boolean sel) {
		tv.setTextColor(sel ? 0xFF0E9F8E : 0xFF666666);
		tv.setBackground(TuTuUi.round(this, sel ? 0xFFE6F7F0 : 0xFFF0F2F5, 10));
	}

	/**
	 * Replaces whatever the list shows with a centred loading text, which render removes later.
	 */
	private void loading() {
		listBox.removeAllViews();
		TextView sp = TuTuUi.tv(this, "加载中…", 12, 0xFF999999, false);
		sp.setGravity(Gravity.CENTER);
		sp.setPadding(0, TuTuUi.dp(this, 40), 0, TuTuUi.dp(this, 40));
		listBox.addView(sp);
	}

	/**
	 * The tab is taken when the load starts; a reply that lands after another tab was selected is
	 * dropped.
	 */
	private void load() {
		// uid and tab are captured on the UI thread before the worker starts, so a later tab
		// switch cannot change which list this thread asks for.
		final int uid = Session.getUserId(this);
		final Context c = this;
		final int tab = curTab;
		new Thread(new Runnable() {
			public void run() {
				List<Order> data;
				try {
					data = tab == 0 ? Api.myGoodsList(c, uid) : Api.myNeedsList(c, uid);
				} catch (Exception e) {
					// On failure cloudList is left as it was, empty after a tab switch. render then
					// shows this tab's previous orders, or the cached mirrors if that list is empty.
					main.post(new Runnable() {
						public void run() {
							if (tab == curTab) render();
						}
					});
					return;
				}
				final List<Order> result = data;
				main.post(new Runnable() {
					public void run() {
						// The check runs on the UI thread, where curTab changes, so it cannot race
						// with switchTab.
						if (tab != curTab) return;
						// cloudList is replaced wholesale. The mirror-removal loop after it walks
						// from the end so that removing index i never shifts an entry that has not
						// been checked yet, and entries with a cloudId of 0 or less are kept.
						cloudList.clear();
						if (result != null) cloudList.addAll(result);
						// 重拉前移除本地的云端镜像，再据云端数据重建
						for (int i = MockData.userGoods.size() - 1; i >= 0; i--)
							if (MockData.userGoods.get(i).cloudId > 0) MockData.userGoods.remove(i);
						// Converted goods are inserted at index 0 while walking backwards, which
						// keeps the server order at the head of the list: for [A,B,C], C goes in
						// first, then B, then A, giving [A,B,C,...] ahead of the remaining local
						// goods.
						if (result != null) {
							List<Goods> gl = Cloud.convertGoods(result);
							for (int i = gl.size() - 1; i >= 0; i--)
								MockData.userGoods.add(0, gl.get(i));
						}
						render();
					}
				});
			}
		}).start();
	}

	/**
	 * Clears the list, including the loading text, before adding either the cards or a single
	 * empty-state text when neither source has anything to show.
	 */
	private void render() {
		listBox.removeAllViews();
		List<Goods> show = new ArrayList<Goods>();
		// 有云端数据就只展示云端；云端为空才回退本地缓存
		for (Order o : cloudList) show.add(goodsFor(o));
		if (show.isEmpty())
			for (Goods g : MockData.userGoods) if (g.cloudId > 0) show.add(g);

		if (show.isEmpty()) {
			TextView empty = TuTuUi.tv(this, MockData.cfg("TuTuMyGoodsActivity_S3"), 13, 0xFF999999, false);
			empty.setGravity(Gravity.CENTER);
			empty.setPadding(0, TuTuUi.dp(this, 50), 0, TuTuUi.dp(this, 50));
			listBox.addView(empty);
			return;
		}
		for (Goods g : show) listBox.addView(row(g));
	}

	// 把云端 Order 与本地 Goods 关联（按 cloudId）
	private Goods goodsFor(Order o) {
		// Searches linearly by cloudId. When no mirror matches, the order is converted and put at
		// the head of userGoods, so later renders find that same object instead of creating
		// another.
		for (Goods g : MockData.userGoods) if (g.cloudId == o.id) return g;
		Goods g = Cloud.toGoods(o);
		MockData.userGoods.add(0, g);
		return g;
	}
	private Order cloudOf(Goods g) {
		// Returns null when g has no order in cloudList, as happens when render fell back to the
		// cached mirrors.
		for (Order o : cloudList) if (o.id == g.cloudId) return o;
		return null;
	}

	private LinearLayout row(final Goods g) {
		Order o = cloudOf(g);
		boolean locked = (g.lockStatus == 1); // 锁定：只展示，不可操作
		boolean offShelf = "下架".equals(g.status); // 已下架：仍可修改、重新上架

		LinearLayout row = TuTuUi.col(this);
		row.setBackground(TuTuUi.round(this, 0xFFFFFFFF, 12));
		row.setPadding(TuTuUi.dp(this, 12), TuTuUi.dp(this, 10), TuTuUi.dp(this, 12), TuTuUi.dp(this, 10));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = TuTuUi.dp(this, 10);
		row.setLayoutParams(lp);

		// 标题 + 上架状态标签
		LinearLayout top = TuTuUi.row(this);
		top.setGravity(Gravity.CENTER_VERTICAL);
		TextView title = TuTuUi.tv(this, g.title, 14, 0xFF1A2233, true);
		title.setMaxLines(2);
		top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		top.addView(badge(offShelf ? "已下架" : "上架中", offShelf ? 0xFF999999 : 0xFF0E9F8E,
				offShelf ? 0xFFF0F0F0 : 0xFFE6F7F0, offShelf ? 0xFFDDDDDD : 0xFF9FE3CF));
		row.addView(top);

		// 状态：正常 / 锁定
		LinearLayout st = TuTuUi.row(this);
		st.setGravity(Gravity.CENTER_VERTICAL);
		st.setPadding(0, TuTuUi.dp(this, 6), 0, 0);
		st.addView(TuTuUi.tv(this, "状态：", 11, 0xFF7B93AD, false));
		st.addView(badge(locked ? "锁定" : "正常", locked ? 0xFFE11D48 : 0xFF16A34A,
				locked ? 0xFFFFEAEF : 0xFFE8F8EE, locked ? 0xFFF2A6B6 : 0xFFA9DFC2));
		row.addView(st);

		// Locked rows get an extra notice text and, further down, no action buttons at all.
		if (locked) {
			TextView le = TuTuUi.tv(this, MockData.cfg("TuTuMyGoodsActivity_S4"), 11, 0xFFE11D48, false);
			le.setPadding(0, TuTuUi.dp(this, 6), 0, 0);
			row.addView(le);
		}

		// The optional section, unit and sold values are appended only when non-null, so the text
		// never contains a literal null.
		row.addView(TuTuUi.tv(this, g.game + " · " + g.relTime() + (g.section != null ? " · " + g.section : ""), 11, 0xFF7B93AD, false));
		row.addView(TuTuUi.tv(this, g.price + (g.unit != null ? g.unit : "") + (g.sold != null ? "  " + g.sold : ""), 13, 0xFFFF4D4F, true));

		// Edit stays available for off-shelf rows. For those rows the shelf button's label and
		// colour flip, and polish is left out.
		if (!locked) {
			LinearLayout act = TuTuUi.row(this);
			act.setPadding(0, TuTuUi.dp(this, 10), 0, 0);
			act.addView(actionBtn("修改", 0xFF0E9F8E, new View.OnClickListener() { public void onClick(View v) { TuTuPublishActivity.startEdit(TuTuMyGoodsActivity.this, g.id); } }));
			// 擦亮仅对上架中的单开放
			if (!offShelf)
				act.addView(actionBtn("擦亮", 0xFF7C3AED, new View.OnClickListener() { public void onClick(View v) { polish(g); } }));
			act.addView(actionBtn(offShelf ? "上架" : "下架", offShelf ? 0xFF22A06B : 0xFFFF8A3D,
					new View.OnClickListener() { public void onClick(View v) { toggle(g); } }));
			act.addView(actionBtn("删除", 0xFFFF4D4F, new View.OnClickListener() { public void onClick(View v) { remove(g); } }));
			row.addView(act);
		}
		if (o != null && o.id == 0) {
			row.addView(TuTuUi.tv(this, "", 1, 0, false));
		}
		return row;
	}

	/**
	 * Flips the listing on the server off the UI thread. A result of 0 or more counts as success,
	 * where 1 means now listed and any other value means delisted. A negative result shows the
	 * server message or a generic failure text.
	 */
	private void toggle(final Goods g) {
		final int uid = Session.getUserId(this);
		final Context c = this;
		new Thread(new Runnable() {
			public void run() {
				final int r = Api.toggleShelf(c, uid, g.cloudId);
				final String msg = Api.lastMsg();
				main.post(new Runnable() {
					public void run() {
						if (r >= 0) {
							TuTuUi.toast(c, r == 1 ? "已上架" : "已下架");
							// Calls load rather than loading(), so the current cards stay visible
							// until the refreshed list is rendered.
							load();
						}
						else TuTuUi.toast(c, msg.length() > 0 ? msg : "操作失败");
					}
				});
			}
		}).start();
	}

	/**
	 * Deletes by cloudId off the UI thread and reloads on success. On failure, the server message
	 * is preferred over the generic text.
	 */
	private void remove(final Goods g) {
		final int uid = Session.getUserId(this);
		final Context c = this;
		new Thread(new Runnable() {
			public void run() {
				final boolean ok = Api.deleteGoods(c, uid, g.cloudId);
				final String msg = Api.lastMsg();
				main.post(new Runnable() {
					public void run() {
						if (ok) {
							TuTuUi.toast(c, "已删除");
							load();
						}
						else TuTuUi.toast(c, msg.length() > 0 ? msg : "删除失败");
					}
				});
			}
		}).start();
	}

	// 擦亮：成功提示服务端返回的 msg
	private void polish(final Goods g) {
		final int uid = Session.getUserId(this);
		final Context c = this;
		new Thread(new Runnable() {
			public void run() {
				// Neither success nor failure reloads the list. A null response or a missing msg
				// gives the generic failure text.
				JSONObject r = HttpApi.polish(c, uid, g.cloudId);
				final String msg = r != null ? r.optString("msg", "") : "";
				main.post(new Runnable() {
					public void run() {
						TuTuUi.toast(c, msg.length() > 0 ? msg : "操作失败");
					}
				});
			}
		}).start();
	}

	/**
	 * Builds a small rounded pill with a coloured stroke, used for both the shelf-state badge and
	 * the lock-state badge.
	 */
	private TextView badge(String t, int fg, int bg, int stroke) {
		TextView tv = TuTuUi.tv(this, t, 10, fg, true);
		tv.setBackground(TuTuUi.roundStroke(this, bg, 8, stroke));
		tv.setPadding(TuTuUi.dp(this, 8), TuTuUi.dp(this, 2), TuTuUi.dp(this, 8), TuTuUi.dp(this, 2));
		return tv;
	}

	/**
	 * Builds an outlined button whose stroke matches its text colour; the right margin spaces the
	 * buttons within their row.
	 */
	private TextView actionBtn(String t, int color, View.OnClickListener l) {
		TextView tv = TuTuUi.tv(this, t, 12, color, true);
		tv.setGravity(Gravity.CENTER);
		tv.setBackground(TuTuUi.roundStroke(this, 0xFFF7F9FA, 14, color));
		tv.setPadding(TuTuUi.dp(this, 16), TuTuUi.dp(this, 6), TuTuUi.dp(this, 16), TuTuUi.dp(this, 6));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = TuTuUi.dp(this, 10);
		tv.setLayoutParams(lp);
		tv.setOnClickListener(l);
		return tv;
	}
}
