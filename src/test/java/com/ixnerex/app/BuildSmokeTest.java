/*
 * Checks that the resources built for the app load under Robolectric. It inflates the item_goods
 * layout, expects its badge view to have a background drawable, and reads the white color
 * resource.
 */
package com.ixnerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Proves the resource pipeline: aapt-built resources inflate under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test public void layoutInflatesFromBuiltResources() {
        Context c = RuntimeEnvironment.getApplication();
        View v = LayoutInflater.from(c).inflate(R.layout.item_goods, null);
        assertNotNull(((TextView) v.findViewById(R.id.txt_badge)).getBackground());
        // 0xFFFFFFFF is opaque white in ARGB, so a missing or changed color entry fails here.
        assertEquals(0xFFFFFFFF, c.getColor(R.color.white));
    }
}
