package com.obvizo.upshow;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the coin total and the point counters of the badges in SharedPreferences
 * "CoinPreferences", so they last across screens and restarts. Coins added are also sent to the
 * server.
 */
public class UPCoinManager {

    private static UPCoinManager mInstance;
    private Context mContext;
    private SharedPreferences preferences;

    public int coins;
    public int viewsPoints;
    public int commentPoints;
    public int repostPoints;
    public int videoPostPoints;
    public int cameraPostPoints;

    private UPCoinManager(Context context) {
        mContext = context.getApplicationContext();
        preferences = mContext.getSharedPreferences("CoinPreferences", Context.MODE_PRIVATE);
        coins = preferences.getInt("coins", 0);
        viewsPoints = preferences.getInt("viewsPoints", 0);
        commentPoints = preferences.getInt("commentPoints", 0);
        repostPoints = preferences.getInt("repostPoints", 0);
        videoPostPoints = preferences.getInt("videoPostPoints", 0);
        cameraPostPoints = preferences.getInt("cameraPostPoints", 0);
    }

    public static UPCoinManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UPCoinManager(context);
        }
        return mInstance;
    }

    public void addCoins(int number) {
        coins += number;
        preferences.edit().putInt("coins", coins).commit();
        UPUtility.getInstance(mContext).saveCoins(number, null);
    }

    public void addViewsPoints(int number) {
        viewsPoints += number;
        preferences.edit().putInt("viewsPoints", viewsPoints).commit();
    }

    public void addCommentPoints(int number) {
        commentPoints += number;
        preferences.edit().putInt("commentPoints", commentPoints).commit();
    }

    public void addRepostPoints(int number) {
        repostPoints += number;
        preferences.edit().putInt("repostPoints", repostPoints).commit();
    }

    public void addVideoPoints(int number) {
        videoPostPoints += number;
        preferences.edit().putInt("videoPostPoints", videoPostPoints).commit();
    }

    public void addCameraPoints(int number) {
        cameraPostPoints += number;
        preferences.edit().putInt("cameraPostPoints", cameraPostPoints).commit();
    }
}
