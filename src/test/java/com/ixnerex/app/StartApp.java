package com.ixnerex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app the way its host here does. It starts the stand-in server, launches
 * SplashActivity (or the activity named by -Dstart.activity) under Robolectric, lets its delays pass,
 * follows each activity that is started, prints the visible text of the screen it lands on and writes
 * a PNG of it to target/start.png. No *Test name: the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestSupport.server();
        Activity a = launch(new Intent().setClassName(TestSupport.ctx(),
                System.getProperty("start.activity", "com.ixnerex.app.tutu.SplashActivity")));
        for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + next.getComponent().getClassName());
            a = launch(next);
        }
        View root = a.getWindow().getDecorView();
        System.out.println("=== " + a.getClass().getName() + " ===\n" + TestSupport.text(root));
        Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static Activity launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        for (int i = 0; i < 20; i++) { // lets background loads post their results
            Thread.sleep(100);
            TestSupport.idle();
        }
        return a;
    }
}
