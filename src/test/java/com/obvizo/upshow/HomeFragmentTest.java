/*
 * Drives the home screen's customer and venue pagers: the tutorial card and first posts, the coins
 * and views points earned per swipe up to the 100-views badge, and a pull-to-refresh after the
 * stored account has changed. startHome, pages and text are also used by the full-screen, login
 * and other tests, so startHome's expected page counts hold for all of them.
 */
package com.obvizo.upshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class HomeFragmentTest extends AppTestBase {

    /** Starts the launcher (credentials stored) and waits for account 1's feeds: 4 customer posts, 1 venue post. */
    static MainActivity startHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewPager customer = (ViewPager) main.findViewById(R.id.customerViewPager);
        final ViewPager venue = (ViewPager) main.findViewById(R.id.venueViewPager);
        // The page counts are one more than the posts listed (5 for 4, 2 for 1); a non-zero width
        // waits for layout so swipe has a distance to drag.
        waitFor(() -> pages(customer) == 5 && pages(venue) == 2 && customer.getWidth() > 0);
        return main;
    }

    static int pages(ViewPager pager) {
        // A pager with no adapter yet counts as 0 pages, so waitFor can poll before the feed
        // arrives.
        return pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void swipe(ViewPager pager) {
        pager.beginFakeDrag();
        // Dragging left by 60% of the width passes the halfway point, so the pager settles on the
        // next, higher index when the drag ends.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
    }

    @Test
    public void feedsShowAfterTutorialSwipesCountAndRefreshReloads() throws Exception {
        login();
        MainActivity main = startHome();
        ViewPager customer = (ViewPager) main.findViewById(R.id.customerViewPager);
        ViewPager venue = (ViewPager) main.findViewById(R.id.venueViewPager);
        HomeFeedAdapter adapter = (HomeFeedAdapter) customer.getAdapter();
        assertTrue(text(adapter.getCardViewAt(0), R.id.home_card_tutorial_text_view).startsWith("Swipe Here To See The Latest Posts"));
        assertEquals("@sunsetsam_", text(adapter.getCardViewAt(1), R.id.homeCardUsername));
        assertEquals("therooftop", ((HomeFeedAdapter) venue.getAdapter()).getMediaAt(1).username);
        assertEquals("Try our The Rooftop stickers", text(main.findViewById(android.R.id.content), R.id.venueInfoTextView));

        UPCoinManager coins = UPCoinManager.getInstance(main);
        // One customer swipe earns 1 coin and 1 views point.
        swipe(customer);
        assertEquals(1, customer.getCurrentItem());
        assertEquals(1, coins.coins);
        assertEquals(1, coins.viewsPoints);
        // 1 + 98 = 99 points, so the venue swipe makes 100 and brings the badge: 1 + 1 + 500 = 502
        // coins.
        coins.addViewsPoints(98);
        swipe(venue);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog badge = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) badge.findViewById(android.R.id.message)).getText().toString().contains("100 views badge"));
        assertEquals(502, coins.coins);
        assertEquals(100, coins.viewsPoints);

        // Pull to refresh after the stored account became Harbor Hall (customer row only).
        UPAccount harbor = new UPAccount();
        harbor.id = 2;
        final boolean[] changed = {false};
        // The account change reports through its callback; the flag lets waitFor poll until it has
        // answered.
        UPUtility.getInstance(main).changeAccount(harbor, new UPUtility.UPAccountInfoCallback() {
            public void OnResponse(UPAccount account) { changed[0] = true; }
            public void OnError() { }
        });
        waitFor(() -> changed[0]);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeHomeFeed);
        // A real pull gesture is hard to fake here, so the layout's private listener is read by
        // reflection and called directly; this ties the test to the support library's field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Account 2 gives a 3-page customer feed, and with no venue row the venue pager is hidden.
        waitFor(() -> pages(customer) == 3 && "harborfan".equals(adapter.getMediaAt(1).username));
        assertEquals("Try our Harbor Hall stickers", text(main.findViewById(android.R.id.content), R.id.venueInfoTextView));
        assertEquals(View.GONE, venue.getVisibility());
    }
}
