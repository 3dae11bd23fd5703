/*
 * Builds one list row per UPUser for the VIP screen, showing the 1-based rank, a circular profile
 * picture, the username, and the post and follower counts. Each row also gets a view-profile
 * button. The type string given to the constructor is kept for the life of the adapter. A "vips"
 * type turns the rank text white and makes clicks log the event type "vip"; every other type logs
 * "influencer". A click logs an Amplitude event and then hands the row's user to the listener, if
 * one is set.
 */
package com.obvizo.upshow.VIP;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amplitude.api.Amplitude;
import com.obvizo.upshow.CircularTransformation;
import com.obvizo.upshow.R;
import com.obvizo.upshow.UPUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VIPAdapter extends ArrayAdapter<UPUser> {

    Context mContext;
    OnVIPFragmentInteractionListener mListener;
    private List<UPUser> mValues;
    CircularTransformation circleTransform = new CircularTransformation();
    String mType;

    /**
     * Resource id 0 is passed because getView inflates vip_item itself. The users list given to
     * super is the one getItem reads and that clear/addAll change.
     */
    public VIPAdapter(Context context, ArrayList<UPUser> users, String type, OnVIPFragmentInteractionListener listener){
        super(context, 0, users);

        mContext = context;
        mListener = listener;
        mType = type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Final so the click listener created below captures this row's user.
        final UPUser user = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused as is, so every field below must be set again for each position
        // or the old user's data stays visible.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.vip_item, null);
        }

        TextView rank = (TextView) convertView.findViewById(R.id.vip_rank);
        // The rank comes from the adapter position, not from the user, so position 0 shows "1" and
        // position 4 shows "5".
        rank.setText(String.valueOf(position + 1));

        ImageView profilePicture = (ImageView) convertView.findViewById(R.id.vip_profile_picture);
        // Picasso loads the picture in the background and shows the circular placeholder until it
        // arrives. The shared transformation crops each image to a circle.
        Picasso.with(mContext).load(user.profilePictureLink)
                .transform(circleTransform)
                .placeholder(R.drawable.placeholder_thumbnail_curcular)
                .into(profilePicture);

        TextView username = (TextView) convertView.findViewById(R.id.vip_username);
        username.setText(user.username);

        TextView post = (TextView) convertView.findViewById(R.id.vip_posts);
        post.setText("Posts: " + String.valueOf(user.posts));

        TextView followers = (TextView) convertView.findViewById(R.id.vip_followers);
        followers.setText("Followers: " + String.valueOf(user.followers));

        Button button = (Button) convertView.findViewById(R.id.vip_view_profile_button);

        // A new listener is set for every call, which replaces the one left on a recycled button
        // so a click opens this row's user.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact string "vips" gives "vip"; any other type, such as "influencers",
                // is logged as "influencer".
                String type = "influencer";
                if (mType.equals("vips")) {
                    type = "vip";
                }

                JSONObject eventProperties = new JSONObject();
                // If put throws, the event is skipped but the listener below is still called.
                try {
                    eventProperties.put("type", type);
                    Amplitude.getInstance().logEvent("Clicked view profile from VIP page", eventProperties);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The listener can be null, in which case the click only logs the event.
                if (null != mListener) {
                    // Let the listener open the profile of this user
                    mListener.onClickViewUserProfile(user);
                }
            }
        });

        // The rank is turned white only in this branch. The network comparison is case-sensitive:
        // "instagram" gets the Instagram drawable, and any other value gets the Twitter one.
        if (mType.equals("vips")) {
            rank.setTextColor(Color.parseColor("#ffffff"));

            if (user.network.equals("instagram")) {
                button.setBackgroundResource(R.drawable.view_profile_instagram_purple);
            } else {
                button.setBackgroundResource(R.drawable.view_profile_twitter_purple);
            }
        } else {
            if (user.network.equals("instagram")) {
                button.setBackgroundResource(R.drawable.view_profile_instagram_purple);
            } else {
                button.setBackgroundResource(R.drawable.view_profile_twitter_purple);
            }
        }
        return convertView;
    }
}
