package com.obvizo.upshow.VIP;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.obvizo.upshow.R;
import com.obvizo.upshow.UPUser;
import com.obvizo.upshow.UPUtility;

import java.util.ArrayList;

/**
 * A fragment showing a ranked list of users of the given type.
 * <p/>
 * Clicks on a user's profile button are passed to the {@link OnVIPFragmentInteractionListener}
 * set through {@link #setArguments(OnVIPFragmentInteractionListener, String)}.
 */
public class VIPFragmentList extends Fragment {
    private static String LOG_TAG = "VIPFragmentList";

    private String type;
    public OnVIPFragmentInteractionListener listener;

    // Local broadcast receiver, which listens for any data changes (account switch) to the app so it can refresh the
    // displayed content
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresh the screen
            mAdapter.clear();

            fetchFamousUsers();
        }
    };
    // Private copy of the activity context
    protected Context mContext;

    private ProgressBar progressBar;

    private ListView listView;
    private VIPAdapter mAdapter;

    public VIPFragmentList() {
    }

    /**
     * Can run before the view exists; the progress bar and the answer are then skipped, and
     * onCreateView fetches again.
     */
    public void loadData() {
        fetchFamousUsers();
    }

    /**
     * Call before onCreateView, which reads both values when building the adapter. These values
     * are not kept in a Bundle, so a fragment recreated by the system starts with both null.
     */
    public void setArguments(OnVIPFragmentInteractionListener listener, String type) {
        this.listener = listener;
        this.type = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for onCreateView and fetchFamousUsers, which both need it after attach.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vip_list, container, false);
        // The adapter keeps this listener, so later changes to the field, including the null set
        // in onDetach, do not reach it.
        mAdapter = new VIPAdapter(mContext, new ArrayList<UPUser>(), type, listener);

        progressBar = (ProgressBar) rootView.findViewById(R.id.vip_loading);

        listView = (ListView) rootView.findViewById(R.id.listview_famous);
        // Set the adapter
        listView.setAdapter(mAdapter);

        View header = inflater.inflate(R.layout.vip_list_header, listView, false);


        // With no type, nothing is fetched and the header keeps its default look.
        if (type != null) {
            fetchFamousUsers();

            if (type.equals("vips")){
                header.setBackgroundResource(R.color.headerPurple);
                TextView textView = (TextView) header.findViewById(R.id.vip_list_header_text_view);
                textView.setText("These customers share the most about your venue!");
                Button button = (Button) header.findViewById(R.id.vip_list_header_icon);
                button.setBackgroundResource(R.drawable.regulars_emoji);
            }
        }
        // The header takes the first list position, so ListView positions run one ahead of adapter
        // positions.
        listView.addHeaderView(header);

        // Register the receiver to listen for data changes
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("change_account"));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered again by the next onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    private void fetchFamousUsers() {
        // progressBar is null until onCreateView runs.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        UPUtility.getInstance(mContext).getVIPUsers(type, new UPUtility.UPVIPCallback() {
            @Override
            public void onResponse(ArrayList<UPUser> users) {
                // progressBar and mAdapter are only set in onCreateView, which fetches again.
                if (mAdapter == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);

                // Clearing first makes a refetch replace the rows instead of appending to them.
                mAdapter.clear();
                mAdapter.addAll(users);
            }

            @Override
            public void onError(VolleyError error) {
                // On error the progress bar is hidden and the list keeps its previous rows.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(mContext, "The list could not be loaded.", Toast.LENGTH_SHORT).show();
                }
                if (error != null) {
                    VolleyLog.d(LOG_TAG, "Error: " + error.getMessage());
                    Log.e(LOG_TAG, "Site Info Error: " + error.getMessage());
                }
            }
        });
    }
}
