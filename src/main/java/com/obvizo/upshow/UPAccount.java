package com.obvizo.upshow;

import java.util.ArrayList;

public class UPAccount {

    public int id;
    public String venue_name;
    public ArrayList<String> home_rows;

    public boolean hasCustomerRow() {
        return home_rows != null && home_rows.contains("customer");
    }

    public boolean hasVenueRow() {
        return home_rows != null && home_rows.contains("venue");
    }
}
