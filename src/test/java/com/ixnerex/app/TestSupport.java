package com.ixnerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnerex.app.tutu.TuTuMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONObject;

import stubserver.Store;
import stubserver.StubServer;

/** Shared steps of the job tests: the stand-in server, fresh accounts, waiting and reading screens. */
public final class TestSupport {
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000000));

    private TestSupport() {}

    /** Each test's application: MsgCenter's poller keeps the first one and reads the login from it. */
    private static final List<Context> APPS = new ArrayList<>();

    public static Context ctx() {
        Context c = RuntimeEnvironment.getApplication();
        if (!APPS.contains(c)) APPS.add(c);
        return c;
    }

    public static StubServer server() {
        ctx();
        return StubServer.startShared();
    }

    /** Logs out everywhere the app may read the login from (see APPS). */
    public static void logout() {
        for (Context c : APPS) Session.logout(c);
    }

    /** Registers a new account through the app's own Api; returns its uid. */
    public static int newUser(String nickname) {
        server();
        String phone = "137" + String.format("%08d", PHONES.incrementAndGet() % 100000000);
        return (int) Api.register(ctx(), phone, "123456", nickname);
    }

    public static String phoneOf(int uid) {
        return Api.getUser(ctx(), uid).phone;
    }

    /** Logs the account in as the app does after a login and loads the bootstrap. */
    public static void login(int uid) {
        Session.login(ctx(), uid);
        com.ixnerex.app.tutu.model.MockData.refresh(ctx());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background threads post back to it); 10 s at most. */
    public static boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The visible text of a view tree, one TextView a line. */
    public static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    public static String text(Activity a) {
        return text(a.getWindow().getDecorView());
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** The first visible TextView whose text contains the given text, or null. */
    public static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the view showing the text, or its nearest clickable parent; fails when nothing shows it. */
    public static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no view shows \"" + text + "\" in:\n" + text(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    public static void click(Activity a, String text) {
        click(a.getWindow().getDecorView(), text);
    }

    // ------------------------------------------------------------------ accounts and data

    /** An ID card number of the right form for real-name checks. */
    public static final String ID_CARD = "110101199001011234";

    /** The prefix with a number that differs from run to run (unique names and titles). */
    public static String uniqueName(String prefix) {
        return prefix + System.nanoTime() % 100000000L;
    }

    /** Adds money to the user's balance the way a test may: the store's ledger, under its lock. */
    public static void fundUser(int uid, double amount) {
        synchronized (server().store) { server().store.ledger(uid, amount, "adjust", "test"); }
    }

    /** A fresh account holding `money` on the balance, logged in. */
    public static int newLoggedInUser(String nickname, double money) {
        int uid = newUser(nickname);
        if (money > 0) fundUser(uid, money);
        login(uid);
        return uid;
    }

    /** A fresh account holding `money` on the balance, with the pay password set (not logged in). */
    public static int newPayer(String nickname, double money, String payPassword) {
        int uid = newUser(nickname);
        if (money > 0) fundUser(uid, money);
        HttpApi.setPayPassword(uid, payPassword, null);
        return uid;
    }

    /** Certifies the account as a personal worker (个人打手), the identity in use; true when the server took it. */
    public static boolean certifyAsWorker(int uid, String realName) {
        org.json.JSONObject r = HttpApi.identitySave(ctx(), uid, "auth_dashou", realName, ID_CARD, "", "", 0, 1);
        return r != null && r.optBoolean("ok");
    }

    /** A fresh account, real-name verified unless told otherwise, a certified worker when asked, logged in. */
    public static int newUserInRole(String nickname, boolean realNameVerified, boolean worker) {
        int uid = newUser(nickname);
        if (realNameVerified) HttpApi.realnameResult(ctx(), uid, "张三", ID_CARD);
        if (worker) certifyAsWorker(uid, "张三");
        login(uid);
        return uid;
    }

    /** A catalog document of the seller (王者荣耀) through the publish call; returns its id. */
    public static int publishListing(int seller, String title, String section, String sub, double price, String docType, int stock) {
        return (int) HttpApi.publishOrderFull(ctx(), seller, title, "王者荣耀", sub, price, "", "d", section, sub, "", "", "",
                docType, "[]", "[]", stock);
    }

    // ------------------------------------------------------------------ screens

    public static <T extends Activity> T openActivity(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    public static <T extends Activity> T openActivity(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The intent the activity started last, checked to open the expected screen. */
    public static Intent startedIntent(Activity from, Class<?> expected) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Builds the screen the activity started last, checked to be the expected one. */
    public static <T extends Activity> T openStarted(Activity from, Class<T> expected) {
        return openActivity(expected, startedIntent(from, expected));
    }

    /** Builds whatever screen the activity started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openStarted(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), i);
        try {
            return openActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts a screen through its own start method from a plain host activity and builds it. */
    public static <T extends Activity> T openThrough(Consumer<Activity> starter) {
        Activity host = openActivity(Activity.class);
        starter.accept(host);
        return openStarted(host);
    }

    /** The main screen switched to its bottom tab number `tab` (3 排行榜, 4 我的). */
    public static TuTuMainActivity openMainOnTab(int tab) {
        TuTuMainActivity m = openActivity(TuTuMainActivity.class);
        ((ViewGroup) m.findViewById(R.id.tutu_tabbar)).getChildAt(tab).performClick();
        idle();
        return m;
    }

    public static boolean showsText(Activity a, String text) {
        return text(a).contains(text);
    }

    /** Waits (10 s at most) until the screen shows the text. */
    public static boolean awaitText(Activity a, String text) {
        return await(() -> showsText(a, text));
    }

    // ------------------------------------------------------------------ views

    /** The first view, depth first, that passes the test (only visible ones when asked), or null. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T firstView(View v, boolean visibleOnly, Predicate<View> test) {
        if (visibleOnly && v.getVisibility() != View.VISIBLE) return null;
        if (test.test(v)) return (T) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = firstView(g.getChildAt(i), visibleOnly, test);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first view of the type in the tree, shown or not, or null. */
    public static <T extends View> T firstViewOf(View root, Class<T> type) {
        return firstView(root, false, type::isInstance);
    }

    /** The input whose hint is exactly the given text, or null. */
    public static EditText editWithHint(View root, String hint) {
        return firstView(root, false, v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
    }

    public static EditText editWithHint(Activity a, String hint) {
        return editWithHint(a.getWindow().getDecorView(), hint);
    }

    /** The input whose hint starts with the given text, or null. */
    public static EditText editWithHintStarting(View root, String hintStart) {
        return firstView(root, false, v -> v instanceof EditText && String.valueOf(((EditText) v).getHint()).startsWith(hintStart));
    }

    /** The `nth` (from 0) visible TextView, not an input, whose text is exactly the given text, or null. */
    public static TextView exactTextView(View root, String text, int nth) {
        int[] left = {nth};
        return firstView(root, true, v -> v instanceof TextView && !(v instanceof EditText)
                && text.contentEquals(((TextView) v).getText()) && left[0]-- == 0);
    }

    public static TextView exactTextView(View root, String text) {
        return exactTextView(root, text, 0);
    }

    /** Clicks the `nth` view whose text is exactly the label, or its nearest clickable parent; fails when none. */
    public static void tapExactText(View root, String label, int nth) {
        View v = exactTextView(root, label, nth);
        if (v == null) throw new AssertionError("no \"" + label + "\" in:\n" + text(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    public static void tapExactText(View root, String label) {
        tapExactText(root, label, 0);
    }

    public static void tapExactText(Activity a, String label, int nth) {
        tapExactText(a.getWindow().getDecorView(), label, nth);
    }

    public static void tapExactText(Activity a, String label) {
        tapExactText(a.getWindow().getDecorView(), label, 0);
    }

    /** The TextView with its own click listener whose text is exactly the label (a button whose label also stands in a title). */
    public static View exactButton(View root, String label) {
        return firstView(root, false, v -> v instanceof TextView && v.hasOnClickListeners() && label.equals(((TextView) v).getText().toString()));
    }

    public static void tapExactButton(Activity a, String label) {
        exactButton(a.getWindow().getDecorView(), label).performClick();
        idle();
    }

    /** The input of a labelled form row: the view tagged "input" beside the label. */
    public static EditText labelledInput(Activity a, String label) {
        TextView l = exactTextView(a.getWindow().getDecorView(), label);
        return (EditText) ((View) l.getParent()).findViewWithTag("input");
    }

    // ------------------------------------------------------------------ toasts and dialogs

    /** The text of the latest toast, "" when none. */
    public static String latestToast() {
        String t = ShadowToast.getTextOfLatestToast();
        return t == null ? "" : t;
    }

    /** Waits until the latest toast reads exactly the text. */
    public static boolean awaitToast(String text) {
        return await(() -> text.equals(latestToast()));
    }

    /** Fails unless a toast with exactly the text shows (waits for it). */
    public static void assertToastShown(String text) {
        assertTrue("toast " + text + " / " + ShadowToast.getTextOfLatestToast(), await(() -> ShadowToast.showedToast(text)));
    }

    /** The view of the latest dialog. */
    public static View latestDialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The view of the latest dialog while it shows, else null. */
    public static View showingDialogView() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : d.getWindow().getDecorView();
    }

    /** The text of the latest dialog, "" when none. */
    public static String latestDialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? "" : text(d.getWindow().getDecorView());
    }

    /** Waits for a dialog shown after `previous` (null: any) and returns its view. */
    public static View dialogShownAfter(Dialog previous) {
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing()));
        return latestDialogView();
    }

    /** Presses the positive button of the latest AlertDialog. */
    public static void confirmLatestAlertDialog() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Answers the pay-password dialog shown after `previous` (null: any) with the password. */
    public static void enterPayPassword(Dialog previous, String password) {
        View d = dialogShownAfter(previous);
        assertTrue(text(d).contains("请输入支付密码"));
        editWithHint(d, "请输入支付密码").setText(password);
        click(d, "确认支付");
    }

    /** Test code only: what the payment service would do on confirming a recharge (credits money, or coins, once). */
    public static boolean markPaid(Store s, String sn) throws Exception {
        JSONObject r = s.first("recharges", "sn", sn);
        if (r == null || r.optBoolean("paid")) return false;
        r.put("paid", true).put("payTime", System.currentTimeMillis());
        int uid = r.optInt("uid");
        if ("coin".equals(r.optString("kind"))) {
            double rate = s.seed.optJSONObject("walletConfig").optDouble("coinRate", 10);
            s.user(uid).put("coin", s.user(uid).optInt("coin", 0) + (int) Math.round(r.optDouble("money") * rate));
        } else {
            s.ledger(uid, r.optDouble("money"), "recharge", "账户充值 · " + r.optString("payWay"));
        }
        return true;
    }
}
