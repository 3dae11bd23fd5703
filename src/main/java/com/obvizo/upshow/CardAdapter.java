/*
 * Exposes a count of cards and the card view at each position.
 */
package com.obvizo.upshow;

import android.support.v7.widget.CardView;

public interface CardAdapter {

    int MAX_ELEVATION_FACTOR = 8;

    int getCount();
    CardView getCardViewAt(int position);

}
