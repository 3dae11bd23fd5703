/*
 * Runs MainActivity with stored credentials. The start overloads log in before setup and return
 * once the customer feed has its 5 pages; small helpers read the action-bar coin count and a VIP
 * fragment's list. The tests cover the coin count and its upload, both VIP lists and their profile
 * links, rotation keeping one home fragment and two lists, how a VIP list handles an answer that
 * arrives before its view and reloads after account-change broadcasts, and switching accounts from
 * the dialog.
 */
package com.obvizo.upshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.obvizo.upshow.VIP.VIPFragmentList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** MainActivity logged in: the home feed and coin count, the VIP lists and the account switch. */
public class MainActivityTest extends AppTestBase {

    private MainActivity start() {
        return start(Robolectric.buildActivity(MainActivity.class));
    }

    private MainActivity start(ActivityController<MainActivity> controller) {
        // Credentials must be stored before setup; the test below checks that no other activity
        // was then started.
        login();
        MainActivity main = controller.setup().get();
        waitFor(() -> main.homeFragment.customerAdapter.getCount() == 5);
        return main;
    }

    private static String coinCount(MainActivity main) {
        return ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.coin_count)).getText().toString();
    }

    private static ListView list(VIPFragmentList fragment) {
        return (ListView) fragment.getView().findViewById(R.id.listview_famous);
    }

    @Test
    public void loggedInShowsHomeFeedAndCoinCount() {
        // Written before start, so the activity reads 42 as its starting coin count.
        RuntimeEnvironment.getApplication().getSharedPreferences("CoinPreferences", Context.MODE_PRIVATE).edit().putInt("coins", 42).commit();
        MainActivity main = start();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("sunsetsam_", main.homeFragment.customerAdapter.getMediaAt(1).username);
        assertEquals("Try our The Rooftop stickers", main.homeFragment.venueInfoView.getText().toString());
        assertEquals("42", coinCount(main));
        // 42 + 3 shows as 45 at once; the upload to coins.json follows and is polled.
        main.addCoins(3);
        assertEquals("45", coinCount(main));
        waitFor(() -> server.hits("/api/v1/users/coins.json") == 1);
    }

    @Test
    public void vipListsFillAndViewProfileOpensBrowser() {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.action_vips);
        waitFor(() -> main.vipsFragment.isVisible() && list(main.vipsFragment).getAdapter().getCount() == 4);
        assertFalse(main.homeFragment.isVisible());
        ListView vips = list(main.vipsFragment);
        assertEquals("These customers share the most about your venue!",
                ((TextView) vips.getAdapter().getView(0, null, vips).findViewById(R.id.vip_list_header_text_view)).getText().toString());
        assertEquals("https://twitter.com/rooftopregular", viewProfile(main, main.vipsFragment));

        // The influencers list loads on its own, so it is waited for separately.
        waitFor(() -> list(main.influencersFragment).getAdapter().getCount() == 4);
        assertEquals("https://www.instagram.com/sunsetsam_/", viewProfile(main, main.influencersFragment));
    }

    @Test
    public void turningTheScreenKeepsOneHomeFeedAndTwoVipLists() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        start(controller);
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height are swapped; the new height is read from the live configuration because
        // this copy's width has just been overwritten.
        landscape.screenWidthDp = landscape.screenHeightDp;
        landscape.screenHeightDp = controller.get().getResources().getConfiguration().screenWidthDp;
        MainActivity main = controller.configurationChange(landscape).get();

        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        // Exactly three fragments after recreation means none were added again on top of the
        // restored ones.
        assertEquals(3, fragments.size());
        assertEquals(1, fragments.stream().filter(f -> f instanceof HomeFragment).count());
        assertEquals(2, fragments.stream().filter(f -> f instanceof VIPFragmentList).count());
        shadowOf(main).clickMenuItem(R.id.action_vips);
        // Idling the main looper runs the pending fragment transaction before visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(main.vipsFragment),
                fragments.stream().filter(Fragment::isVisible).collect(Collectors.toList()));
    }

    @Test
    public void vipListTakesAnswersWithoutAViewAndReloadsOncePerChangeAfterANewOne() {
        MainActivity main = start();
        waitFor(() -> list(main.vipsFragment).getAdapter().getCount() == 4);
        String vips = "/api/v1/contentusers/vips.json";
        // A list may load before it has a view; the answer comes first.
        VIPFragmentList early = new VIPFragmentList();
        // This list gets its arguments but is not added, so loadData runs while it has no view.
        early.setArguments(main, "vips");
        int before = server.hits(vips);
        early.loadData();
        waitFor(() -> server.hits(vips) == before + 1);
        // The answer is let through while the fragment still has no view; adding it afterwards
        // must still show the 4 rows.
        letRequestsFinish();
        FragmentManager fragments = main.getSupportFragmentManager();
        fragments.beginTransaction().add(R.id.main_container, early).commitNow();
        waitFor(() -> list(early).getAdapter().getCount() == 4);
        fragments.beginTransaction().remove(early).commitNow();

        // A removed list no longer reloads, and one whose view was torn down and built again
        // reloads once per account change.
        fragments.beginTransaction().detach(main.vipsFragment).commitNow();
        fragments.beginTransaction().attach(main.vipsFragment).commitNow();
        waitFor(() -> list(main.vipsFragment).getAdapter().getCount() == 4);
        letRequestsFinish();
        int hits = server.hits(vips);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("change_account"));
        letRequestsFinish();
        assertEquals(hits + 1, server.hits(vips));
    }

    private static String viewProfile(MainActivity main, VIPFragmentList fragment) {
        ListView listView = list(fragment);
        // Row 1 is the first entry after the header; its profile button must start an ACTION_VIEW
        // intent.
        listView.getAdapter().getView(1, null, listView).findViewById(R.id.vip_view_profile_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void switchAccountReloadsFeedsAndLists() {
        MainActivity main = start();
        waitFor(() -> list(main.influencersFragment).getAdapter().getCount() == 4);
        shadowOf(main).clickMenuItem(R.id.action_switch_account);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView accounts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Harbor Hall", accounts.getAdapter().getItem(1));
        // Position 1 of the account dialog is the second account, which the wait below expects as
        // account 2.
        accounts.performItemClick(null, 1, 1);

        // All three conditions are polled together because the venue info, the feed and the
        // influencers list reload separately after the switch.
        waitFor(() -> main.homeFragment.venueInfoView.getText().toString().equals("Try our Harbor Hall stickers")
                && main.homeFragment.customerAdapter.getCount() == 3
                && list(main.influencersFragment).getAdapter().getCount() == 3);
        assertEquals("harborfan", main.homeFragment.customerAdapter.getMediaAt(1).username);
        // The current account id is returned as the string "2".
        assertEquals("2", UPUtility.getInstance(main).getCurrentAccountId());
    }
}
