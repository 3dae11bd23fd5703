/*
 * Reaches the full-screen post screen the way a user does: a tap on a home feed card, whose
 * recorded intent is then replayed into a new activity. The tests follow the post's badges as its
 * pager moves, the engage button's browser intent and coin rewards, and the repost flow: the
 * storage permission request, the per-app messages when a target app is absent, the share intent
 * with a provider URI, and the case where the picture file can't be written. The static helpers
 * are shared with other tests, such as InviteActivityTest.
 */
package com.obvizo.upshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

public class FullscreenImageActivityTest extends AppTestBase {

    /** Taps the first post card of a home pager and starts the activity that the tap asked for. */
    static FullscreenImageActivity openFirstPost(int pagerId) {
        MainActivity main = HomeFragmentTest.startHome();
        ViewPager pager = (ViewPager) main.findViewById(pagerId);
        // Pages without a username view, such as the tutorial card, are skipped so the tap lands
        // on a real post; if no page has one, nothing is clicked, no activity is recorded and the
        // getComponent call below fails.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.homeCardUsername) != null) {
                pager.getChildAt(i).performClick();
                break;
            }
        }
        // Robolectric only records the launch, so the activity is built here from that same
        // intent, keeping whatever extras the card put in it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FullscreenImageActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FullscreenImageActivity.class, intent).setup().get();
    }

    /** Installs an app that takes ACTION_SEND shares of this type. */
    static void installShareApp(String type) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName share = new ComponentName("com.example.share", "com.example.share.ShareActivity");
        pm.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Implicit activity intents only resolve to filters that carry CATEGORY_DEFAULT, so
        // without it the fake app would never be offered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        pm.addIntentFilterForActivity(share, filter);
    }

    static String message(Dialog dialog) {
        // Reads the standard message view of an alert dialog; a null dialog ends in a
        // NullPointerException.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void cardTapOpensThatPostWithItsBadges() {
        login();
        FullscreenImageActivity post = openFirstPost(R.id.customerViewPager);
        View screen = post.findViewById(android.R.id.content);
        assertEquals("sunsetsam_", HomeFragmentTest.text(screen, R.id.fullscreen_username));
        // Either 4 or 5 minutes is accepted, so the check still holds if a minute boundary passes
        // between the feed loading and this read.
        assertTrue(HomeFragmentTest.text(screen, R.id.fullscreen_posted_date).matches("[45] minutes ago"));
        assertEquals(View.VISIBLE, post.findViewById(R.id.fullscreen_here_now_badge).getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.fullscreen_repost_button_layout).getVisibility());
        View famous = post.findViewById(R.id.fullscreen_famous_badge);
        // The famous badge turns visible only after a later lookup, so it is polled; "15k" is
        // format's output for 15000 to 15999 followers, as 15300 gives in FormatTest.
        waitFor(() -> famous.getVisibility() == View.VISIBLE);
        assertEquals("15k\nFollowers", HomeFragmentTest.text(screen, R.id.fullscreen_famous_badge));

        // The next post: 45 minutes old, 40 followers: neither badge.
        ((ViewPager) post.findViewById(R.id.viewPager)).setCurrentItem(1);
        assertEquals("rooftopregular", HomeFragmentTest.text(screen, R.id.fullscreen_username));
        assertEquals(View.GONE, post.findViewById(R.id.fullscreen_here_now_badge).getVisibility());
        // Waiting until the lookup for this post has stored its result makes the GONE check below
        // meaningful, rather than passing only because nothing has run yet.
        waitFor(() -> post.getSharedPreferences("UserInfoPreferences", 0).contains("tw202"));
        assertEquals(View.GONE, famous.getVisibility());
    }

    @Test
    public void engageOpensWebLinkWithCoinsAndFifthGivesBadge() {
        login();
        FullscreenImageActivity post = openFirstPost(R.id.customerViewPager);
        UPMedia media = post.mediaObjects.get(0);
        UPCoinManager coins = UPCoinManager.getInstance(post);
        // Coins are compared against this snapshot, so the test does not depend on the starting
        // balance.
        int before = coins.coins;
        post.findViewById(R.id.fullscreen_engage_button).performClick();
        Intent browser = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(media.webLink.startsWith("http"));
        assertEquals(Uri.parse(media.webLink), browser.getData());
        // One engage adds 10 coins and 1 comment point, below the badge threshold, so no dialog
        // appears.
        assertEquals(before + 10, coins.coins);
        assertEquals(1, coins.commentPoints);
        assertNull(ShadowDialog.getLatestDialog());

        // 1 + 3 = 4 points; the next engage makes 5, which gives the comments badge: 10 coins for
        // the engage plus 500 for the badge, hence before + 10 + 510.
        coins.addCommentPoints(3);
        post.findViewById(R.id.fullscreen_engage_button).performClick();
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("comments badge"));
        assertEquals(before + 10 + 510, coins.coins);
    }

    @Test
    public void repostAsksStorageOffersAppsSharesAndThirdGivesBadge() throws Exception {
        login();
        // The venue pager is used because a customer post hides the repost button.
        FullscreenImageActivity post = openFirstPost(R.id.venueViewPager);
        View repost = post.findViewById(R.id.fullscreen_repost_button);
        View decor = post.getWindow().getDecorView();
        // The first tap, made without storage permission, only requests it with code 2, and the
        // app menu does not open yet.
        repost.performClick();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        assertEquals(2, shadowOf(post).getLastRequestedPermission().requestCode);
        assertNull(findText(decor, "Instagram"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // Robolectric does not answer the request itself, so the grant is made and the callback is
        // fed by hand with the same request code.
        post.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> findText(decor, "Instagram") != null);
        // The picture loads anew and the collector runs meanwhile: the repost still goes on.
        Picasso.with(post).invalidate(post.mediaObjects.get(0).thumbnailURL);
        findText(decor, "Instagram").performClick();
        System.gc();
        // No Instagram app is installed, so the choice ends in a message instead of a started
        // activity.
        waitFor(() -> findText(decor, "You will need to install instagram to share this.") != null);

        repost.performClick();
        waitFor(() -> findText(decor, "Twitter") != null);
        findText(decor, "Twitter").performClick();
        waitFor(() -> findText(decor, "You will need to install twitter to share this.") != null);
        // Two reposts that went nowhere have not yet reached the badge.
        assertNull(ShadowDialog.getLatestDialog());

        installShareApp("image/*");
        repost.performClick();
        waitFor(() -> findText(decor, "More...") != null);
        findText(decor, "More...").performClick();
        // repostPoints is 3: the Instagram and Twitter attempts counted along with this share, and
        // the third gives the badge.
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("repost badge"));
        assertEquals(3, UPCoinManager.getInstance(post).repostPoints);
        // The share intent is started asynchronously, so the test polls for it before taking it.
        waitFor(() -> shadowOf(post).peekNextStartedActivity() != null);
        Intent share = shadowOf(post).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's provider, and its last segment names a
        // non-empty file in the public Pictures directory.
        assertEquals("com.obvizo.upshow.provider", stream.getAuthority());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertTrue(new File(pictures, stream.getLastPathSegment()).length() > 0);

        // Where the picture can't be written, nothing is shared.
        for (Picasso.LoadedFrom from : Picasso.LoadedFrom.values()) {
            File blocked = new File(pictures, from.name() + ".png");
            // mkdir fails when anything already exists at the path, so an earlier file there is
            // deleted first.
            blocked.delete();
            assertTrue(blocked.mkdir());
        }
        // Clearing the recorded starts lets the final null check see only what this attempt
        // started.
        shadowOf(post).clearNextStartedActivities();
        repost.performClick();
        waitFor(() -> findText(decor, "More...") != null);
        findText(decor, "More...").performClick();
        waitFor(() -> findText(decor, "The picture could not be saved to share it.") != null);
        assertNull(shadowOf(post).getNextStartedActivity());
    }
}
