/*
 * Checks that two home views, when built and placed on a host screen, route each tapped entry to
 * the right screen and filter their lists in place. Each test builds its view on the same host
 * activity and reads the launched screen from that activity's shadow. Setup starts the test
 * server, logs a new user in and opens the host before any test runs.
 */
package com.ixnerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.ixnerex.app.tutu.TuTuClubHomeActivity;
import com.ixnerex.app.tutu.TuTuDarenHomeActivity;
import com.ixnerex.app.tutu.TuTuDarenView;
import com.ixnerex.app.tutu.TuTuGirlZoneActivity;
import com.ixnerex.app.tutu.TuTuGoodsDetailActivity;
import com.ixnerex.app.tutu.TuTuHomeView;
import com.ixnerex.app.tutu.TuTuMoreGamesActivity;
import com.ixnerex.app.tutu.TuTuToolsActivity;
import com.ixnerex.app.tutu.model.MockData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J90, J91: the two views that nothing builds work when built on a screen. */
@RunWith(RobolectricTestRunner.class)
public class OrphanViewsJobsTest {
    /**
     * Host for the built views; its Robolectric shadow records every activity a tap inside them
     * starts.
     */
    private Activity host;

    @Before
    public void setUp() {
        // The server must run before login, because login registers the user against it.
        TestSupport.server();
        TestSupport.login(TestSupport.newUser("首页访客"));
        host = TestSupport.openActivity(TuTuGirlZoneActivity.class);
    }

    /**
     * Taps the label and returns the class name of the activity that tap started;
     * getNextStartedActivity removes that intent from the queue, so each call sees only its own
     * launch, and it returns null if nothing started, making this throw.
     */
    private String opened(View root, String label) {
        TestSupport.click(root, label);
        return shadowOf(host).getNextStartedActivity().getComponent().getClassName();
    }

    /** J90: entries, TOP clubs, goods cards and the type filter of the home feed. */
    @Test
    public void homeFeedEntriesClubsAndTypeFilter() {
        // The view is attached as content before any tap so that clicks and text reads act on a
        // laid-out hierarchy.
        View v = new TuTuHomeView(host).build();
        host.setContentView(v);
        assertEquals(TuTuToolsActivity.class.getName(), opened(v, "战备工具"));
        assertEquals(TuTuGirlZoneActivity.class.getName(), opened(v, "女陪专区"));
        assertEquals(TuTuMoreGamesActivity.class.getName(), opened(v, "更多游戏"));
        assertEquals(TuTuClubHomeActivity.class.getName(), opened(v, "九度电竞"));
        // The first mock catalogue item's title doubles as the label of its goods card.
        String title = MockData.goods().get(0).title;
        assertEquals(TuTuGoodsDetailActivity.class.getName(), opened(v, title));
        TestSupport.click(v, "护航"); // catalogue goods carry no 护航 type
        // After the filter finds no goods, the empty-state text replaces the cards, so the earlier
        // card title must be gone too.
        assertTrue(TestSupport.text(v).contains("该分类下暂无商品"));
        assertFalse(TestSupport.text(v).contains(title));
    }

    /** J91: the 打手 list filters by gender and a card opens the 打手 page. */
    @Test
    public void darenListFiltersByGenderAndOpensProfile() {
        View v = new TuTuDarenView(host).build();
        host.setContentView(v);
        assertTrue(TestSupport.text(v).contains("阿杰"));
        TestSupport.click(v, "女");
        String text = TestSupport.text(v);
        assertTrue(text.contains("小鹿") && text.contains("糖糖"));
        assertFalse(text.contains("阿杰"));
        assertEquals(TuTuDarenHomeActivity.class.getName(), opened(v, "糖糖"));
    }
}
