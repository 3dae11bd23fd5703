package com.obvizo.upshow.VIP;

import com.obvizo.upshow.UPUser;

/**
 * Receives clicks on the "view profile" button of a user in the VIP list.
 */
public interface OnVIPFragmentInteractionListener {
    /**
     * Called with the user shown in the row whose button was clicked.
     */
    void onClickViewUserProfile(UPUser upUser);
}
