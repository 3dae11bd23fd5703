/*
 * Builds a user record from a JSON object, reading each field by its key.
 */
package com.obvizo.upshow;

import org.json.JSONObject;

public class UPUser {

    public String username;
    public String profilePictureLink;
    public String network;
    public int posts;
    public int followers;

    /**
     * optString and optInt never throw on a missing key: it yields an empty string or zero.
     */
    public UPUser(JSONObject object) {
        username = object.optString("username");
        profilePictureLink = object.optString("profile_picture_url");
        network = object.optString("network");
        posts = object.optInt("posts");
        followers = object.optInt("followers");
    }
}
