/*
 * Holds a user's coin count, realtime settings text and list of accounts.
 */
package com.obvizo.upshow;

import java.util.ArrayList;

public class UPUserInfo {

    public int coins;
    public String realtime_settings;
    public ArrayList<UPAccount> accounts;
}
