/*
 * Shows the progress of a background operation that reports itself through ACTION_NOTIFY_PROGRESS
 * broadcasts. onCreateView inflates the layout and keeps rootView, which every later step reads,
 * so it must run before onResume. onResume resets the title, percent text and bar, then registers
 * a receiver on the context saved in onAttach, but only while the user-visible hint is set.
 * onPause unregisters that receiver and clears the field. setUserVisibleHint forces a pause and
 * resume pair when the fragment becomes visible while already resumed, so the receiver is rebuilt
 * against the current views.
 */
package com.obvotix.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class FragmentTools extends Fragment {
    boolean initDone = false;
    Context mContext;
    ProgressBar progressBar;
    /**
     * Non-null exactly while a receiver is registered, so onPause can test it and never unregister
     * twice.
     */
    BroadcastReceiver onProgress;
    View rootView;

    public static final String ACTION_NOTIFY_PROGRESS = "com.obvotix.mlsfolderrestore.action.NOTIFY_PROGRESS";
    public static final String ACTION_NOTIFY_PROGRESS_LABEL_EXTRA = "com.obvotix.mlsfolderrestore.action.NOTIFY_PROGRESS_LABEL_EXTRA";
    public static final String ACTION_NOTIFY_PROGRESS_MAXVALUE_EXTRA = "com.obvotix.mlsfolderrestore.action.NOTIFY_PROGRESS_MAXVALUE_EXTRA";
    public static final String ACTION_NOTIFY_PROGRESS_CURRENTVALUE_EXTRA = "com.obvotix.mlsfolderrestore.action.NOTIFY_PROGRESS_CURRENTVALUE_EXTRA";
    public static final String ACTION_NOTIFY_PROGRESS_INDETERMINATE_EXTRA = "com.obvotix.mlsfolderrestore.action.NOTIFY_PROGRESS_INDETERMINATE_EXTRA";

    @Override
    public void onAttach(Context context) {
        // Kept because both registerReceiver and unregisterReceiver go through this context rather
        // than the fragment.
        mContext = context;
        super.onAttach(context);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            //Only manually call onResume if fragment is already visible
            //Otherwise allow natural fragment lifecycle to call onResume
            //onPause first unregisters the receiver of an earlier run
            onPause();
            onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (onProgress!=null) {
            // Cleared right after unregistering, so the extra onPause call made from
            // setUserVisibleHint, or a later lifecycle pause, finds null and does nothing.
            mContext.unregisterReceiver(onProgress);
            onProgress=null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the hint no receiver is created, so onProgress stays null and the matching
        // onPause skips its unregister.
        if (!this.getUserVisibleHint()) {
            return;
        }

        final TextView titleView = rootView.findViewById(R.id.title);
        final ProgressBar progressBar = rootView.findViewById(R.id.progress);
        final TextView progressCountView = rootView.findViewById(R.id.percent_text);
        // Starts blank and hidden until the first broadcast with usable values arrives.
        titleView.setText("");
        progressCountView.setText("");
        progressBar.setVisibility(ProgressBar.INVISIBLE);

        // register the broadcast receiver to receive status updates
        onProgress =new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String currentLabel = intent.getStringExtra(ACTION_NOTIFY_PROGRESS_LABEL_EXTRA);
                int totalValue = intent.getIntExtra(ACTION_NOTIFY_PROGRESS_MAXVALUE_EXTRA, -1);
                int currentValue = intent.getIntExtra(ACTION_NOTIFY_PROGRESS_CURRENTVALUE_EXTRA, -1);
                boolean indeterminate = intent.getBooleanExtra(ACTION_NOTIFY_PROGRESS_INDETERMINATE_EXTRA, false);
                // Both numeric extras default to -1 when absent, so a broadcast missing either one
                // changes nothing on screen.
                if (totalValue==-1 || currentValue==-1)
                    return;

                TextView titleView = rootView.findViewById(R.id.title);
                TextView progressCountView = rootView.findViewById(R.id.percent_text);
                ProgressBar progressBar = rootView.findViewById(R.id.progress);

                if (currentLabel==null)
                    currentLabel = "";

                // A determinate update with current value 0 counts as the finished state: the
                // title shows operation_completed instead of the sent label.
                if (indeterminate || currentValue!=0)
                    titleView.setText(currentLabel);
                else
                    titleView.setText(getResources().getString(R.string.operation_completed));

                // The cast truncates: current 199 of total 200 gives 99.5, stored as 99, so the
                // bar stays visible; 200 of 200 gives exactly 100 and hides it.
                int processPercent = (int)((double)currentValue/(double)totalValue*100);
                // At 0 or 100 percent the view returns to the blank, hidden state set in onResume.
                if (processPercent==0 || processPercent==100) {
                    progressCountView.setText("");
                    progressBar.setVisibility(ProgressBar.INVISIBLE);
                } else {

                    progressCountView.setText(processPercent + " %");
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                    // The bar's max is the raw total rather than 100, so it shows the same ratio
                    // as the percent text.
                    progressBar.setMax(totalValue);
                    progressBar.setProgress(currentValue);
                }
            }
        };
        // Registered on the attached context, so it keeps receiving until onPause removes it.
        mContext.registerReceiver(onProgress,new IntentFilter(ACTION_NOTIFY_PROGRESS));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tools, container, false);

        return rootView;
    }

}
