/*
 * Pager adapter that shows media items as full-screen cards, with a colour scheme chosen by the
 * type string. addMediaObjects appends the items, and each one gets a null view slot. The pager
 * then calls instantiateItem to inflate and bind a card and record its CardView at the same index,
 * and destroyItem clears that slot. playVideoAt and stopVideoAt use those slots to control the
 * video of a page that is currently alive. The static format helper shortens large counts with a
 * unit suffix.
 */
package com.obvizo.upshow;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class FullScreenImageAdapter extends PagerAdapter implements CardAdapter {

    /**
     * Maps each power of a thousand to its suffix, so floorEntry finds the largest unit that is
     * not above a value.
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

    private Context mContext;
    private String mType;
    /**
     * Shared by all cards, so toggling the caption on one page changes what later bindings and
     * image callbacks apply.
     */
    private Boolean isCaptionHidden = false;
    private ArrayList<UPMedia> mData = new ArrayList<UPMedia>();
    /**
     * Runs parallel to mData, with one slot per item; a slot holds the live CardView only while
     * that page exists.
     */
    private ArrayList<CardView> mViews = new ArrayList<CardView>();

    public FullScreenImageAdapter(Context context, String type) {
        super();
        this.mContext = context;
        this.mType = type;
    }

    private void addMedia(UPMedia medium) {
        // Keeps mViews the same length as mData so instantiateItem can call set by position
        // without going out of range.
        mViews.add(null);
        mData.add(medium);
    }

    public void addMediaObjects(ArrayList<UPMedia> media) {
        for (int i = 0; i < media.size(); i++) {
            addMedia(media.get(i));
        }
    }

    public UPMedia getMediaAt(int i) {
        return mData.get(i);
    }

    @Override
    public CardView getCardViewAt(int position) {
        return mViews.get(position);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    public void playVideoAt(int position) {
        if (getMediaAt(position).isVideo) {
            CardView cardView = getCardViewAt(position);
            // The slot is null when the pager has not created the page yet or has already
            // destroyed it.
            if (cardView != null) {
                VideoView videoView = (VideoView) cardView.findViewById(R.id.fullScreenVideoView);
                if (!videoView.isPlaying()) {
                    videoView.requestFocus();
                    videoView.start();
                    videoView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void stopVideoAt(int position) {
        if (getMediaAt(position).isVideo) {
            CardView cardView = getCardViewAt(position);
            // The page may already have been destroyed
            if (cardView == null) {
                return;
            }
            VideoView videoView = (VideoView) cardView.findViewById(R.id.fullScreenVideoView);
            if (videoView.isPlaying()) {
                videoView.pause();
                videoView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The layout is inflated unattached and then added, so the returned root is the page
        // itself, which matches the identity check in isViewFromObject.
        View root = LayoutInflater.from(container.getContext()).inflate(R.layout.fullscreen_item_card, container, false);
        container.addView(root);
        bind(mData.get(position), root);
        CardView cardView = (CardView) root.findViewById(R.id.cardView);
        mViews.set(position, cardView);

        ViewGroup cardHolder = ((ViewGroup) root.findViewById(R.id.fullscreenCardHolder));

        // Any other type leaves the default background.
        if (mType.equals("customer")) {
            cardHolder.setBackgroundResource(R.color.customerPostsPrimary);
        } else if (mType.equals("nearby")) {
            cardHolder.setBackgroundResource(R.color.nearbyPostsPrimary);
        } else if (mType.equals("venue")) {
            cardHolder.setBackgroundResource(R.color.venuePostsPrimary);
        }

        return root;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Clearing the slot stops play and stop calls from touching a detached view.
        mViews.set(position, null);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    private void bind(final UPMedia item, View view) {
        final ImageView imageView = (ImageView) view.findViewById(R.id.fullscreen_imageview);
        final TextView captionView = ((TextView) view.findViewById(R.id.captionTextView));
        // Stays empty until the image callback sets the caption.
        captionView.setText("");
        final Button hideCaptionButton = (Button) view.findViewById(R.id.hideCaptionButton);
        // Selected means the caption is expanded to five lines.
        hideCaptionButton.setSelected(!isCaptionHidden);

        hideCaptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips for every card, but only this card's line limit changes at once;
                // other cards pick it up when they are bound again.
                isCaptionHidden = !isCaptionHidden;
                v.setSelected(!isCaptionHidden);
                captionView.setMaxLines(isCaptionHidden ? 1 : 5);
            }
        });

        final FrameLayout captionContainer = (FrameLayout) view.findViewById(R.id.captionTextContainer);
        if (mType.equals("customer")) {
            captionContainer.setBackgroundResource(R.color.customerPostsPrimary);
            hideCaptionButton.setBackgroundResource(R.drawable.hide_caption_customer);
        } else if (mType.equals("nearby")) {
            captionContainer.setBackgroundResource(R.color.nearbyPostsPrimary);
            hideCaptionButton.setBackgroundResource(R.drawable.hide_caption_nearby);
        } else if (mType.equals("venue")) {
            captionContainer.setBackgroundResource(R.color.venuePostsPrimary);
            hideCaptionButton.setBackgroundResource(R.drawable.hide_caption_venue);
        }

        // The caption layout waits for the image load because the margin depends on the drawable's
        // intrinsic size.
        Picasso.with(mContext).load(item.thumbnailURL).into(imageView, new Callback() {
            @Override
            public void onSuccess() {

                int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                // Half of the vertical space left around the image scaled to screen width
                int captionBottomMargin = (int) ((Resources.getSystem().getDisplayMetrics().heightPixels - (1.0 * imageView.getDrawable().getIntrinsicHeight() / imageView.getDrawable().getIntrinsicWidth() * screenWidth)) / 2);

                Log.v("Caption1", captionBottomMargin + "");

                // A tall image can make the margin small or negative, and then the floor of 300
                // pixels is used instead.
                int captionMnBottomMargin = Math.max(captionBottomMargin, 300) ;

                Log.v("Caption2", captionMnBottomMargin + "");

                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) captionView.getLayoutParams();
                p.setMargins(10, 30, 10, captionMnBottomMargin);
                captionView.setLayoutParams(p);
                captionView.setMaxLines(isCaptionHidden ? 1 : 5);

                // The literal text "null" counts as no caption, as well as a real null.
                if (item.caption != null && !item.caption.equals("null")) {
                    hideCaptionButton.setVisibility(View.VISIBLE);
                    captionContainer.setVisibility(View.VISIBLE);
                    captionView.setText(item.caption);
                } else {
                    hideCaptionButton.setVisibility(View.INVISIBLE);
                    captionContainer.setVisibility(View.INVISIBLE);
                }
                // An alpha of 180 out of 255 makes the caption background partly see-through.
                captionContainer.getBackground().setAlpha(180);
            }
            @Override
            public void onError() {

            }
        });

        final VideoView videoView = (VideoView) view.findViewById(R.id.fullScreenVideoView);
        if (item.isVideo) {
            // This only sets the source; playback begins when playVideoAt is called for this
            // position.
            videoView.setVideoURI(Uri.parse(item.mediaURL));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(true);
                }
            });
        }
    }

    private static void setFollowersBadgeText(int numberOfFollowers, Button famousBadge) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        String followers = format(numberOfFollowers);
        SpannableString spFol = new SpannableString(followers);
        SpannableString spLabel = new SpannableString("\nFollowers");
        // The count is drawn 1.8 times larger, and the label after it goes on a second line at 0.8
        // times the size.
        spFol.setSpan(new RelativeSizeSpan(1.8f), 0, followers.length(), 0);
        stringBuilder.append(spFol);
        spLabel.setSpan(new RelativeSizeSpan(0.8f), 0, "\nFollowers".length(), 0);
        stringBuilder.append(spLabel);
        famousBadge.setText(stringBuilder, TextView.BufferType.SPANNABLE);
    }

    public static String format(long value) {
        // Long.MIN_VALUE cannot be negated without overflow, so it is formatted as the next value
        // up.
        if (value == Long.MIN_VALUE) {
            return format(Long.MIN_VALUE + 1);
        }
        if (value < 0) {
            return "-" + format(-value);
        }
        if (value < 1000) {
            return Long.toString(value);
        }

        // Values of 1000 and above always have a floor entry, since the smallest key is 1000.
        Map.Entry<Long, String> e = suffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // Dividing by a tenth of the unit keeps one decimal digit. For example, 1_234_567 uses "m"
        // and gives 1234567 / 100000 = 12, which becomes "1.2m". Likewise 123_456 uses "k" and
        // gives 1234, which becomes "123k".
        long truncated = value / (divideBy / 10);
        // A decimal is shown only when the value is below 10 units and its tenths digit is not
        // zero, so 1_000_000 gives 10 and prints "1m".
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }
}
