package com.ixnerex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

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
}
