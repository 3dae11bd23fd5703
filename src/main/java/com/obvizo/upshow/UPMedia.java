package com.obvizo.upshow;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UPMedia implements Parcelable {

    public String userId;
    public String network;
    public String thumbnailURL;
    public String mediaURL;
    public String profilePictureURL;
    public String username;
    public Date createdAt;
    public boolean isVideo;
    public String caption;
    public String webLink;

    public UPMedia(JSONObject object) {
        userId = object.optString("user_id");
        network = object.optString("network");
        thumbnailURL = object.optString("thumbnail_url");
        mediaURL = object.optString("media_url");
        profilePictureURL = object.optString("profile_picture_url");
        username = object.optString("username");
        isVideo = object.optBoolean("is_video");
        caption = object.optString("caption");
        webLink = object.optString("web_link");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        try {
            createdAt = format.parse(object.optString("created_at"));
        } catch (ParseException e) {
            createdAt = new Date();
        }
    }

    protected UPMedia(Parcel in) {
        userId = in.readString();
        network = in.readString();
        thumbnailURL = in.readString();
        mediaURL = in.readString();
        profilePictureURL = in.readString();
        username = in.readString();
        createdAt = new Date(in.readLong());
        isVideo = in.readInt() == 1;
        caption = in.readString();
        webLink = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(network);
        dest.writeString(thumbnailURL);
        dest.writeString(mediaURL);
        dest.writeString(profilePictureURL);
        dest.writeString(username);
        dest.writeLong(createdAt.getTime());
        dest.writeInt(isVideo ? 1 : 0);
        dest.writeString(caption);
        dest.writeString(webLink);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UPMedia> CREATOR = new Creator<UPMedia>() {
        @Override
        public UPMedia createFromParcel(Parcel in) {
            return new UPMedia(in);
        }

        @Override
        public UPMedia[] newArray(int size) {
            return new UPMedia[size];
        }
    };
}
