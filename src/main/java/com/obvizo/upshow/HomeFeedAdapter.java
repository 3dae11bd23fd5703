/*
 * Supplies the pages of a horizontal card pager. Page 0 is a tutorial card and each later page
 * shows one media item. addMediaObjects replaces the list; instantiateItem inflates a page and,
 * for media pages, calls bind to fill in image, author, age, network logo and badges; destroyItem
 * removes the page. mViews holds one CardView slot per page, filled while that page is attached
 * and cleared when it is removed, so getCardViewAt can reach live cards. The type string given at
 * construction picks the card background, the tutorial wording, the recent-post badge and whether
 * a follower count is requested.
 */
package com.obvizo.upshow;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class HomeFeedAdapter  extends PagerAdapter implements CardAdapter {

    /**
     * Receives a tap on a media card: index is the position in the data list (pager position minus
     * one), passed with the whole list and the adapter's type string.
     */
    public interface OnClickViewPagerItemListener {
        void onClick(int index, ArrayList<UPMedia> data, String feed_type);
    }

    /**
     * Media items in page order; item i is shown on pager page i + 1.
     */
    private ArrayList<UPMedia> mData;
    /**
     * One slot per pager page, with index 0 for the tutorial, so its size matches getCount; a slot
     * is null while its page is not attached.
     */
    private ArrayList<CardView> mViews;
    private OnClickViewPagerItemListener mListener;
    private Context mContext;
    private CircularTransformation circleTransform = new CircularTransformation();
    private String mType;

    public HomeFeedAdapter(Context mContext, OnClickViewPagerItemListener listener, String type) {
        this.mData = new ArrayList<>();
        this.mViews = new ArrayList<>();
        this.mContext = mContext;
        this.mListener = listener;
        this.mType = type;
        // Reserves slot 0 for the tutorial page before any media is added.
        this.mViews.add(null);
    }

    /**
     * Grows both lists together so mViews stays exactly one entry longer than mData.
     */
    private void addMedia(UPMedia media) {
        mViews.add(null);
        mData.add(media);
    }

    /**
     * Replaces the whole feed; pages already instantiated still show old items until the pager
     * rebuilds them. Only the elements are copied in, not the passed list itself.
     */
    public void addMediaObjects(ArrayList<UPMedia> mediaObjects) {
        mData.clear();
        // The view slots start again from the tutorial's, as in the constructor.
        mViews.clear();
        mViews.add(null);
        for (int i = 0; i < mediaObjects.size(); i++) {
            addMedia(mediaObjects.get(i));
        }
    }

    public void setOnItemClickedListener(OnClickViewPagerItemListener listener) {
        this.mListener = listener;
    }

    /**
     * Returns null for the tutorial page; a position past the data throws from the list lookup.
     */
    public UPMedia getMediaAt(int position) {
        if (position == 0) {
            return null;
        }
        // Page 0 is the tutorial card, so media pages are shifted by one
        return this.mData.get(position - 1);
    }

    @Override
    public CardView getCardViewAt(int position) {
        return this.mViews.get(position);
    }

    @Override
    public int getCount() {
        // One extra page for the tutorial card, so an empty feed still shows one page.
        return mData.size()+1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page view itself as its key, so an identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The tutorial text depends on the type and is replaced by Loading... while the feed is
        // empty; right after construction, or after an empty list is passed, getCount is 1 and
        // only this card shows, with that text.
        if (position == 0) {
            View view = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.home_item_card_tutorial, container, false);

            container.addView(view);
            CardView tutorialCv = (CardView) view.findViewById(R.id.homeCardTutorialView);
            ViewGroup tutorialCardView = (ViewGroup) view.findViewById(R.id.home_card_tutorial);
            TextView tutorialView = (TextView) view.findViewById(R.id.home_card_tutorial_text_view);
            if (this.mType.equals("customer")) {

                tutorialCardView.setBackgroundResource(R.drawable.shape_card_customer);
                tutorialView.setText("Swipe Here To See The Latest Posts From Our Customers. Tap On Image To Engage :)");
            }
            else {

                tutorialCardView.setBackgroundResource(R.drawable.shape_card_venue);
                tutorialView.setText("Swipe Here To View Our Own Posts. Tap On Image To Repost Them To Your Friends :)");
            }
            // Stores the tutorial card so getCardViewAt(0) can reach it.
            mViews.set(position, tutorialCv);

            if (mData.size() == 0) {
                tutorialView.setText("Loading...");
            }
            return view;
        }

        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.home_item_card, container, false);

        container.addView(view);
        // Media pages are shifted by one: pager position 3 shows mData.get(2).
        bind(mData.get(position-1), view);
        CardView cardView = (CardView) view.findViewById(R.id.homeCardView);

        mViews.set(position, cardView);
        // position is captured when the page is made, so the index sent is fixed then, while mData
        // is the live list and a later addMediaObjects changes what the listener receives.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(position-1, mData, mType);
            }
        });

        ViewGroup card = (ViewGroup) view.findViewById(R.id.home_card);
        // Any type other than customer gets the venue background.
        if (this.mType.equals("customer"))
            card.setBackgroundResource(R.drawable.shape_card_customer);
        else
            card.setBackgroundResource(R.drawable.shape_card_venue);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);

        // Cleared so getCardViewAt returns null for pages that are not currently attached. A page
        // of data that has since been replaced has no slot left.
        if (position < mViews.size()) {
            mViews.set(position, null);
        }
    }

    /**
     * Fills one media card from item; every lookup is by id inside the inflated page.
     */
    private void bind(UPMedia item, View view) {

        ImageView photoImageView = (ImageView) view.findViewById(R.id.homeCardImageView);
        Picasso.with(mContext).load(item.thumbnailURL).into(photoImageView);
        ImageView profilePictureView = (ImageView) view.findViewById(R.id.homeCardProfilePicture);
        // The profile picture is cut to a circle by the shared transformation and shows a
        // placeholder until it loads.
        Picasso.with(mContext).
                    load(item.profilePictureURL).
                    transform(circleTransform).
                    placeholder(R.drawable.placeholder_thumbnail_curcular).
                    into(profilePictureView);
        TextView usernameTextView = (TextView) view.findViewById(R.id.homeCardUsername);
        usernameTextView.setText("@"+item.username);
        TextView dateTextView = (TextView) view.findViewById(R.id.homeCardPostedDate);
        // Shows how long ago the item was created rather than a date.
        dateTextView.setText(DateUtils.getRelativeTimeSpanString(item.createdAt.getTime()));
        ImageView imageView = (ImageView) view.findViewById(R.id.homeCardNetworkImage);
        // Only these two network values set a logo; any other value leaves the layout's own image
        // in place.
        if (item.network.equals("instagram")) {
            imageView.setImageResource(R.drawable.logo_instagram_white);
        }
        else if (item.network.equals("twitter")) {
            imageView.setImageResource(R.drawable.logo_twitter_white);
        }
        ImageView videoIcon = (ImageView) view.findViewById(R.id.homeCardVideoIcon);
        if (item.isVideo) {
            videoIcon.setVisibility(View.VISIBLE);
        }
        else {
            videoIcon.setVisibility(View.INVISIBLE);
        }
        ImageButton hereNow = (ImageButton) view.findViewById(R.id.homeCardHereNowBadge);
        // Recent-post badge for customer cards only: 20*60*1000 = 1,200,000 ms, so a post made 19
        // minutes ago shows it and one made 21 minutes ago does not.
        if (this.mType.equals("customer") && System.currentTimeMillis() - item.createdAt.getTime() < 20*60*1000) {
            hereNow.setVisibility(View.VISIBLE);
        }
        else {
            hereNow.setVisibility(View.GONE);
        }
        final Button famousBadge = (Button) view.findViewById(R.id.homeCardFamousBadge);
        // Hidden first, so only the asynchronous follower count can show it; it stays hidden for
        // venue cards, when no callback arrives, and for counts of 1000 or less.
        famousBadge.setVisibility(View.GONE);
        if (!this.mType.equals("venue")) {
            UPUtility.getInstance(mContext).getNumberOfFollowers(item, new UPUtility.UPNumberOfFollowersCallback() {
                @Override
                public void onResponse(int numberOfFollowers) {
                    // Strictly above 1000: exactly 1000 followers shows no badge.
                    if (numberOfFollowers > 1000) {
                        setFollowersBadgeText(numberOfFollowers, famousBadge);
                        famousBadge.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Builds two lines: the shortened number at 1.8 times the text size, then the word Followers
     * at 0.8 times; for example, 2500 gives 2.5k above Followers.
     */
    private static void setFollowersBadgeText(int numberOfFollowers, Button famousBadge) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        String numberString = format(numberOfFollowers);
        SpannableString followersNumberText = new SpannableString(numberString);
        followersNumberText.setSpan(new RelativeSizeSpan(1.8f), 0, numberString.length(), 0);
        stringBuilder.append(followersNumberText);
        SpannableString followersText = new SpannableString("\n" + "Followers");
        followersText.setSpan(new RelativeSizeSpan(0.8f), 0, ("\n" + "Followers").length(), 0);
        stringBuilder.append(followersText);
        famousBadge.setText(stringBuilder, TextView.BufferType.SPANNABLE);
    }

    /**
     * Maps each threshold to its suffix, sorted so that floorEntry picks the largest threshold not
     * above a value.
     */
    private static final NavigableMap<Long, String> suffixes = new TreeMap<>();
    static {
        suffixes.put(1_000L, "k");
        suffixes.put(1_000_000L, "m");
        suffixes.put(1_000_000_000L, "G");
        suffixes.put(1_000_000_000_000L, "T");
        suffixes.put(1_000_000_000_000_000L, "P");
        suffixes.put(1_000_000_000_000_000_000L, "E");
    }

    /**
     * Shortens a count to at most one decimal. The value is divided by a tenth of its threshold,
     * and the decimal is kept only when one digit precedes it. For 1234, the floor is 1000 (k) and
     * 1234/100 = 12; 12 < 100 and 1.2 differs from 1, so the result is 1.2k. For 15000, 150 is not
     * below 100, so the result is 15k. 999999 gives 999k, 1500000 gives 1.5m, and 2000 gives 2k
     * because 2.0 equals 2.
     */
    public static String format(long value) {
        // Negating Long.MIN_VALUE overflows back to itself, so the value is moved up by one first.
        if (value == Long.MIN_VALUE) return format(Long.MIN_VALUE + 1);
        if (value < 0) return "-" + format(-value);
        // Values under 1000 have no floor entry and are printed as they are.
        if (value < 1000) return Long.toString(value); //deal with easy case

        Map.Entry<Long, String> e = suffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        long truncated = value / (divideBy / 10); //the number part of the output times 10
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reports every page as changed, so after notifyDataSetChanged the pager drops and
        // rebuilds all pages instead of keeping stale ones.
        return POSITION_NONE;
    }
}
