/*
 * Shows the update files reported by the updater engine's last check and lets the user download,
 * abort or open each one. onResume reads the stored result code, fills mFiles from the engine's
 * actions, binds FilesAdapter to that same list and registers two receivers. One receiver marks a
 * row installed when its package is added or replaced; the other applies download progress or
 * deletion broadcasts by download id. onPause unregisters both, so each onResume must be paired
 * with a later onPause. Tapping a row's button runs doAction, whose dialog starts, aborts or opens
 * the file, and applies the same step to the other files of its family.
 */
package com.obvotix.updater;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

public class FragmentUpdates extends Fragment {
    private static final String TAG = "FragmentUpdates";
    private FilesAdapter mFilesAdapter;
    /**
     * The one list behind the screen: FilesAdapter keeps this same reference as mList, so
     * mFiles.set and adapter.refreshData both write into it, and the receivers and dialog
     * callbacks index it by row position.
     */
    private final ArrayList<local_file> mFiles = new ArrayList<>();
    /**
     * Result code of the last check as stored by App: below zero is an error, zero means up to
     * date, and only when the value has bit 2 set are file actions read from the engine.
     */
    private int updaterResult;
    private ListView mListView;
    private TextView mTextViewStatus;
    private SwipeRefreshLayout pullToRefresh;
    /**
     * Set in onAttach and used for receiver registration, dialogs, toasts, icon loading and engine
     * calls.
     */
    private Context mContext;
    /**
     * A new instance is created on every visible onResume; the receivers and dialog callbacks use
     * whichever instance was current when they run.
     */
    private EngineInterface engine;
    private BroadcastReceiver packageReceiver;
    private BroadcastReceiver onDownload;
    private View rootView;
    /**
     * Only ACTION_DOWNLOAD_PROGRESS below is registered as an intent action; this constant and the
     * next two, plus ACTION_DELETED, are read by onDownload as extra keys of that broadcast.
     */
    public static final String ACTION_DOWNLOAD_MAX = "com.obvotix.updater.action.DOWNLOAD_MAX";
    public static final String ACTION_DOWNLOAD_CURRENT = "com.obvotix.updater.action.DOWNLOAD_CURRENT";
    public static final String ACTION_DOWNLOAD_ID = "com.obvotix.updater.action.DOWNLOAD_ID";
    public static final String ACTION_DOWNLOAD_PROGRESS = "com.obvotix.updater.action.DOWNLOAD_PROGRESS";
    public static final String ACTION_DELETED = "com.obvotix.updater.action.ACTION_DELETED";

    /**
     * Keeps the host context for later use; it is the context that receivers are registered on and
     * unregistered from, so both calls must use this same object.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        mContext = context;
        super.onAttach(context);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // If the fragment becomes visible while already resumed, onResume is called again, because
        // the earlier call may have returned early while the fragment was hidden; onPause first
        // unregisters the receivers of an earlier call that did not.
        if (isVisibleToUser && isResumed()) {
            onPause();
            onResume();
        }
    }

    /**
     * Swaps the list for a status text and stops the pull-to-refresh spinner; mFiles and the
     * adapter are left as they are.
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
        // Returning here skips view lookup and receiver registration, so the receiver fields stay
        // null and the next onPause has nothing to unregister.
        if (!getUserVisibleHint()) {
            return;
        }

        engine = new EngineInterface();

        // Views are looked up from rootView, which onCreateView sets, so the view must exist
        // before the fragment resumes.
        mListView = rootView.findViewById(R.id.listViewApplications);
        mTextViewStatus = rootView
                .findViewById(R.id.textViewStatus);
        pullToRefresh = rootView.findViewById(R.id.pullToRefresh);

        updaterResult = App.instance().loadLastResult();

        ActionsToDo actions;

        // Cleared before refilling so that repeated resumes, including the pause/resume pair from
        // setUserVisibleHint, do not list files twice.
        mFiles.clear();

        if (updaterResult < 0) {
            Log.e(TAG, "Engine error code: " + updaterResult);
            showMessageToUser(getResources().getString(
                    R.string.update_check_failed));
        } else if (updaterResult == 0) {
            showMessageToUser(getResources().getString(
                    R.string.update_check_up_to_date));
        } else if ((updaterResult & 2) == 2) {
            actions = engine.getActions(mContext);

            if (actions != null && actions.file_info != null
                    && actions.file_info.size() > 0) {
                // Silent files are only logged and never listed; a non-silent file is listed only
                // when installedApkVersion is not -1.
                for (local_file file : actions.file_info) {
                    if (!file.silent) {
                        if (file.installedApkVersion != -1)
                            mFiles.add(file);
                    } else
                        Log.e(TAG, "File action is silent, apply?");
                }
            }

            //switch screen to listview if needed
            if (mFiles.size() > 0) {
                mTextViewStatus.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                pullToRefresh.setRefreshing(false);
            } else {
                showMessageToUser(getResources().getString(
                        R.string.update_check_up_to_date));
            }
        } else {
            showMessageToUser(getResources().getString(
                    R.string.update_check_up_to_date));
        }

        // A fresh adapter is built on each resume over the same mFiles list, replacing any adapter
        // from the previous resume.
        mFilesAdapter = new FilesAdapter(mContext, mFiles);
        mListView.setAdapter(mFilesAdapter);
        mListView.invalidateViews();

        setListeners();

        // Matches the changed package against the listed files ignoring case and updates only the
        // first match, marking it installed, redrawing its row and clearing App's timestamp; a
        // package not in the list changes nothing.
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "Package changed");
                if (intent.getData() != null) {
                    // For a package broadcast the data URI has the form package:name, and the
                    // scheme-specific part is the package name itself.
                    String changedPackage = intent.getData().getSchemeSpecificPart();
                    if (mFiles.size() > 0) {
                        for (int i = 0; i < mFiles.size(); i++) {
                            if (mFiles.get(i).package_name.equalsIgnoreCase(changedPackage)) {
                                mFiles.get(i).status = FileStatus.STATUS_INSTALLED;
                                mFilesAdapter.refreshData(i, mFiles.get(i));
                                App.instance().clearTimestamp();

                                return;
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "Intent getData() = null");
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI, and a filter with no data scheme would not
        // match intents that have data, so without this line the receiver would get nothing.
        intentFilter.addDataScheme("package");
        mContext.registerReceiver(packageReceiver, intentFilter);

        // Applies one download broadcast to the row whose downloadId equals the id extra; an id of
        // -1 (extra missing) or an id found in no row is ignored, and at most one row is updated
        // per broadcast.
        onDownload = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long dMax = intent.getLongExtra(ACTION_DOWNLOAD_MAX, -1);
                long dCurrent = intent.getLongExtra(ACTION_DOWNLOAD_CURRENT, -1);
                long dId = intent.getLongExtra(ACTION_DOWNLOAD_ID, -1);
                boolean dDeleted = intent.getBooleanExtra(ACTION_DELETED, false);
                if (dId != -1) {
                    for (int i = 0; i < mFiles.size(); i++) {
                        if (mFiles.get(i).downloadId == dId) {
                            local_file dFile = mFiles.get(i);
                            if (dFile != null) {
                                // A deletion resets the row to new with no download id only when
                                // the engine confirms removeDownload; if it returns false the row
                                // keeps its state and timestamp.
                                if (dDeleted) {
                                    if (engine.removeDownload(mContext, dFile.downloadId)) {
                                        dFile.status = FileStatus.STATUS_NEW;
                                        dFile.downloadId = -1;
                                        mFiles.set(i, dFile);
                                        mFilesAdapter.refreshData(i, dFile);
                                        App.instance().clearTimestamp();
                                    }

                                    return;
                                }

                                // A progress broadcast needs both counts; the max count is not
                                // used beyond this check, because completion is judged against the
                                // file's own size.
                                if ((dMax == -1) || (dCurrent == -1))
                                    return;

                                // For a file of 1000 bytes, current = 1000 marks it successful,
                                // while current = 400 only stores 400 as downloadedBytes and
                                // leaves the status as it was.
                                if (dCurrent == dFile.size)
                                    dFile.status = FileStatus.STATUS_SUCCESSFUL;

                                dFile.downloadedBytes = dCurrent;
                                mFiles.set(i, dFile);
                                mFilesAdapter.refreshData(i, dFile);
                                return;
                            }
                            return;
                        }
                    }
                }
            }
        };
        // Registered as not exported, so only broadcasts sent from within this app are delivered
        // to it.
        ContextCompat.registerReceiver(mContext, onDownload, new IntentFilter(ACTION_DOWNLOAD_PROGRESS),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // A pull starts a new check and then detaches and reattaches the fragment, so its view is
        // rebuilt and the list reloads from the stored result on the next resume.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showMessageToUser(getResources().getString(
                        R.string.update_check_please_wait));
                App.instance().clearTimestamp();
                App.instance().checkForUpdates(false);
                // getFragmentManager is null when the fragment is not attached; then the check
                // still starts but the view is not rebuilt.
                if (getFragmentManager() != null) {
                    getFragmentManager()
                            .beginTransaction()
                            .detach(FragmentUpdates.this).attach(FragmentUpdates.this).commit();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering a receiver that is not registered throws, so each field is unregistered
        // only when set and is nulled afterwards; this keeps a second onPause, or one after an
        // early-returning onResume, harmless.
        if (packageReceiver != null) {
            mContext.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }

        if (onDownload != null) {
            mContext.unregisterReceiver(onDownload);
            onDownload = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Adapter over the shared mFiles list; ArrayAdapter is built with no data of its own, so
     * getCount and getItem are overridden to read mList, and notifyDataSetChanged redraws from it.
     */
    private class FilesAdapter extends ArrayAdapter<local_file> {
        private final LayoutInflater mInflater;
        private ArrayList<local_file> mList;

        public FilesAdapter(Context context, ArrayList<local_file> data) {
            super(context, R.layout.available_row);
            mList = data;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mList.size();
        }

        /**
         * Returns null for any position at or past the end instead of throwing, which callers such
         * as getView and doAction check for.
         */
        public local_file getItem(int position) {
            if (position < getCount())
                return mList.get(position);
            else
                return null;
        }

        /**
         * Replaces the item at an existing position and redraws the list; the position must
         * already be within the list.
         */
        public void refreshData(int position, local_file data) {
            mList.set(position, data);
            notifyDataSetChanged();
        }

        /**
         * Picks the largest 1024-based unit that keeps the value at least 1, using log base 1024
         * of the size: 1536 gives 1.058, so group 1 and "1.5 KB"; 500 gives group 0 and "500 B".
         * Zero or negative sizes return "0" with no unit. With five units, the size must stay
         * below 1024 to the fifth power.
         */
        private String getFileSize(long size) {
            if (size <= 0) return "0";
            final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            final local_file app = getItem(position);

            int itemLayout;
            int type = 0;

            if (app != null && app.family != 0) {
                itemLayout = R.layout.available_row_family;
                type = 1;
                if (app.priority == 0) {
                    itemLayout = R.layout.available_row;
                    type = 0;
                }
            } else
                itemLayout = R.layout.available_row;

            convertView = mInflater.inflate(itemLayout, null);

            holder = new ViewHolder();
            holder.textTitle = convertView
                    .findViewById(R.id.textTitle);
            holder.textComment = convertView
                    .findViewById(R.id.textComment);

            holder.textStability = convertView
                    .findViewById(R.id.textViewStability);
            holder.textSize = convertView
                    .findViewById(R.id.textViewSize);

            // Only type 0 rows have an icon and an action button, so every later use of these two
            // views is guarded by type == 0.
            if (type == 0) {
                holder.imageIcon = convertView
                        .findViewById(R.id.imageIcon);
                holder.updateSingleItem = convertView
                        .findViewById(R.id.updateSingleItem);
            }


            convertView.setTag(holder);

            if (app != null) {
                holder.textTitle.setText(app.title);
                // Drops blank lines, including ones holding only spaces or tabs: with multiline
                // anchors, "a\n\n  \nb" becomes "a\nb".
                String comment = app.comment.replaceAll("(?m)^[ \t]*\r?\n", "");
                holder.textComment.setText(comment);

                // Stability 0 hides the tag, 1 shows beta and anything above 1 shows experimental;
                // a shown tag limits the comment to one line, and INVISIBLE keeps the tag's space
                // in the layout.
                if (app.stability > 0) {
                    if (app.stability > 1)
                        holder.textStability
                                .setText(getResources()
                                        .getString(
                                                R.string.update_level_experimental));
                    else
                        holder.textStability.setText(getResources().getString(
                                R.string.update_level_beta));
                    holder.textStability.setVisibility(View.VISIBLE);
                    holder.textComment.setMaxLines(1);
                } else {
                    holder.textStability.setVisibility(View.INVISIBLE);
                    holder.textComment.setMaxLines(2);
                }

                // New or failed rows offer install with the full size, finished or installed rows
                // offer open with no size, and starting rows show the size; any other status is
                // treated as an active download that can be aborted.
                if (app.status == FileStatus.STATUS_NEW || app.status == FileStatus.STATUS_FAILED) {
                    if (type == 0)
                        holder.updateSingleItem.setText(getString(R.string.install));

                    holder.textSize.setText(getFileSize(app.size));
                } else if (app.status == FileStatus.STATUS_SUCCESSFUL || app.status == FileStatus.STATUS_INSTALLED) {
                    if (type == 0)
                        holder.updateSingleItem.setText(getString(R.string.open));
                    holder.textSize.setText("");
                } else if (app.status == FileStatus.STATUS_STARTING) {
                    if (type == 0)
                        holder.updateSingleItem.setText(getString(R.string.starting));

                    holder.textSize.setText(getFileSize(app.size));
                } else {
                    if (type == 0)
                        holder.updateSingleItem.setText(getString(R.string.abort));

                    // Shows progress truncated to a whole percent: 250 of 1000 bytes gives "25%",
                    // and 999 of 1000 gives "99%"; a complete download shows nothing and no bytes
                    // yet shows the full size.
                    if (app.downloadedBytes > 0) {
                        if (app.downloadedBytes == app.size)
                            holder.textSize.setText("");
                        else {
                            String dPercent = String.valueOf((int) (((double) app.downloadedBytes / (double) app.size) * 100)) + "%";
                            holder.textSize.setText(dPercent);
                        }
                    } else
                        holder.textSize.setText(getFileSize(app.size));
                }

                if (type == 0) {
                    // The row position travels as the button tag and is read back at click time to
                    // pick the item in doAction.
                    holder.updateSingleItem.setTag(position);
                    holder.updateSingleItem
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    doAction((Integer) v.getTag());
                                }
                            }
                            );
                }

                // The icon cache is keyed by package name and checked first. When the file has an
                // icon address but nothing is cached, Glide shows a placeholder, then stores the
                // loaded drawable in the cache and sets it on this row. Without an address, a
                // cached icon or the default package drawable is used.
                if (type == 0) {
                    if (app.icon != null && !app.icon.isEmpty()) {
                        Drawable d = Utilities.getIconFromCache(mContext, app.package_name);
                        if (d != null) {
                            holder.imageIcon.setImageDrawable(d);
                        } else {
                            Glide.with(mContext)
                                    .load(app.icon)
                                    .apply(new RequestOptions()
                                            .placeholder(R.drawable.android))
                                    .into(new SimpleTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                            Utilities.putIconToCache(mContext, app.package_name, resource);
                                            holder.imageIcon.setImageDrawable(resource);
                                        }
                                    });
                        }
                    } else {
                        Drawable d = Utilities.getIconFromCache(mContext, app.package_name);
                        if (d != null) {
                            holder.imageIcon.setImageDrawable(d);
                        } else {
                            holder.imageIcon.setImageDrawable(getResources().getDrawable(R.drawable.new_package));
                        }
                    }
                }
            }

            return convertView;
        }

        class ViewHolder {
            private TextView textTitle;
            private TextView textComment;
            private TextView textStability;
            private TextView textSize;
            private TextView updateSingleItem;
            private ImageView imageIcon;
        }
    }

    /**
     * Stores the inflated root so onResume can find the list, status text and refresh layout
     * inside it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_updates,
                container, false);


        return rootView;
    }

    /**
     * Builds a confirmation dialog for the tapped row from its current status; a starting row
     * opens no dialog. The dialog message is the comment, prefixed with the stability label and a
     * blank line when stability is above 0.
     */
    private void doAction(final int position) {
        local_file app = mFilesAdapter.getItem(position);

        if (app != null) {
            String remoteComment = app.comment;

            if (app.stability > 0) {
                if (app.stability > 1)
                    remoteComment = getString(R.string.update_level_experimental) + "\n\n" + app.comment;
                else
                    remoteComment = getString(R.string.update_level_beta) + "\n\n" + app.comment;
            }

            boolean openDialog = false;
            Drawable appIcon = Utilities.getIconFromCache(mContext, app.package_name);

            // Falls back to the default package drawable when no icon was cached for this package.
            if (appIcon == null)
                appIcon = getResources().getDrawable(R.drawable.new_package);

            String buttonText = "";
            String message = remoteComment;

            if (app.status == FileStatus.STATUS_NEW || app.status == FileStatus.STATUS_FAILED) {
                buttonText = getString(R.string.update);
                openDialog = true;
            } else if (app.status == FileStatus.STATUS_SUCCESSFUL || app.status == FileStatus.STATUS_INSTALLED) {
                buttonText = getString(R.string.open);
                openDialog = true;
            } else if (app.status == FileStatus.STATUS_STARTING) {
                openDialog = false;
            } else {
                // For a running download the message asks to confirm the abort, replacing the file
                // comment.
                message = getResources().getString(R.string.abort_msg);
                buttonText = getString(R.string.abort);
                openDialog = true;
            }

            if (openDialog) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                alertDialogBuilder.setTitle(app.title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setIcon(appIcon);
                alertDialogBuilder.setNegativeButton(
                        getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );

                alertDialogBuilder.setPositiveButton(
                        buttonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                boolean proceed = false;
                                // The item is read again at click time, because broadcasts may
                                // have changed its status while the dialog was open, and the
                                // branch below follows that newer status.
                                local_file app = mFilesAdapter.getItem(position);
                                if (app != null) {
                                    if ((app.status == FileStatus.STATUS_NEW) || (app.status == FileStatus.STATUS_FAILED)) {
                                        // The row shows starting before the engine call;
                                        // startDownload returns the updated file, and if it
                                        // returns null the row keeps the starting status set here.
                                        app.status = FileStatus.STATUS_STARTING;
                                        mFiles.set(position, app);
                                        mFilesAdapter.refreshData(position, app);
                                        app = engine.startDownload(mContext, app, true);
                                        if (app != null) {
                                            mFiles.set(position, app);
                                            mFilesAdapter.refreshData(position, app);
                                        }

                                        // A family's priority-0 item leads it: starting the leader
                                        // also starts every other member of the same family,
                                        // whatever status that member has.
                                        if (app != null && app.family != 0 && app.priority == 0) {
                                            //add all family updates to queue
                                            for (int i = 0; i < mFiles.size(); i++) {
                                                local_file fLocal = mFiles.get(i);
                                                if (fLocal.family == app.family && fLocal.priority != 0) {
                                                    fLocal.status = FileStatus.STATUS_STARTING;
                                                    mFiles.set(i, fLocal);
                                                    mFilesAdapter.refreshData(i, fLocal);
                                                    fLocal = engine.startDownload(mContext, fLocal, true);
                                                    if (fLocal != null) {
                                                        mFiles.set(i, fLocal);
                                                        mFilesAdapter.refreshData(i, fLocal);
                                                    }
                                                }
                                            }
                                        }

                                    } else if ((app.status == FileStatus.STATUS_SUCCESSFUL) || (app.status == FileStatus.STATUS_INSTALLED)) {
                                        // The leader can be opened only once every other member of
                                        // its family is finished or installed; with even one
                                        // member still downloading, proceed becomes false and the
                                        // user sees a waiting toast. Items outside a family open
                                        // at once.
                                        if (app.family != 0 && app.priority == 0) {
                                            //check if all family updates are ready to launch
                                            proceed = true;
                                            for (int i = 0; i < mFiles.size(); i++) {
                                                local_file fLocal = mFiles.get(i);
                                                if (fLocal.family == app.family && fLocal.priority != 0 && fLocal.status != FileStatus.STATUS_SUCCESSFUL && fLocal.status != FileStatus.STATUS_INSTALLED)
                                                    proceed = false;
                                            }
                                        } else
                                            proceed = true;

                                        if (proceed) {
                                            // Only APK files are launched, through the package's
                                            // launch intent; a package without a launch intent
                                            // shows an error toast instead.
                                            if (app.type == FileType.APK) {
                                                Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(app.package_name);
                                                if (intent != null) {
                                                    mContext.startActivity(intent);
                                                } else {
                                                    Log.e(TAG, "Cannot found LaunchIntent, aborting!");
                                                    Toast.makeText(mContext, "Cannot found LaunchIntent, aborting!", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Toast.makeText(mContext, "Not an APK, aborting!", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(mContext, "Waiting files...", Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (app.status == FileStatus.STATUS_STARTING) {
                                        Log.d(TAG, "Nothing to do here, wait to start download");
                                    } else {
                                        // Abort goes ahead only if the engine confirms removal of
                                        // this download; on failure nothing changes and family
                                        // members are left alone.
                                        if (engine.removeDownload(mContext, app.downloadId)) {
                                            app.status = FileStatus.STATUS_NEW;
                                            app.downloadId = -1;
                                            mFiles.set(position, app);
                                            mFilesAdapter.refreshData(position, app);

                                            //remove all family updates from queue if needed
                                            if (app.family != 0 && app.priority == 0) {
                                                for (int i = 0; i < mFiles.size(); i++) {
                                                    local_file fLocal = mFiles.get(i);
                                                    if (fLocal.family == app.family && fLocal.priority != 0) {
                                                        if (engine.removeDownload(mContext, fLocal.downloadId)) {
                                                            fLocal.status = FileStatus.STATUS_NEW;
                                                            fLocal.downloadId = -1;
                                                            mFiles.set(i, fLocal);
                                                            mFilesAdapter.refreshData(i, fLocal);
                                                        }
                                                    }
                                                }
                                            }
                                            // Cleared only after a confirmed abort, as the
                                            // receivers also do after they change a row.
                                            App.instance().clearTimestamp();
                                        }
                                    }
                                }
                            }
                        }
                );

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }

    private void setListeners() {

    }
}
