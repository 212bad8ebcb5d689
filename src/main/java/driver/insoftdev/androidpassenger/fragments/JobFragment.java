/*
 * Shows one booking's details in a fragment. onCreateView inflates the job layout, hands it to a
 * JobViewHandler and draws attachedJob, so attachedJob has to be set before the view is created; a
 * null job shows the no-data view.
 */
package driver.insoftdev.androidpassenger.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;

public class JobFragment extends Fragment {

    public Booking_Obj attachedJob;

    private JobViewHandler jobViewHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View jobView = inflater.inflate(R.layout.job_layout, container, false);
        jobView.setBackgroundColor(Color.parseColor(ColorManager.backgroundColor));
        jobViewHandler = new JobViewHandler(jobView);
        jobViewHandler.updateViewForBooking(attachedJob);
        jobViewHandler.jobFragment = this;

        return jobView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered on resume and removed on pause, so booking updates redraw this
        // screen only while it is resumed. The null check skips this when onCreateView has not
        // built a handler.
        if (jobViewHandler != null) {
            jobViewHandler.registerNotificationReceiver(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (jobViewHandler != null) {
            jobViewHandler.registerNotificationReceiver(false);
        }
    }
}
