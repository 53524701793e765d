/*
 * Shows the update files the engine reports as available, lets the user install, open or abort
 * each one, and keeps the rows current from broadcasts. Each visible resume reads the last result
 * code, refills the shared mFiles list, binds it to the inner FilesAdapter and registers two
 * receivers, which onPause unregisters. The receivers and the confirm dialog of doAction update
 * entries by index through refreshData. Files form families: a head has a nonzero family and
 * priority 0, its members share that family with a nonzero priority, and install, open and abort
 * on a head also act on its members. Pull-to-refresh requests a new check and detaches and
 * reattaches the fragment so the list is rebuilt.
 */
package com.obvotix.updater;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obvotix.updater.defines.FileStatus;
import com.obvotix.updater.defines.FileType;
import com.obvotix.updaterengine.EngineInterface;
import com.obvotix.updaterengine.Models.ActionsToDo;
import com.obvotix.updaterengine.Models.local_file;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FragmentAvailable extends Fragment {
    private static final String TAG = "FragmentAvailable";
    /**
     * Entries currently listed; the adapter holds this same list object, so refreshData writes
     * into it, and receivers, dialog callbacks and getView all address rows by their index here.
     */
    private final ArrayList<local_file> mFiles = new ArrayList<>();
    /**
     * Action of the progress broadcast that onDownload listens for; the next four constants are
     * used as extra keys of that intent, not as actions.
     */
    public static final String ACTION_DOWNLOAD_PROGRESS="com.obvotix.updater.action.DOWNLOAD_PROGRESS";
    public static final String ACTION_DOWNLOAD_ID="com.obvotix.updater.action.DOWNLOAD_ID";
    public static final String ACTION_DOWNLOAD_MAX="com.obvotix.updater.action.DOWNLOAD_MAX";
    public static final String ACTION_DOWNLOAD_CURRENT="com.obvotix.updater.action.DOWNLOAD_CURRENT";
    public static final String ACTION_DELETED="com.obvotix.updater.action.ACTION_DELETED";
    private View rootView;
    private Context mContext;
    private ListView mListView;
    private TextView mTextViewStatus;
    /**
     * Result code of the last update check; onResume picks the message or the file list from its
     * sign and bits.
     */
    private int updaterResult;
    private long timestamp;
    private SwipeRefreshLayout pullToRefresh;
    private FilesAdapter mFilesAdapter;
    private EngineInterface ei;

    /**
     * Non-null only between registration in onResume and onPause, which nulls them so a repeated
     * onPause from setUserVisibleHint does not unregister twice.
     */
    private BroadcastReceiver onDownload, packageReceiver;

    @Override
    public void onAttach(Context context) {
        // onAttach runs before onCreateView and onResume, so the context is set when receiver
        // registration, dialogs, toasts and Glide use it.
        mContext = context;
        super.onAttach(context);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // onResume skips its work while the fragment is not visible. This call runs that work when
        // the fragment becomes visible while already resumed; onPause first unregisters the
        // receivers of an earlier run.
        if (isVisibleToUser && isResumed()) {
            onPause();
            onResume();
        }
    }

    /**
     * Replaces the list with a status message and stops the pull-to-refresh spinner; used for
     * errors, the empty case and the wait message during refresh.
     */
    void showMessageToUser(String message) {
        mTextViewStatus.setText(message);
        mTextViewStatus.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        pullToRefresh.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When not visible the method returns before touching views or registering receivers, so
        // onPause then finds both receivers null.
        if (!getUserVisibleHint())
            return;

        ei = new EngineInterface();

        // Views are looked up again on every resume because a detach and attach from
        // pull-to-refresh inflates a new rootView.
        mListView = rootView.findViewById(R.id.listViewApplications);
        mTextViewStatus = rootView.findViewById(R.id.textViewStatus);
        pullToRefresh = rootView.findViewById(R.id.pullToRefresh);

        updaterResult = App.instance().loadLastResult();

        // Cleared before refilling so repeated resumes do not duplicate rows; only the file branch
        // below adds entries, every other branch leaves the list empty.
        mFiles.clear();
        // Negative codes mean failure, zero means nothing available, and only codes with the bit
        // of value 2 set are read for files, so 2, 3 or 6 reach the list while 1, 4 or 5 fall to
        // the last branch.
        if( updaterResult < 0 ){
            // Engine returned an error
            Log.e(TAG,"Engine error code: "+ updaterResult);
            showMessageToUser(getResources().getString(R.string.update_check_failed));
        }else if( updaterResult == 0 ){
            // Engine returned 0
            showMessageToUser(getResources().getString(R.string.update_check_no_available));
        }else if( (updaterResult & 2) == 2 ){
            // Engine returned files to show
            ActionsToDo atd = ei.getActions(mContext);
            if( atd != null ) {
                if (atd.file_info != null && atd.file_info.size() > 0) {
                    // Silent files are only logged and never listed; a visible file is listed only
                    // if its installedApkVersion equals -1, and any other value drops it without a
                    // message.
                    for (local_file file : atd.file_info) {
                        if (!file.silent) {
                            if (file.installedApkVersion == -1) {
                                mFiles.add(file);
                            }
                        } else {
                            Log.e(TAG,"File action is silent, applying...");
                        }
                    }
                }
                // A non-null result whose files were all filtered out still ends in the no-updates
                // message.
                if (mFiles.size() > 0) {
                    mTextViewStatus.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    pullToRefresh.setRefreshing(false);
                } else {
                    showMessageToUser(getResources().getString(R.string.update_check_no_available));
                }
            }else{
                showMessageToUser(getResources().getString(R.string.update_check_no_available));
            }
        }else{
            // Engine returned undefined code
            showMessageToUser(getResources().getString(R.string.update_check_no_available));
        }

        // The adapter is rebuilt on every resume, including the error paths where mFiles is empty,
        // and wraps the same list object.
        mFilesAdapter = new FilesAdapter(mContext, mFiles);
        mListView.setAdapter(mFilesAdapter);
        mListView.invalidateViews();

        setListeners();

        // Matches installs and replacements to listed files by package name: for intent data
        // package:com.example.app the scheme-specific part is com.example.app, compared ignoring
        // case; only the first matching row is marked installed, and the stored timestamp is
        // cleared.
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "Package changed");
                if( intent.getData() != null ) {
                    String packageName = intent.getData().getSchemeSpecificPart();
                    if (mFiles.size() > 0) {
                        for (int c = 0; c < mFiles.size(); c++) {
                            if (mFiles.get(c).package_name.equalsIgnoreCase(packageName)) {
                                mFiles.get(c).status = FileStatus.STATUS_INSTALLED;
                                mFilesAdapter.refreshData(c, mFiles.get(c));
                                /* Reschedule next updater call */
                                App.instance().clearTimestamp();
                                break;
                            }
                        }
                    }
                }else{
                    Log.e(TAG,"Intent getData() = null");
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
        intentFilter.addDataScheme("package");
        // Registered on the context rather than the fragment, so it must be unregistered in
        // onPause; the package data scheme is needed because these system broadcasts carry a
        // package: URI.
        mContext.registerReceiver(packageReceiver, intentFilter);

        // Progress and delete events carry the download id plus either the deleted flag or the
        // current and max byte counts; every missing extra reads as -1 or false.
        onDownload = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long downloadMax = intent.getLongExtra(ACTION_DOWNLOAD_MAX, -1);
                long downloadCurrent = intent.getLongExtra(ACTION_DOWNLOAD_CURRENT, -1);
                long downloadId = intent.getLongExtra(ACTION_DOWNLOAD_ID, -1);
                boolean deleted = intent.getBooleanExtra(ACTION_DELETED,false);

                // An id of -1 is ignored, so rows reset to downloadId -1 after an abort are never
                // matched; the loop stops at the first row with the id.
                if(downloadId != -1) {
                    /* Find file by download id */
                    for( int c=0; c<mFiles.size(); c++ ){
                        boolean deleteAnswer;
                        if( mFiles.get(c).downloadId == downloadId ){
                            local_file file = mFiles.get(c);
                            if( file != null ) {
                                // A delete event takes precedence over progress values; the row
                                // returns to STATUS_NEW only when removeDownload returns true,
                                // otherwise it is left as it was.
                                if( deleted ){
                                    /* Request Download delete */
                                    deleteAnswer = ei.removeDownload( mContext, file.downloadId );
                                    if( deleteAnswer ){
                                        file.status = FileStatus.STATUS_NEW;
                                        file.downloadId = -1;
                                        mFiles.set(c, file);
                                        mFilesAdapter.refreshData(c, file);
                                        /* Reschedule next updater call */
                                        App.instance().clearTimestamp();
                                    }
                                }else if (downloadMax != -1 && downloadCurrent != -1) {
                                    // Reached only when both counts are present and no delete flag
                                    // is set; downloadMax is only checked for presence. With size
                                    // 10,000,000 a current of 10,000,000 makes the row SUCCESSFUL,
                                    // while 4,000,000 only updates downloadedBytes, which getView
                                    // shows as 40% while the row is downloading.
                                    if (downloadCurrent == file.size) {
                                        file.status = FileStatus.STATUS_SUCCESSFUL;
                                    }
                                    file.downloadedBytes = downloadCurrent;
                                    mFiles.set(c, file);
                                    mFilesAdapter.refreshData(c, file);
                                }
                            }
                            break;
                        }
                    }
                }
            }
        };
        // Not exported, so broadcasts sent by other apps are not delivered to this receiver.
        ContextCompat.registerReceiver(mContext, onDownload,
                new IntentFilter(FragmentAvailable.ACTION_DOWNLOAD_PROGRESS),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Clears the timestamp before asking for a new check; the detach and attach then destroy
        // and recreate the view, running onPause and onResume again so the list is rebuilt from
        // whatever result is stored by then. The reload is skipped when getFragmentManager returns
        // null, as it does once the fragment is no longer attached.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showMessageToUser(getResources().getString(R.string.update_check_please_wait));
                App.instance().clearTimestamp();
                App.instance().checkForUpdates(false);
                /* Resume fragment */
                if( getFragmentManager() != null ) {
                    getFragmentManager().beginTransaction()
                            .detach(FragmentAvailable.this)
                            .attach(FragmentAvailable.this)
                            .commit();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each receiver is unregistered only if onResume registered it, then nulled so a second
        // call does nothing.
        if( packageReceiver != null ) {
            mContext.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
        if( onDownload != null ) {
            mContext.unregisterReceiver(onDownload);
            onDownload = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Opens a confirmation dialog for the row at position; it is only reached from the action
     * button of single packages and family heads, since family members get no click listener.
     */
    private void doAction( int position ){
        local_file infoFile = mFilesAdapter.getItem( position );
        if( infoFile != null ){
            String msg = infoFile.comment;
            String actionActual = "";
            Drawable mIconDraw;
            boolean done = true;
            // Beta and experimental files get the level label prepended to the comment: stability
            // 1 gives the beta label, 2 or more the experimental label.
            if( infoFile.stability > 0 ){
                // Stability levels: 0-stable 1-beta 2-experimental
                if( infoFile.stability > 1 ){
                    msg = getString(R.string.update_level_experimental)+"\n\n"+infoFile.comment;
                }else{
                    msg = getString(R.string.update_level_beta)+"\n\n"+infoFile.comment;
                }
            }
            mIconDraw = Utilities.getIconFromCache( mContext, infoFile.package_name );
            if( mIconDraw == null ){
                mIconDraw = getResources().getDrawable(R.drawable.new_package);
            }
            // The status picks the positive button: NEW or FAILED installs, SUCCESSFUL or
            // INSTALLED opens, STARTING shows no dialog, and any other status offers abort with
            // the abort message replacing the comment.
            if( infoFile.status == FileStatus.STATUS_NEW || infoFile.status == FileStatus.STATUS_FAILED ){
                actionActual = getString(R.string.install);
            }else if( infoFile.status == FileStatus.STATUS_SUCCESSFUL || infoFile.status == FileStatus.STATUS_INSTALLED ){
                actionActual = getString(R.string.open);
            }else if( infoFile.status == FileStatus.STATUS_STARTING ){
                done = false;
                // Starting download
            }else{
                actionActual = getResources().getString( R.string.abort );
                msg = getResources().getString(R.string.abort_msg);
            }
            if( done ) {
                // Ask user confirmation...
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                alertDialogBuilder.setTitle(infoFile.title);
                alertDialogBuilder.setMessage(msg);
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setIcon(mIconDraw);
                alertDialogBuilder.setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                // The row is read again when the button is pressed and its current status picks
                // the branch, because a broadcast may have changed it while the dialog was open.
                alertDialogBuilder.setPositiveButton(actionActual, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        local_file wFile = mFiles.get(position);
                        if (wFile != null) {
                            if (wFile.status == FileStatus.STATUS_NEW || wFile.status == FileStatus.STATUS_FAILED) {
                                /* Install action: start download */
                                wFile.status = FileStatus.STATUS_STARTING;
                                // The row is shown as STARTING before startDownload is called and
                                // replaced by the returned entry when one comes back; on null the
                                // row keeps STARTING.
                                mFiles.set(position, wFile);
                                mFilesAdapter.refreshData(position, wFile);
                                local_file returnedLocalFile = ei.startDownload( mContext, wFile, true );
                                if( returnedLocalFile != null ) {
                                    wFile = returnedLocalFile;
                                    /* Replace with the returned local_file */
                                    mFiles.set(position, wFile);
                                    mFilesAdapter.refreshData( position, wFile );
                                }
                                // For a family head, downloads start for every member of the same
                                // family, e.g. a head with family 7 and priority 0 starts the
                                // members with family 7 and priority 1 or 2; other families and
                                // other heads are skipped.
                                if (wFile.family != 0 && wFile.priority == 0) {
                                    /* Start all item of this family */
                                    for( int e=0; e<mFiles.size(); e++ ){
                                        local_file wFile2 = mFiles.get( e );
                                        if( wFile2.family == wFile.family && wFile2.priority != 0 ){
                                            wFile2.status = FileStatus.STATUS_STARTING;
                                            mFiles.set(e, wFile2 );
                                            mFilesAdapter.refreshData( e, wFile2 );
                                            returnedLocalFile = ei.startDownload( mContext, wFile2, true );
                                            if( returnedLocalFile != null ) {
                                                mFiles.set(e, returnedLocalFile);
                                                mFilesAdapter.refreshData( e, returnedLocalFile );
                                            }
                                        }
                                    }

                                }
                            } else if (wFile.status == FileStatus.STATUS_SUCCESSFUL || wFile.status == FileStatus.STATUS_INSTALLED) {
                                /* Open action */
                                boolean canOpen = true;
                                // A head opens only when every member of its family is SUCCESSFUL
                                // or INSTALLED; one member still downloading shows the waiting
                                // toast instead.
                                if( wFile.family != 0 && wFile.priority == 0 ){
                                    /* Lets find if all sub element are downloaded */
                                    for( int e=0; e<mFiles.size(); e++ ){
                                        local_file wFile2 = mFiles.get( e );
                                        if( wFile2.family == wFile.family && wFile2.priority != 0 ){
                                            if( wFile2.status != FileStatus.STATUS_SUCCESSFUL &&
                                                    wFile2.status != FileStatus.STATUS_INSTALLED ){
                                                canOpen = false;
                                            }
                                        }
                                    }
                                }
                                // When ready, only APK entries are launched, through the package's
                                // launcher intent; a package without one, or a non-APK file, only
                                // shows a toast.
                                if( canOpen ) {
                                    /* This is a single package or sub family is ready */
                                    if (wFile.type == FileType.APK) {
                                        PackageManager manager = mContext.getPackageManager();
                                        Intent startLaunchIntent = manager.getLaunchIntentForPackage(wFile.package_name);
                                        if (startLaunchIntent != null) {
                                            mContext.startActivity(startLaunchIntent);
                                        } else {
                                            Log.e(TAG, "Cannot found LaunchIntent, aborting!");
                                            Toast.makeText(mContext, "Cannot found LaunchIntent, aborting!", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(mContext, "Not an APK, aborting!", Toast.LENGTH_SHORT).show();
                                    }
                                }else{
                                    Toast.makeText(mContext, "Waiting files...", Toast.LENGTH_SHORT).show();
                                }
                            } else if (wFile.status == FileStatus.STATUS_STARTING) {
                                Log.d(TAG, "Nothing to do here, wait to start download");
                            } else {

                                /* Action set to 'ABORT' */
                                boolean deleteAnswer = ei.removeDownload(mContext, wFile.downloadId);
                                // The row resets to NEW with downloadId -1 only if removeDownload
                                // succeeds; for a head each member is removed and reset on its own
                                // success, and the timestamp is cleared only when the head's
                                // removal succeeded.
                                if (deleteAnswer) {
                                    wFile.status = FileStatus.STATUS_NEW;
                                    wFile.downloadId = -1;
                                    mFiles.set(position, wFile);
                                    mFilesAdapter.refreshData(position, wFile);
                                    if (wFile.family != 0 && wFile.priority == 0) {
                                        /* This is an ABORT of a family, must cancel all sub files */
                                        for (int e = 0; e < mFiles.size(); e++) {
                                            local_file wFile2 = mFiles.get(e);
                                            if (wFile2.family == wFile.family && wFile2.priority != 0) {
                                                deleteAnswer = ei.removeDownload(mContext, wFile2.downloadId);
                                                if (deleteAnswer) {
                                                    wFile2.status = FileStatus.STATUS_NEW;
                                                    wFile2.downloadId = -1;
                                                    mFiles.set(e, wFile2);
                                                    mFilesAdapter.refreshData(e, wFile2);
                                                }
                                            }
                                        }
                                    }
                                    /* Reschedule next updater call */
                                    App.instance().clearTimestamp();
                                }
                            }
                        }
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept so onResume can find the list, status text and refresh layout; a reattach replaces
        // it with a fresh inflation.
        rootView = inflater.inflate(R.layout.fragment_available, container, false);
        return rootView;
    }

    private void setListeners() {
    }

    /**
     * Presents mFiles rows; the list is passed by reference and the superclass is given no items,
     * so getCount and getItem are overridden to read mList.
     */
    private class FilesAdapter extends ArrayAdapter<local_file> {
        private final LayoutInflater mInflater;
        private ArrayList<local_file> mList;

        public FilesAdapter(Context ctx, ArrayList<local_file> list) {
            super(ctx, R.layout.available_row);
            mList = list;
            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public local_file getItem(int i) {
            // Positions at or past the end return null; doAction and getView skip a null entry.
            if (i < getCount()) {
                return mList.get(i);
            }else{
                return null;
            }
        }

        /**
         * Replaces one row and redraws the list; callers index mFiles, which is the same list
         * object.
         */
        public void refreshData( int position, local_file data ){
            mList.set( position, data );
            notifyDataSetChanged();
        }

        /**
         * Formats a byte count with a binary unit whose index is the integer part of log base 1024
         * of bytes. 1536 gives 1.057, so KB and 1.5 KB; 5,000,000 gives 2.2, so MB and 4.768 shown
         * as 4.8 MB; 1023 stays in B as 1,023 B. Zero or negative sizes give a plain 0 with no
         * unit.
         */
        private String getFileSize( long bytes ){
            if( bytes <= 0 ){
                return "0";
            }
            double b_count = bytes;
            DecimalFormat dec = new DecimalFormat("#,##0.#");
            String units[] = { "B","KB","MB","GB","TB" };
            int base = 1024;
            String uni;
            double pw = Math.log10( b_count ) / Math.log10( base );
            uni = units[ (int)pw ];
            b_count /= Math.pow( base, (int)pw );
            return dec.format( b_count ) + " " + uni;
        }

        class ViewHolder {
            private TextView textTitle;
            private TextView textComment;
            private ImageView imageIcon;
            private TextView updateSingleItem;
            private TextView textStability;
            private TextView textSize;
        }

        /**
         * A new row is inflated on every call, so the passed view is never reused and a fresh
         * holder is stored as its tag.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewgroup) {
            int itemType;
            boolean actionEnable = true;

            final ViewHolder holder;
            local_file item = getItem(i);

            // Only family members (family != 0 and priority != 0) use the family layout. It has no
            // icon or action button, so imageIcon and updateSingleItem stay null for those rows.
            // Every access to them is guarded by itemType == 0 or actionEnable.
            if( item != null && item.family != 0 ){
                // Its a family
                if( item.priority != 0 ) {
                    // Its a single element of a family
                    itemType = 1;
                    actionEnable = false;
                    view = mInflater.inflate(R.layout.available_row_family, null);
                }else{
                    itemType = 0;
                    view = mInflater.inflate(R.layout.available_row, null);
                }
            }else{
                itemType = 0;
                view = mInflater.inflate(R.layout.available_row, null);
            }

            holder = new ViewHolder();
            holder.textTitle = view.findViewById(R.id.textTitle);
            holder.textComment = view.findViewById(R.id.textComment);
            holder.textStability = view.findViewById(R.id.textViewStability);
            holder.textSize = view.findViewById(R.id.textViewSize);

            if( itemType == 0 ){
                holder.imageIcon = view.findViewById(R.id.imageIcon);
                holder.updateSingleItem = view.findViewById(R.id.updateSingleItem);
            }

            view.setTag(holder);

            if (item != null) {
                holder.textTitle.setText(item.title);
                String comment=item.comment;
                // Removes empty or whitespace-only lines: the multiline anchor matches each line
                // start, so a comment of line one, a blank line and line two becomes two lines.
                comment = comment.replaceAll("(?m)^[ \t]*\r?\n", "");
                holder.textComment.setText(comment);
                // A shown stability label trims the comment to one line; stable rows hide the
                // label but keep its space with INVISIBLE and allow two lines.
                if( item.stability > 0 ){
                    // Stability levels: 0-stable 1-beta 2-experimental
                    if( item.stability > 1 ){
                        holder.textStability.setText(getResources().getString(R.string.update_level_experimental));
                    }else{
                        holder.textStability.setText( getResources().getString(R.string.update_level_beta) );
                    }
                    holder.textStability.setVisibility(View.VISIBLE);
                    holder.textComment.setMaxLines(1);
                }else{
                    holder.textStability.setVisibility(View.INVISIBLE);
                    holder.textComment.setMaxLines(2);
                }

                // Each status sets the button text on rows that have the button, and the size
                // column: the full size for NEW, FAILED and STARTING, blank once downloaded or
                // installed.
                if( item.status == FileStatus.STATUS_NEW || item.status == FileStatus.STATUS_FAILED) {
                    // Ready to install
                    if( itemType == 0 ) {
                        holder.updateSingleItem.setText(getString(R.string.install));
                    }
                    holder.textSize.setText( getFileSize( item.size ) );
                }else if( item.status == FileStatus.STATUS_SUCCESSFUL || item.status == FileStatus.STATUS_INSTALLED ) {
                    // Downloaded and installed, OPEN APP
                    if( itemType == 0 ) {
                        holder.updateSingleItem.setText(getString(R.string.open));
                    }
                    holder.textSize.setText("");
                }else if( item.status == FileStatus.STATUS_STARTING ) {
                    // Waiting download start
                    if( itemType == 0 ) {
                        holder.updateSingleItem.setText(getString(R.string.starting));
                    }
                    holder.textSize.setText( getFileSize( item.size ) );
                }else{
                    // Downloading
                    if( itemType == 0 ) {
                        holder.updateSingleItem.setText(getString(R.string.abort));
                    }
                    // During a download the percent is truncated, e.g. 2,500,000 of 10,000,000
                    // bytes gives 25% and 99.9 gives 99%; no bytes yet shows the full size and a
                    // complete count shows nothing.
                    if( item.downloadedBytes > 0 ){
                        if( item.downloadedBytes == item.size ){
                            holder.textSize.setText("");
                        }else {
                            String progress = String.valueOf( (int)(( ((double)item.downloadedBytes / (double)item.size) * (double)100 )) ) + "%";
                            holder.textSize.setText(progress);
                        }
                    }else {
                        holder.textSize.setText(getFileSize(item.size));
                    }
                }
                if( actionEnable ) {
                    // The position is stored on the button and read back on click, so doAction
                    // gets the row's index in mFiles.
                    holder.updateSingleItem.setTag(i);
                    holder.updateSingleItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doAction((Integer) v.getTag());
                        }
                    });
                }
                // With an icon reference the cache is tried first and Glide loads it otherwise,
                // storing the loaded drawable in the cache so later rows for the same package skip
                // the load; without one the cached icon or the default package image is shown.
                if( itemType == 0 ) {
                    /* Add icons */
                    if( item.icon != null && !item.icon.isEmpty() ) {
                        Drawable mIconDraw = Utilities.getIconFromCache(mContext, item.package_name);
                        if (mIconDraw != null) {
                            holder.imageIcon.setImageDrawable(mIconDraw);
                        } else {
                            Glide.with(mContext)
                                    .load(item.icon)
                                    .apply(new RequestOptions()
                                            .placeholder(R.drawable.android))
                                    .into(new SimpleTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                                            Utilities.putIconToCache(mContext, item.package_name, drawable);
                                            holder.imageIcon.setImageDrawable(drawable);
                                        }
                                    });
                        }
                    }else{
                        Drawable mIconDraw = Utilities.getIconFromCache(mContext, item.package_name);
                        if( mIconDraw != null ) {
                            holder.imageIcon.setImageDrawable( mIconDraw );
                        }else{
                            holder.imageIcon.setImageDrawable(
                                    getResources().getDrawable(R.drawable.new_package)
                            );
                        }
                    }
                }
            }
            return view;
        }
    }
}
