/*
 * Shows the posts passed in the intent as a swipeable full-screen pager, with the poster's name,
 * picture, post age, badges and engage and repost buttons for the page on screen. Each page change
 * runs updateUserInfoForIndex, which sets currentMedia; the engage and repost handlers then read
 * currentMedia, so they act on the post last shown. Page views, engages, reposts and resumes award
 * coins through UPCoinManager, and addCoins pairs each award with a timer that floats coin icons
 * up the screen. Reposting needs storage permission, then saves the post's thumbnail as a PNG and
 * hands it to Instagram, Twitter or any app that accepts an image.
 */
package com.obvizo.upshow;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.baoyz.actionsheet.ActionSheet;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenImageActivity extends AppCompatActivity {

	private static String LOG_TAG = "FullscreenImageActivity";

	private FullScreenImageAdapter mAdapter;
	private ViewPager mViewPager;
    private Button engageButton;
	private TextView usernameView, postedDateView;
	private ImageView profilePicture;
	LinearLayout coinAnimationView;
    /**
     * Post whose details are on screen; only updateUserInfoForIndex sets it, and the engage
     * button, the repost share and the follower callback's staleness check all read it.
     */
    private UPMedia currentMedia;
	Button famousBadge;
	ImageButton hereNowBadge;

	private final Context mContext = this; //context
    private String mType; //the feed we are coming from: customer, nearby or venue

	/**
	 * Filled from the intent's parcelable list in onCreate and handed to the adapter, which
	 * supplies each page.
	 */
	public ArrayList<UPMedia> mediaObjects;

    CircularTransformation circleTransform = new CircularTransformation();

	/**
	 * Cleared by the first scroll callback, so the start-up setup in onPageScrolled runs just
	 * once.
	 */
	Boolean firstLaunch = true;

	/**
	 * Coins still to float up for the latest award; each timer tick lowers it and animateCoin
	 * stops the timer once it reaches zero. This one field serves every call to addCoins.
	 */
	int coinsToAnimate = 0;

	/**
	 * Picasso holds a target only weakly, so the repost's target is kept here until its picture
	 * arrives.
	 */
	Target repostTarget;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen_image);

        mType = getIntent().getStringExtra("feedType");

		mediaObjects = getIntent().getParcelableArrayListExtra("mediaObjects");

		mViewPager = (ViewPager) findViewById(R.id.viewPager);

		coinAnimationView = (LinearLayout) findViewById(R.id.fullScreenCoinAnimationView);

		mAdapter = new FullScreenImageAdapter(FullscreenImageActivity.this, this.mType);
		mAdapter.addMediaObjects(mediaObjects);
		mViewPager.setAdapter(mAdapter);

		// Keeps three pages on each side of the current one alive, so nearby pages are not rebuilt
		// on every swipe.
		mViewPager.setOffscreenPageLimit(3);

		// Immersive sticky mode: the status and navigation bars stay hidden and reappear only
		// briefly when the user swipes in from an edge.
		mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		getSupportActionBar().hide();

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Only the first scroll callback gets here, so the page shown at start gets its
				// user info, its video and one coin even if onPageSelected never fires for it.
				if (firstLaunch) {
					updateUserInfoForIndex(position);
					mAdapter.playVideoAt(position);
                    addCoins(1);
                    firstLaunch = false;
				}
			}

			@Override
			public void onPageSelected(int position) {
				// Each feed type has its own analytics event name; an unknown type logs nothing,
				// but the steps after the chain still run.
				if (mType.equals("customer")) {
					Amplitude.getInstance().logEvent("Viewed customer posts from photo detail");
				} else if (mType.equals("nearby")) {
					Amplitude.getInstance().logEvent("Viewed nearby posts from photo detail");
				} else if (mType.equals("venue")) {
					Amplitude.getInstance().logEvent("Viewed company posts from photo detail");
				}
				updateUserInfoForIndex(position);
				mAdapter.playVideoAt(position);
				addCoins(1);

                // Counts this page as one more view toward the views badge.
                UPCoinManager.getInstance(mContext).addViewsPoints(1);

                // The bonus dialog and the extra 500 coins come only on the selection that leaves
                // viewsPoints at exactly 100.
                if(UPCoinManager.getInstance(mContext).viewsPoints == 100){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setIcon(R.drawable.comment_badge)
                            .setTitle("Congratulations!")
                            .setMessage("You unlocked your 100 views badge and gained an extra 500 coins!")
                            .setNegativeButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                    addCoins(500);
                }
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_DRAGGING){ // Pause the video when the user starts dragging
					int current = mViewPager.getCurrentItem(); // Get the position
					mAdapter.stopVideoAt(current);
				}
			}
		});

		engageButton = (Button) findViewById(R.id.fullscreen_engage_button);
		engageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                JSONObject properties = new JSONObject();
                try {
                    properties.put("postType", mType);
                    Amplitude.getInstance().logEvent("Engage button pressed", properties);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Each press counts toward the comments badge, whose bonus fires when
                // commentPoints reads exactly 5.
                UPCoinManager.getInstance(mContext).addCommentPoints(1);

                if(UPCoinManager.getInstance(mContext).commentPoints == 5){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setIcon(R.drawable.comment_badge)
                            .setTitle("Congratulations!")
                            .setMessage("You unlocked your comments badge and gained an extra 500 coins!")
                            .setNegativeButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).show();
                    addCoins(500);
                }

                    // Ten coins for every engage press, on top of any badge bonus.
                    addCoins(10);

				// Opens the post's web link in whatever app handles the view intent, for the post
				// last set by updateUserInfoForIndex.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentMedia.webLink));

				startActivity(browserIntent);

			}
		});

		Button repostButton = (Button) findViewById(R.id.fullscreen_repost_button);
		repostButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] permissions = {
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE
				};
				if (!hasPermissions(mContext, permissions)) {
					// Request code 2 is the value onRequestPermissionsResult checks before showing
					// the repost sheet.
					ActivityCompat.requestPermissions(FullscreenImageActivity.this, permissions,2);
				} else {
					showRepostOptions();
				}
			}
		});

		usernameView = (TextView) findViewById(R.id.fullscreen_username);
		postedDateView = (TextView) findViewById(R.id.fullscreen_posted_date);
		profilePicture = (ImageView) findViewById(R.id.fullscreen_image_profile_picture);
		hereNowBadge = (ImageButton) findViewById(R.id.fullscreen_here_now_badge);
		famousBadge = (Button) findViewById(R.id.fullscreen_famous_badge);

		// Get the selected index from our intent, and set the adapter to use that position.
		int index = getIntent().getIntExtra("selectedIndex", 0);
		// Falls back to the first page when the intent carries no selectedIndex.
		mViewPager.setCurrentItem(index);

		ViewGroup repostButtonLayout = (ViewGroup) findViewById(R.id.fullscreen_repost_button_layout);
		// Repost is offered only for venue posts; for every other feed type the whole layout is
		// removed from the screen.
		if( !mType.equals("venue") ) {
			repostButtonLayout.setVisibility(View.GONE);
		}

		Button backButton = (Button) findViewById(R.id.fullscreen_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

	}


	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Four coins on every resume, including the first one after onCreate, and the current
		// page's video starts again.
		addCoins(4);
		//play the video on the resume
		mAdapter.playVideoAt(mViewPager.getCurrentItem());
	}

	@Override
	public void onActivityReenter(int resultCode, Intent data) {
		super.onActivityReenter(resultCode, data);
		// Reapplies the immersive flags from onCreate when an activity started from here returns.
		mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The permissions are checked again rather than reading grantResults, so the sheet opens
		// only when both storage permissions are now granted.
		if (requestCode == 2 && grantResults.length > 0 && hasPermissions(mContext, permissions)) {
			showRepostOptions();
		}
	}

	private void updateUserInfoForIndex(int position) {
		// Set first because every step below, and the engage and repost handlers later, read this
		// post.
		currentMedia = mAdapter.getMediaAt(position);

		usernameView.setText(currentMedia.username);

		Picasso.with(mContext)
				.load(currentMedia.profilePictureURL)
				.placeholder(R.drawable.placeholder_thumbnail_curcular)
				.transform(circleTransform)
				.into(profilePicture);

		// The button colour follows the feed (purple customer, blue nearby, pink venue); the icon
		// is Instagram for "instagram" and Twitter for any other network value.
		if(mType.equals("customer")){
            if(currentMedia.network.equals("instagram")) {
                engageButton.setBackgroundResource(R.drawable.comment_instagram_button_purple);
            }
            else{
                engageButton.setBackgroundResource(R.drawable.comment_twitter_button_purple);
            }
            Amplitude.getInstance().logEvent("Viewed customer posts from photo detail");
        }
        else if(mType.equals("nearby")){
            if(currentMedia.network.equals("instagram")) {
                engageButton.setBackgroundResource(R.drawable.comment_instagram_button_blue);
            }
            else{
                engageButton.setBackgroundResource(R.drawable.comment_twitter_button_blue);
            }
            Amplitude.getInstance().logEvent("Viewed nearby posts from photo detail");
        }
        else if(mType.equals("venue")) {
            if(currentMedia.network.equals("instagram")) {
                engageButton.setBackgroundResource(R.drawable.comment_instagram_button_pink);
            }
            else{
                engageButton.setBackgroundResource(R.drawable.comment_twitter_button_pink);
            }
            Amplitude.getInstance().logEvent("Viewed company posts from photo detail");
        }

		// Gives text relative to now, such as "5 minutes ago", from the post's creation time in
		// milliseconds.
		CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(currentMedia.createdAt.getTime());
        postedDateView.setText(relativeTime);

		// 20 * 60 * 1000 = 1,200,000 ms; only customer posts newer than that show the badge.
		if (mType.equals("customer") && System.currentTimeMillis() - currentMedia.createdAt.getTime() < 20 * 60 * 1000) { // Less than 20 minutes will show on here now
			hereNowBadge.setVisibility(View.VISIBLE);
		} else {
			hereNowBadge.setVisibility(View.GONE);
		}
        // Hidden first so the previous post's badge is not left showing while the new count loads.
        famousBadge.setVisibility(View.GONE);
		if( ! mType.equals("venue") ) { // Follower counts are not shown for venue posts
			// A final copy lets the asynchronous callback compare, by identity, the post it asked
			// about with the post on screen when the answer comes.
			final UPMedia media = currentMedia;
			UPUtility.getInstance(mContext).getNumberOfFollowers(currentMedia, new UPUtility.UPNumberOfFollowersCallback() {
				@Override
				public void onResponse(int numberOfFollowers) {
					// A count that arrives after a swipe belongs to an earlier post and is not shown.
					if (numberOfFollowers > 1000 && media == currentMedia) {
						setFollowersBadgeText(numberOfFollowers, famousBadge);
						famousBadge.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Builds a two-line label: the count from format at 1.8 times the text size, then "Followers"
	 * at 0.8 times. For 1500 followers the first line reads "1.5k".
	 */
	private static void setFollowersBadgeText(int numberOfFollowers, Button famousBadge) {
		SpannableStringBuilder big = new SpannableStringBuilder();
		String formattedNumberOfFollowers = format(numberOfFollowers);
		SpannableString colored = new SpannableString(formattedNumberOfFollowers);
		colored.setSpan(new RelativeSizeSpan(1.8f), 0, formattedNumberOfFollowers.length(), 0); // set size
		big.append(colored);
		SpannableString normal = new SpannableString("\nFollowers");
		normal.setSpan(new RelativeSizeSpan(0.8f), 0, "\nFollowers".length(), 0); // set size
		big.append(normal);
		famousBadge.setText(big, TextView.BufferType.SPANNABLE);
	}


	/**
	 * Adds the coins at once, then starts a timer that fires coinNumber times within about one
	 * second, each tick posting one coin animation to the UI thread. For 4 coins the period is
	 * 1000 / 4 = 250 ms; for 500 coins it is 2 ms.
	 */
	private void addCoins(int coinNumber) {

        UPCoinManager.getInstance(this).addCoins(coinNumber);
        this.coinsToAnimate = coinNumber;

        final Timer t = new Timer();

        // A zero or negative award starts no timer, which also keeps the period's division away
        // from zero.
        if (coinsToAnimate > 0) {
            t.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    coinsToAnimate--;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            animateCoin(t);
                        }
                    });
                }
            }, 0, (1000 / coinsToAnimate));
        }
    }

    private void animateCoin(Timer t) {
        // Each coin is a fresh Button with the coin drawable, added to the overlay and removed
        // when its flight ends.
        final Button myButton = new Button(this);

        Resources r = getResources();
        // Converts 30 dp to pixels, rounded: at density 2.0 this is 30 * 2.0 + 0.5 = 60.5, cast to
        // 60 px.
        int px = (int)(30 * r.getDisplayMetrics().density + 0.5f);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, px);
        params.gravity = Gravity.BOTTOM;
        myButton.setLayoutParams(params);
        myButton.setBackgroundResource(R.drawable.coin_badge);

        coinAnimationView.addView(myButton);

        // Moves the coin up by the overlay's full height over 250 ms, from its bottom-aligned
        // start.
        Animation animation = new TranslateAnimation(0, 0, 0, -coinAnimationView.getHeight());
        animation.setDuration(250);
        // Keeps the coin at the top once the animation ends, until the listener removes it.
        animation.setFillAfter(true);
        myButton.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                coinAnimationView.removeView(myButton);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The timer thread lowers the count before posting this runnable, so the runnable for the
        // last coin sees zero and stops the timer.
        if (coinsToAnimate <= 0) {
            t.cancel();
        }
    }


    /**
     * Called only once storage permission is held. Logs the press, awards 10 coins, then shows a
     * sheet whose Instagram, Twitter and More options arrive as index 0, 1 and 2.
     */
    private void showRepostOptions() {
    Amplitude.getInstance().logEvent("Repost button pressed");
		addCoins(10);
		ActionSheet
				.createBuilder(mContext, getSupportFragmentManager())
				.setCancelButtonTitle("Cancel")
				.setOtherButtonTitles("Instagram", "Twitter", "More...")
				.setCancelableOnTouchOutside(true)
				.setListener(new ActionSheet.ActionSheetListener() {
					@Override
					public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

					}

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet, final int index) {
                        // Every pick counts toward the repost badge, whose bonus fires when
                        // repostPoints reads exactly 3; cancelling the sheet counts nothing.
                        UPCoinManager.getInstance(mContext).addRepostPoints(1);

                        if(UPCoinManager.getInstance(mContext).repostPoints == 3){
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setIcon(R.drawable.repost_badge)
                                    .setTitle("Congratulations!")
                                    .setMessage("You unlocked your repost badge and gained an extra 500 coins!")
                                    .setNegativeButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).show();
                            addCoins(500);
                        }

						// The image loaded is the post shown when the option was picked, and the
						// share runs only after Picasso delivers the bitmap.
						Picasso
								.with(mContext)
								.load(currentMedia.thumbnailURL)
								.into(repostTarget = new Target() {
									@Override
									public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

										// Saves to the shared public Pictures folder, which is why
										// storage permission is requested before the sheet opens.
										File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
										// The file is named after where Picasso got the bitmap,
										// such as MEMORY.png or NETWORK.png, so a later repost
										// from the same source writes over the same file.
										File file = new File(directory, from.name() + ".png");

										try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
											// PNG is lossless, so Android ignores the quality
											// value of 80 for this format.
											bitmap.compress(Bitmap.CompressFormat.PNG, 80, fileOutputStream);
										} catch (IOException e) {
											e.printStackTrace();
											Snackbar.make(mViewPager, "The picture could not be saved to share it.", Snackbar.LENGTH_LONG).show();
											// Stops here so no share intent points at a file that
											// failed to write.
											return;
										}
										if (index == 0) {
										Amplitude.getInstance().logEvent("Instagram repost button pressed");
											try {
												Intent shareIntent = new Intent(Intent.ACTION_SEND);
												shareIntent.setType("image/*");
												// The content URI comes from the FileProvider whose
												// authority is the app's package name plus
												// ".provider", so the receiving app can read the
												// file without direct storage access.
												shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(FullscreenImageActivity.this, getApplicationContext().getPackageName() + ".provider", file));
												shareIntent.putExtra(Intent.EXTRA_TEXT, "hi there");
												shareIntent.setPackage("com.instagram.android");
												// Before starting, checks that some activity can
												// take the intent; if not, a snackbar tells the user
												// to install the app.
												if (shareIntent.resolveActivity(getPackageManager()) != null) {
													startActivity(shareIntent);
												} else {
													Snackbar.make(mViewPager, "You will need to install instagram to share this.", Snackbar.LENGTH_LONG).show();
												}
											} catch (Exception e) {
											}
										} else if (index == 1) {
											Amplitude.getInstance().logEvent("Twitter repost button pressed");
                                            try {
												Intent twitterIntent = new Intent(Intent.ACTION_SEND);
												twitterIntent.setType("image/*");
												twitterIntent.setPackage("com.twitter.android");
												twitterIntent.putExtra(Intent.EXTRA_TEXT, "#upShow");
												twitterIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(FullscreenImageActivity.this, getApplicationContext().getPackageName() + ".provider", file));
												if (twitterIntent.resolveActivity(getPackageManager()) != null) {
													startActivity(twitterIntent);
												} else {
													Snackbar.make(mViewPager, "You will need to install twitter to share this.", Snackbar.LENGTH_LONG).show();
												}
											} catch (Exception e) {
											}
										} else if (index == 2) {
											Amplitude.getInstance().logEvent("More repost button pressed");
											// With no package set, any app that takes an image
											// share may handle it.
											Intent intent = new Intent(Intent.ACTION_SEND);
											intent.setType("image/*");
											intent.putExtra(Intent.EXTRA_TEXT, "#upShow");
											intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(FullscreenImageActivity.this, getApplicationContext().getPackageName() + ".provider", file));
											if (intent.resolveActivity(getPackageManager()) != null) {
												startActivity(intent);
											} else {
												Snackbar.make(mViewPager, "There are no apps available to share.", Snackbar.LENGTH_LONG).show();
											}
										}
									}

									@Override
									public void onBitmapFailed(Drawable errorDrawable) {
									}

									@Override
									public void onPrepareLoad(Drawable placeHolderDrawable) {
									}
								});
					}
				}).show();
	}


	/**
	 * Maps each power of a thousand to its suffix; being sorted, it lets format find the largest
	 * unit not above a value.
	 */
	private final static NavigableMap<Long, String> suffixes = new TreeMap<> ();

	static {
		suffixes.put(1000L, "k");
		suffixes.put(1000000L, "m");
		suffixes.put(1000000000L, "G");
		suffixes.put(1000000000000L, "T");
		suffixes.put(1000000000000000L, "P");
		suffixes.put(1000000000000000000L, "E");
	}

	/**
	 * Shortens a number to at most one decimal plus a suffix, with sign handling done first by
	 * recursion. Values under 1000 come back unchanged, so 999 gives "999".
	 */
	public static String format(long value) {
		//Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
		if (value == Long.MIN_VALUE) return format(Long.MIN_VALUE + 1);
		if (value < 0) return "-" + format(-value);
		if (value < 1000) return Long.toString(value); //deal with easy case

		// floorEntry picks the largest key not above value: for 1500 or 999,999 that is 1000 and
		// "k"; for 2,500,000 it is 1,000,000 and "m".
		Map.Entry<Long, String> e = suffixes.floorEntry(value);
		Long divideBy = e.getKey();
		String suffix = e.getValue();

		// Divides by a tenth of the unit: 1500 / 100 = 15, and 12,000 / 100 = 120.
		long truncated = value / (divideBy / 10); //the number part of the output times 10
		// A decimal is kept only below ten units and when non-zero: 15 gives "1.5k", 20 gives
		// "2k", and 120 gives "12k" because it is 100 or more.
		boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
		return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
	}


    /**
     * Reports true only if every listed permission is granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        // Below Android M, or when the context or the array is null, no check is made and the
        // method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission: permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

}
