/*
 * Shows two card pagers, one for customer posts and one for venue posts, each backed by its own
 * HomeFeedAdapter that is kept across view re-creation. On view creation it wires the listeners
 * and fits both pagers to the space left by the two section buttons. When login details are
 * stored, it also asks for the current account. That answer decides which sections are shown and
 * which feeds are fetched, and each feed reply refills its adapter and sets it on the pager again.
 * Swipe-to-refresh and a local account-change broadcast both run the same fetch, the broadcast
 * after emptying both feeds; tapping a card opens the fullscreen viewer, and every page change
 * awards coins.
 */
package com.obvizo.upshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.obvizo.upshow.Leaderboard.LeaderboardActivity;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class HomeFragment extends Fragment {

    private static String LOG_TAG = LeaderboardActivity.class.getSimpleName();
    /**
     * Set in onAttach and used for the adapters, system services, preferences and the network
     * helper, so none of those can run before attach.
     */
    protected Context mContext;
    TextView venueInfoView;
    Button customerPostButton;
    Button venuePostButton;
    ScrollView verticalScrollView;
    SwipeRefreshLayout swipeToRefresh;

    private ViewPager customerViewPager;
    /**
     * Adapters are created once and reused if the view is created again, so their data survives
     * until it is replaced.
     */
    HomeFeedAdapter customerAdapter;
    private ViewPager venueViewPager;
    HomeFeedAdapter venueAdapter;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        final ViewGroup actionBar = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.coin_view, null);
        final TextView coinCountView = (TextView) actionBar.findViewById(R.id.coin_count);

        // Shared by both pagers; only page selection matters, and the other callbacks are required
        // by the interface and do nothing.
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The activity may already be gone when a page change arrives, hence the null
                // check before adding the per-page coin.
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.addCoins(1);
                }
                UPCoinManager.getInstance(mContext).addViewsPoints(1);
                // Tested for equality, so the badge dialog and the 500-coin bonus happen only when
                // the points read back are exactly 100, not on later pages.
                if (UPCoinManager.getInstance(mContext).viewsPoints == 100) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext)
                            .setIcon(R.drawable.comment_badge)
                            .setTitle("Congratulations!")
                            .setMessage("You unlocked your 100 views badge and gained an extra 500 coins!")
                            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                // Only closes the dialog.
                                public void onClick(final DialogInterface dialog, int which) {

                                }
                            });
                    alert.show();
                    ((MainActivity) getActivity()).addCoins(500);
                }
            }
        };

        customerPostButton = (Button) rootView.findViewById(R.id.button_customer_posts);
        venuePostButton = (Button) rootView.findViewById(R.id.button_venue_posts);
        venueInfoView = (TextView) rootView.findViewById(R.id.venueInfoTextView);

        customerViewPager = (ViewPager) rootView.findViewById(R.id.customerViewPager);
        customerViewPager.setAdapter(customerAdapter);
        customerViewPager.setPageMargin(15);
        customerViewPager.addOnPageChangeListener(onPageChangeListener);
        if (customerAdapter == null) {
            // Card taps from both feeds go to the same listener, which uses the type string to
            // tell them apart.
            customerAdapter = new HomeFeedAdapter(mContext, cardSelectListener, "customer");
        }

        venueViewPager = (ViewPager) rootView.findViewById(R.id.venueViewPager);
        venueViewPager.setPageMargin(15);
        venueViewPager.addOnPageChangeListener(onPageChangeListener);
        if (venueAdapter == null) {
            venueAdapter = new HomeFeedAdapter(mContext, cardSelectListener, "venue");
        }

        verticalScrollView = (ScrollView) rootView.findViewById(R.id.home_feed_scroll_view);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scroll to the tapped section button
                verticalScrollView.smoothScrollTo(0, v.getTop());
            }

        };
        customerPostButton.setOnClickListener(onClickListener);
        venuePostButton.setOnClickListener(onClickListener);

        // Get screen height
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        int buttonHeight = customerPostButton.getHeight();

        ViewTreeObserver vto = rootView.getViewTreeObserver();
        // Runs on every layout pass and is never removed; the pager heights are set again only when
        // they change, so they follow the root and button sizes without a new layout every pass.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Get screen height
                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int buttonHeight = Math.max(customerPostButton.getHeight(), venuePostButton.getHeight());
                // Each pager gets the root height minus two button heights, using the taller
                // button: a root of 1800 px with buttons of 120 and 110 gives 1800 - 240 = 1560.
                int cardHeight = rootView.getHeight() - buttonHeight * 2;

                // Only the customer pager is checked, since both pagers always receive the same
                // params together.
                if (customerViewPager.getLayoutParams().height == cardHeight) {
                    return;
                }
                // One params object, built as LinearLayout params for the pagers' parent, is
                // shared by both pagers.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, cardHeight
                );
                customerViewPager.setLayoutParams(layoutParams);
                venueViewPager.setLayoutParams(layoutParams);

            }
        });

        // Posts are fetched on view creation only when both a stored username and a stored
        // password exist; otherwise the pagers stay on the tutorial card.
        SharedPreferences preferences = mContext.getSharedPreferences("LoginPreferences", Context.MODE_PRIVATE);
        String username = preferences.getString("username", null);
        String password = preferences.getString("password", null);
        if (username != null && password != null) {
            fetchAllPosts();
        }

        swipeToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeHomeFeed);
        // A pull refreshes both feeds and records an analytics event.
        swipeToRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        fetchAllPosts();
                        Amplitude.getInstance().logEvent("Refreshed home feed");
                    }
                }
        );

        // Listens on the app-local bus only, and only for the change_account action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("change_account"));
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestroyView() {
        // Unregister the account change receiver; the next onCreateView registers it again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    /**
     * Opens the fullscreen viewer with the whole list of the tapped feed, the item's index in that
     * list and the feed type; the type also picks which analytics event is logged, and any other
     * value logs none.
     */
    private HomeFeedAdapter.OnClickViewPagerItemListener cardSelectListener = new HomeFeedAdapter.OnClickViewPagerItemListener() {
        @Override
        public void onClick(int index, ArrayList<UPMedia> data, String feed_type) {
            if (feed_type.equals("customer")) {
                Amplitude.getInstance().logEvent("Tapped a Customer Post on home page");
            }
            else if (feed_type.equals("venue")) {
                Amplitude.getInstance().logEvent("Tapped a Company Post on home page");
            }
            Intent intent = new Intent(getActivity(), FullscreenImageActivity.class);
            intent.putParcelableArrayListExtra("mediaObjects", data);
            intent.putExtra("selectedIndex", index);
            intent.putExtra("feedType", feed_type);
            startActivity(intent);
        }
    };

    /**
     * Needs the view to exist, since the scroll view is only set in onCreateView.
     */
    public void scrollToTop() {
        verticalScrollView.smoothScrollTo(0, 0);
    }

    /**
     * The account request runs first, and the feed requests start only from its answer.
     */
    public void fetchAllPosts() {
        // Stops the refresh spinner after a fixed 500 ms whether or not the requests have
        // finished; the Handler posts to the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeToRefresh.setRefreshing(false);
            }
        }, 500);

        UPUtility.getInstance(mContext).getCurrentAccount(new UPUtility.UPAccountInfoCallback() {
            @Override
            public void OnResponse(UPAccount accountInfo) {
                // The venue text changes only when a name exists; otherwise the previous text
                // stays.
                if (accountInfo.venue_name != null) {
                    Amplitude.getInstance().setGroup("venue", accountInfo.venue_name);
                    venueInfoView.setText("Try our " + accountInfo.venue_name + " stickers");
                }
                // Each section is fetched and shown only when the account has that kind of row,
                // and is hidden otherwise.
                if (accountInfo.hasCustomerRow()) {
                    fetchCustomerPosts();
                    customerViewPager.setVisibility(View.VISIBLE);
                    customerPostButton.setVisibility(View.VISIBLE);
                }
                else {
                    customerViewPager.setVisibility(View.GONE);
                    customerPostButton.setVisibility(View.GONE);
                }
                if (accountInfo.hasVenueRow()) {
                    fetchVenuePosts();
                    venueViewPager.setVisibility(View.VISIBLE);
                    venuePostButton.setVisibility(View.VISIBLE);
                }
                else {
                    venueViewPager.setVisibility(View.GONE);
                    venuePostButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void OnError() {

            }
        });
    }

    public void fetchCustomerPosts() {
        UPUtility.getInstance(mContext).getCustomerPosts(new UPUtility.UPFeedCallback() {
            @Override
            public void onResponse(ArrayList<UPMedia> objects) {
                // Setting the adapter again after refilling makes the pager rebuild its pages from
                // the new list.
                customerAdapter.addMediaObjects(objects);
                customerViewPager.setAdapter(customerAdapter);
            }

            @Override
            public void onError(VolleyError error) {
                // Failures are only logged; the adapter keeps whatever it held.
                VolleyLog.d(LOG_TAG, "Error: " + error.getMessage());
                Log.e(LOG_TAG, "Site Info Error: " + error.getMessage());
            }
        });
    }

    public void fetchVenuePosts() {
        // Skips the request before the view exists.
        if (venueViewPager != null) {
            UPUtility.getInstance(mContext).getVenuePosts(new UPUtility.UPFeedCallback() {
                @Override
                public void onResponse(ArrayList<UPMedia> objects) {
                    // An empty venue feed hides the venue section even when the account has a
                    // venue row; the adapter is still refilled, so it then holds only the tutorial
                    // page.
                    if (objects.size() == 0) {
                        venueViewPager.setVisibility(View.GONE);
                        venuePostButton.setVisibility(View.GONE);
                    }
                    else {
                        venueViewPager.setVisibility(View.VISIBLE);
                        venuePostButton.setVisibility(View.VISIBLE);
                    }
                    venueAdapter.addMediaObjects(objects);
                    venueViewPager.setAdapter(venueAdapter);
                }

                @Override
                public void onError(VolleyError error) {
                    VolleyLog.d(LOG_TAG, "Error: " + error.getMessage());
                    Log.e(LOG_TAG, "Site Info Error: " + error.getMessage());
                }
            });
        }
    }

    // Our handler for received Intents. This will be called whenever an Intent
    // with an action named "change_account" is broadcasted.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clear Views
            customerAdapter.addMediaObjects(new ArrayList<UPMedia>());
            customerViewPager.setAdapter(customerAdapter);
            venueAdapter.addMediaObjects(new ArrayList<UPMedia>());
            venueViewPager.setAdapter(venueAdapter);

            fetchAllPosts();
        }
    };
}
