/*
 * Shows the ROM updates the updater engine reports in a pull-to-refresh list and lets the user
 * download, abort or install each one. onCreateView inflates the layout and fills the device info
 * text. onResume, when the page is visible, reads the last check result, fills mRoms, binds a
 * RomAdapter over that same list and registers two receivers that onPause unregisters. The
 * progress receiver finds a row by its download id and updates its status and byte count, while
 * the completion receiver reloads the whole list. Each row's button opens doAction, whose dialogs
 * check the network type or battery level before asking the engine to start, remove or apply a
 * download.
 */
package com.obvotix.updater;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvotix.updater.defines.FileStatus;
import com.obvotix.updaterengine.EngineInterface;
import com.obvotix.updaterengine.Models.ActionsToDo;
import com.obvotix.updaterengine.Models.local_rom;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 *This fragment is used to show available rom updates and interact with them (install, download or abort)
 */
public class FragmentROM extends Fragment {
    private static final String TAG = "FragmentUpdates";

    /**
     * These four are extra keys on the progress broadcast (byte counts, download id and a deleted
     * flag); onDownload reads each one with -1 or false as its absent value.
     */
    public static final String ACTION_DOWNLOAD_CURRENT = "com.obvotix.updater.action.DOWNLOAD_CURRENT";
    public static final String ACTION_DOWNLOAD_MAX = "com.obvotix.updater.action.DOWNLOAD_MAX";
    public static final String ACTION_DOWNLOAD_ID = "com.obvotix.updater.action.DOWNLOAD_ID";
    /**
     * Unlike the keys above, this is the intent action that onDownload is registered for.
     */
    public static final String ACTION_DOWNLOAD_PROGRESS = "com.obvotix.updater.action.DOWNLOAD_PROGRESS";
    public static final String ACTION_DELETED = "com.obvotix.updater.action.ACTION_DELETED";
    /**
     * Result of the last update check: a negative value is an engine error, zero means nothing to
     * install, and bit 0 set means a ROM update exists.
     */
    private int updaterResult;
    private ListView mListView;
    private TextView mTextViewStatus;
    private TextView mTextViewInfo;
    private Context mContext;
    private EngineInterface ei;
    private SwipeRefreshLayout pullToRefresh;
    private RomAdapter mRomAdapter;
    /**
     * Both receivers are created in onResume and set back to null in onPause once they are
     * unregistered, so a null field means the receiver is not registered.
     */
    private BroadcastReceiver onDownload;
    private BroadcastReceiver downloadCompleteReceiver;
    /**
     * Every RomAdapter built here wraps this same list, so mRoms.set and refreshData write into
     * one list, and getItem returns these very objects.
     */
    private final ArrayList<local_rom> mRoms = new ArrayList<>();
    /**
     * Inflated in onCreateView; onResume looks up its children, so onCreateView must run before
     * onResume.
     */
    private View rootView;

    @Override
    public void onAttach(Context context) {
        // Kept for receiver registration, engine calls, dialogs and the adapter's inflater and
        // preferences.
        mContext = context;
        super.onAttach(context);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page that becomes visible while already resumed reruns onResume, because the earlier
        // run may have returned before loading anything; onPause first unregisters the receivers
        // of an earlier run that did not.
        if(isVisibleToUser && isResumed()) {
            onPause();
            onResume();
        }
    }

    /**
     * Also stops the pull-to-refresh spinner, so every status message ends a refresh.
     */
    void showMessageToUser(String msg){
        mTextViewStatus.setText(msg);
        pullToRefresh.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looked up again on every resume because a pull-to-refresh detach/attach inflates a new
        // rootView, which leaves the old references pointing at discarded views.
        mListView = rootView.findViewById(R.id.listViewApplications);
        mTextViewStatus = rootView.findViewById(R.id.textViewStatus);
        mTextViewInfo = rootView.findViewById(R.id.textViewInfo);

        pullToRefresh = rootView.findViewById(R.id.pullToRefresh);


        // A hidden page stops here, before any receiver is registered, so its later onPause finds
        // both fields null and unregisters nothing.
        if(!getUserVisibleHint()) {
            return;
        }

        ei = new EngineInterface();

        updaterResult = App.instance().loadLastResult();

        // Cleared first so that repeated resumes do not append the same entries again.
        mRoms.clear();

        if (updaterResult < 0){
            Log.e(TAG, "Engine error code: " + updaterResult);
            showMessageToUser(getResources().getString(R.string.update_check_failed));
            mListView.setVisibility(View.GONE);
        } else if(updaterResult == 0){
            showMessageToUser(getResources().getString(R.string.rom_up_to_date));
            mListView.setVisibility(View.GONE);
        } else if((updaterResult & 1) == 1) {
            // bit 0 of the result flags a ROM update
            ActionsToDo actions = ei.getActions(mContext);
            // A null actions object or an empty rom_info leaves mRoms empty, which falls through
            // to the up-to-date message below.
            if(actions != null && actions.rom_info != null && actions.rom_info.size() > 0){
                for(local_rom rom: actions.rom_info){
                    mRoms.add(rom);
                }
            }

            if(mRoms.size() > 0) {
                mListView.setVisibility(View.VISIBLE);

                pullToRefresh.setRefreshing(false);
                showMessageToUser(getResources().getString(R.string.rom_update_available));
            } else {
                showMessageToUser(getResources().getString(R.string.rom_up_to_date));
                mListView.setVisibility(View.GONE);
            }
        } else {
            // Positive results without bit 0 end here; for example 2 has (2 & 1) == 0 and shows up
            // to date, while 3 takes the ROM branch above.
            showMessageToUser(getResources().getString(R.string.rom_up_to_date));
            mListView.setVisibility(View.GONE);
        }

        // The adapter is set even when the list is hidden, so the progress receiver and doAction
        // always have an adapter over mRoms.
        mRomAdapter = new RomAdapter(mContext, R.layout.available_rom, mRoms);
        mListView.setAdapter(mRomAdapter);
        mListView.invalidateViews();

        // Rebuilds the list from the engine's current actions once a ROM download finishes,
        // instead of patching a single row.
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "Rom Download completed");

                // Recreates the engine interface if it has not been created yet, since getActions
                // is called through it.
                if(ei == null)
                {
                    ei = new EngineInterface();
                }

                mRoms.clear();
                ActionsToDo actions = ei.getActions(mContext);
                if(actions != null && actions.rom_info != null && actions.rom_info.size() > 0){
                    for(local_rom rom: actions.rom_info){
                        mRoms.add(rom);
                    }
                }

                // mRoms is refilled before this check, but getResources needs an attached
                // fragment, so messages and the adapter are refreshed only while it is added.
                if(isAdded()) {
                    if (mRoms.size() > 0) {
                        mListView.setVisibility(View.VISIBLE);

                        showMessageToUser(getResources().getString(R.string.rom_update_available));
                    } else {
                        showMessageToUser(getResources().getString(R.string.rom_up_to_date));
                        mListView.setVisibility(View.GONE);
                    }

                    mRomAdapter = new RomAdapter(mContext, R.layout.available_rom, mRoms);
                    mListView.setAdapter(mRomAdapter);
                    mListView.invalidateViews();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obvotix.updater.ROM_DOWNLOAD_COMPLETE");

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver; the same
        // flag is used for the progress receiver below.
        ContextCompat.registerReceiver(mContext, downloadCompleteReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        onDownload = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long max = intent.getLongExtra(ACTION_DOWNLOAD_MAX, -1);
                long current = intent.getLongExtra(ACTION_DOWNLOAD_CURRENT, -1);
                long id = intent.getLongExtra(ACTION_DOWNLOAD_ID, -1);
                boolean deleted = intent.getBooleanExtra(ACTION_DELETED, false);

                // Broadcasts without a download id are ignored.
                if(id != -1){
                    for(int index=0; index<mRoms.size(); index++) {
                        // Rows are matched by engine download id, not by list position, and the
                        // loop stops at the first row that matches.
                        if (mRoms.get(index).downloadId == id) {
                            // Returns the same object as mRoms.get(index), because the adapter
                            // wraps mRoms.
                            local_rom item = mRomAdapter.getItem(index);
                            if (item != null) {
                                if(deleted){
                                    // The row is reset only if the engine confirms the removal;
                                    // otherwise it keeps its current status.
                                    if(ei.removeDownload(mContext, item.downloadId)) {
                                        item.status = FileStatus.STATUS_NEW;
                                        item.downloadId = -1;
                                        mRoms.set(index, item);
                                        mRomAdapter.refreshData(index, item);
                                        // Clearing the timestamp lets the next update check run
                                        // again after a download is deleted.
                                        App.instance().clearTimestamp();
                                    }
                                } else if (max != -1 && current != -1) {

                                    // Completion is judged against the row's size and not against
                                    // the max extra; for example current 104857600 with a size of
                                    // 104857600 marks the row successful, so getView shows Install
                                    // now.
                                    if(current == item.size) {
                                        item.status = DownloadManager.STATUS_SUCCESSFUL;
                                    }
                                    item.downloadedBytes = current;
                                    mRoms.set(index, item);
                                    mRomAdapter.refreshData(index, item);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        };
        ContextCompat.registerReceiver(mContext, onDownload, new IntentFilter(ACTION_DOWNLOAD_PROGRESS), ContextCompat.RECEIVER_NOT_EXPORTED);

        // A pull starts a new engine check and then detaches and reattaches this fragment, which
        // runs onCreateView and onResume again and reloads the list from the new result.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showMessageToUser(getResources().getString(R.string.update_check_please_wait));

                App.instance().clearTimestamp();
                App.instance().checkForUpdates(false);

                // getFragmentManager is null once the fragment is no longer attached, so the
                // reload is skipped then.
                if(getFragmentManager() != null) {
                    getFragmentManager().beginTransaction().detach(FragmentROM.this).attach(FragmentROM.this).commit();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each receiver is unregistered only if it is registered and then nulled, because
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; this lets setUserVisibleHint call onPause safely on its own.
        if(downloadCompleteReceiver != null) {
            mContext.unregisterReceiver(downloadCompleteReceiver);
            downloadCompleteReceiver = null;
        }

        if(onDownload != null){
            mContext.unregisterReceiver(onDownload);
            onDownload = null;
        }
    }

    /**
     * Binds each local_rom to one row of the available_rom layout; the row's single button changes
     * its label and action with the download status.
     */
    private class RomAdapter extends ArrayAdapter<local_rom> {
        private Context context;
        private int layoutResourceId;
        private ArrayList<local_rom> mList;
        private final LayoutInflater mInflater;

        public RomAdapter(Context context, int layoutResourceId, ArrayList<local_rom> list) {
            // The list is not passed to the superclass, so ArrayAdapter's own storage stays empty;
            // getCount and getItem are overridden to read mList instead.
            super(context, layoutResourceId);
            mList = list;
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public local_rom getItem(int position) {
            // A position at or past the end yields null, which getView and doAction treat as a row
            // with nothing to show or do.
            if(position < getCount())
                return mList.get(position);
            return null;
        }

        /**
         * Because mList is mRoms, the set usually stores an object that is already there; the
         * useful effect is notifyDataSetChanged redrawing the rows.
         */
        public void refreshData(int position, local_rom item){
            mList.set(position, item);
            notifyDataSetChanged();
        }

        /*
         *  converts data size to B, KB, MB, GB, TB as text  10240 => 10 KB
         */
        private String getFileSize(long size) {
            // Zero or negative sizes show a bare "0" with no unit.
            if (size <= 0)
                return "0";

            final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
            // Gives the power of 1024 below the size; 10240 gives log10 4.01 / 3.01 = 1.33, which
            // truncates to 1, so 10240/1024 = 10 prints as "10 KB", while 1536 prints as "1.5 KB"
            // and anything under 1024 stays in B.
            int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
            return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The holder caches the row's six view lookups on a new row; recycled rows take them
            // back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(layoutResourceId, parent, false);

                holder = new ViewHolder();
                holder.textTitle = convertView.findViewById(R.id.textTitle);
                holder.textComment = convertView.findViewById(R.id.textComment);
                holder.textStability = convertView.findViewById(R.id.textViewStability);
                holder.textSize = convertView.findViewById(R.id.textViewSize);
                holder.updateSingleItem = convertView.findViewById(R.id.updateSingleItem);
                holder.textViewWarning = convertView.findViewById(R.id.textViewWarning);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            local_rom _rom = getItem(position);
            if(_rom != null) {
                holder.textTitle.setText(_rom.title);
                String description = _rom.comment;
                holder.textComment.setText(description);
                // Stability 0 or below hides the label, 1 shows beta and anything above 1 shows
                // experimental.
                if(_rom.stability > 0){
                    holder.textStability.setVisibility(View.VISIBLE);
                    if(_rom.stability > 1) {
                        //experimental
                        holder.textStability.setText(getResources().getString(R.string.update_level_experimental));
                    } else {
                        //beta
                        holder.textStability.setText(getResources().getString(R.string.update_level_beta));
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the label's space, so rows line up whether
                    // or not they show stability.
                    holder.textStability.setVisibility(View.INVISIBLE);
                }

                // Reset on every bind because a recycled row may still show the warning from
                // another ROM.
                holder.textViewWarning.setVisibility(View.INVISIBLE);

                // Reset because the in-progress branch can set GONE for silent ROMs and the row
                // may be reused.
                holder.updateSingleItem.setVisibility(View.VISIBLE);
                // Failed and new downloads both offer a fresh download together with the full
                // size.
                if((_rom.status == DownloadManager.STATUS_FAILED) || (_rom.status == FileStatus.STATUS_NEW)){
                    holder.updateSingleItem.setText(getString(R.string.download));
                    holder.textSize.setText(getFileSize(_rom.size));
                } else if((_rom.status == DownloadManager.STATUS_SUCCESSFUL) || _rom.status == FileStatus.STATUS_READY || _rom.status == FileStatus.STATUS_INSTALLED) {
                    // A non-empty auto_update_at preference is formatted into the auto_install_at
                    // text and shown as a warning next to Install now.
                    SharedPreferences sharedPref = this.context.getSharedPreferences(this.context.getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);
                    String tm = sharedPref.getString("auto_update_at", "");

                    if(!tm.isEmpty()) {
                        tm = String.format(getResources().getString(R.string.auto_install_at), tm);
                        holder.textViewWarning.setText(tm);
                        holder.textViewWarning.setVisibility(View.VISIBLE);
                    }
                    holder.textSize.setText("");
                    holder.updateSingleItem.setText(getString(R.string.install_now));
                } else if(_rom.status == FileStatus.STATUS_STARTING) {
                    holder.updateSingleItem.setText(getString(R.string.starting));
                    holder.textSize.setText(getFileSize(_rom.size));
                } else {

                    // Silent ROMs hide the abort button, though the rest of the row still updates.
                    if (_rom.silent) {
                        holder.updateSingleItem.setVisibility(View.GONE);
                    }

                    holder.updateSingleItem.setText(getString(R.string.abort));
                    // For example 52428800 of 104857600 bytes shows the downloading text followed
                    // by "50.0%", a finished count shows nothing, and zero bytes shows the full
                    // size.
                    if(_rom.downloadedBytes > 0){
                        if(_rom.downloadedBytes == _rom.size) {
                            holder.textSize.setText("");
                        } else {
                            // Locale.US fixes the decimal point in the percentage whatever the
                            // device locale is.
                            holder.textSize.setText(String.format(Locale.US, "%s %.1f%%", getResources().getString(R.string.downloading), (double) _rom.downloadedBytes / _rom.size * 100));
                        }
                    } else {
                        holder.textSize.setText(getFileSize(_rom.size));
                    }

                }

                // The position is stored on the button so that the shared click handler knows
                // which row to act on.
                holder.updateSingleItem.setTag(position);
                holder.updateSingleItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doAction((Integer) v.getTag());
                    }
                });
            }

            return convertView;
        }

        /**
         * Holds the row's views so they are looked up once per inflated row and not on every bind.
         */
        class ViewHolder {
            private TextView textTitle;
            private TextView textComment;
            private TextView textStability;
            private TextView textSize;
            private TextView updateSingleItem;
            private TextView textViewWarning;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_rom, container, false);
        mTextViewInfo = rootView.findViewById(R.id.textViewInfo);
        // The build date is printed in UTC as day, short month and year, for example 5 Mar 2024.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String versionName = "MLS " + Build.MODEL
                + " Android v." + Build.VERSION.RELEASE + "\n"
                + "ROM: " + Build.DISPLAY + "\n"
                + getResources().getString(R.string.date) + ": " + sdf.format(Build.TIME);
        mTextViewInfo.setText(versionName);

        return rootView;
    }

    /**
     * The row's status chooses the dialog: download for new or failed rows, install for finished
     * ones, abort for running ones, and nothing for a download that is starting.
     */
    private void doAction(final int position){
        local_rom rom = mRomAdapter.getItem(position);
        if(rom != null) {
            AlertDialog.Builder builder;
            // Any stability above 0 puts the stability text before the comment, as the row labels it.
            String msg = rom.stability > 0 ? getString(rom.stability > 1 ? R.string.update_level_experimental : R.string.update_level_beta) + "\n\n" + rom.comment
                    : rom.comment;
            // Stays empty and showDialog stays false for STATUS_STARTING, so no dialog is built
            // for that case.
            String buttonName = "";
            boolean showDialog = false;

            // getDrawable(int) without a theme is the older Resources call; the icon only
            // decorates the dialog.
            Drawable systemIcon = getResources().getDrawable(R.drawable.android);

            if((rom.status == DownloadManager.STATUS_FAILED) || (rom.status == FileStatus.STATUS_NEW)){
                buttonName = getString(R.string.update);
                showDialog = true;
            } else if(rom.status == DownloadManager.STATUS_SUCCESSFUL || rom.status == FileStatus.STATUS_READY || rom.status == FileStatus.STATUS_INSTALLED) {
                buttonName = getString(R.string.install);
                showDialog = true;
            } else if(rom.status == FileStatus.STATUS_STARTING) {
                showDialog = false;
            } else {
                // Running downloads replace the ROM description with the abort question.
                msg = getResources().getString(R.string.abort_msg);
                buttonName = getString(R.string.abort);
                showDialog = true;
            }

            if(showDialog) {
                builder = new AlertDialog.Builder(mContext);
                builder.setTitle(rom.title);
                builder.setMessage(msg);
                builder.setCancelable(true);
                builder.setIcon(systemIcon);

                builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // The positive button handles the action chosen above.
                builder.setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        boolean proceed = true;
                        // The row is read again at click time because a receiver may have changed
                        // its status while the dialog was open; this local shadows the outer rom.
                        local_rom rom = mRomAdapter.getItem(position);

                        if (rom != null) {
                            if((rom.status == DownloadManager.STATUS_FAILED) || (rom.status == FileStatus.STATUS_NEW)){
                                // -1 stays the network type when there is no active network, so a
                                // device with no connection skips the mobile prompt and starts the
                                // download directly.
                                int network_type = -1;
                                ConnectivityManager cm =
                                        (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                                if (cm != null) {
                                    NetworkInfo netinfo = cm.getActiveNetworkInfo();
                                    boolean isConnected = false;

                                    if (netinfo != null) {
                                        network_type = netinfo.getType();
                                    }

                                    isConnected = netinfo != null && netinfo.isConnectedOrConnecting();

                                    // Only a connected network that is not Wi-Fi asks for
                                    // confirmation; Wi-Fi, no network or no ConnectivityManager
                                    // goes straight to the direct start below.
                                    if (isConnected && network_type != ConnectivityManager.TYPE_WIFI) {
                                        AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.MyAlertDialogStyle));
                                        ad.setTitle(getResources().getString(R.string.app_name));
                                        ad.setMessage(getResources().getString(R.string.mobile_networks_update_question));

                                        ad.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The row is marked starting before the engine call,
                                                // so the list shows the starting label and further
                                                // taps open no dialog while the download is set up.
                                                rom.status = FileStatus.STATUS_STARTING;//disable further user interaction
                                                mRoms.set(position, rom);
                                                mRomAdapter.refreshData(position, rom);

                                                //now really start the download
                                                local_rom item = ei.startDownload(mContext, rom, true);
                                                // A non-null result from the engine replaces the
                                                // row, carrying whatever status and download id the
                                                // engine set.
                                                if (item != null) {
                                                    mRoms.set(position, item);
                                                    mRomAdapter.refreshData(position, item);
                                                }
                                                dialog.dismiss();
                                            }
                                        });

                                        ad.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        ad.show();
                                        // Stops the direct start below; the download now begins
                                        // only from the mobile-data confirmation.
                                        proceed = false;
                                    }
                                }

                                // Reached for Wi-Fi, for no active network, or when no
                                // ConnectivityManager is available; startDownload is called
                                // without the third argument used in the mobile case.
                                if(proceed) {
                                    rom.status = FileStatus.STATUS_STARTING;//disable further user interaction
                                    mRoms.set(position, rom);
                                    mRomAdapter.refreshData(position, rom);

                                    local_rom item = ei.startDownload(mContext, rom);
                                    if (item != null) {
                                        mRoms.set(position, item);
                                        mRomAdapter.refreshData(position, item);
                                    }
                                }
                            } else if (rom.status == DownloadManager.STATUS_SUCCESSFUL || rom.status == FileStatus.STATUS_READY || rom.status == FileStatus.STATUS_INSTALLED){
                                //check battery capacity
                                if ((int)getBatteryCapacity() < 20) {
                                    // Reached when the level cast to int is below 20; 19.9
                                    // truncates to 19 and lands here, while exactly 20.0 goes on
                                    // to install.
                                    ContextThemeWrapper context = new ContextThemeWrapper(mContext, R.style.MyAlertDialogStyle);

                                    AlertDialog.Builder inner_dlg = new AlertDialog.Builder(context);
                                    inner_dlg.setTitle(getResources().getString(R.string.app_name));
                                    inner_dlg.setMessage(getResources().getString(R.string.lowBattery));
                                    inner_dlg.setPositiveButton(getResources().getString(android.R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    inner_dlg.show();
                                    proceed = false;
                                }

                                // The install goes to the engine by download id, after a
                                // notification is cancelled through App.
                                if(proceed) {
                                    App.instance().cancelNotification(10000);
                                    ei.applyRomUpdate(mContext, rom.downloadId);
                                }
                            } else if (rom.status == FileStatus.STATUS_STARTING){
                                // Starting rows need no action; the dialog that led here was
                                // opened before the status changed.
                                Log.d(TAG, "Nothing to do here, wait to start download");
                            } else {
                                Log.d(TAG, "Removing action with id = " + rom.downloadId);

                                // Like the deleted-broadcast path, the row returns to new with no
                                // download id only when the engine reports the removal succeeded.
                                if(ei.removeDownload(mContext, rom.downloadId)){
                                    rom.status = FileStatus.STATUS_NEW;
                                    rom.downloadId = -1;
                                    mRoms.set(position, rom);
                                    mRomAdapter.refreshData(position, rom);
                                }
                            }
                        }
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Reads the charge as a percentage from the sticky battery broadcast through the application
     * context, so it works without this fragment's context.
     */
    public float getBatteryCapacity() {
        Context applicationContext = AppContextProvider.getContext();

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // A null receiver registers nothing and just returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        Intent batteryIntent = applicationContext.registerReceiver(null, intentFilter);

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Scales level to a percentage of scale; for example level 9 with scale 50 gives 18.0,
        // which doAction treats as too low to install.
        return ((float)(level * 100)/(float)scale);
    }
}
