// Stand-in for the Braintree Android SDK 2.x API (billing; the real one does not load on a JVM):
// the headless fragment that ties tokenizing to an activity and keeps the client token.
package com.braintreepayments.api;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

public class BraintreeFragment extends Fragment {
    private static final String TAG = "com.braintreepayments.api.BraintreeFragment";

    Activity activity;
    String authorization;

    /** Reuses the fragment already added to the activity, or adds one. */
    public static BraintreeFragment newInstance(Activity activity, String authorization) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        BraintreeFragment fragment = (BraintreeFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new BraintreeFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        fragment.activity = activity;
        fragment.authorization = authorization;
        return fragment;
    }
}
