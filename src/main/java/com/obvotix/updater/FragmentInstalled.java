/*
 * Lists installed packages whose application flags lack FLAG_SYSTEM, showing each one's label,
 * version name and icon, and lets the user uninstall one from a button on its row. onResume reads
 * the views from the layout inflated in onCreateView, scans the package manager into
 * mInstalledApps, builds a fresh adapter over that same list and shows either the list or the
 * status text. A row button passes its position to doAction, which on Android O and later
 * uninstalls at once and on older versions asks first in a dialog. A successful call removes the
 * entry from the shared list and refreshes the adapter, while pulling to refresh rescans and then
 * detaches and re-attaches the fragment.
 */
package com.obvotix.updater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zaltetor.apihelper.ApplicationManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FragmentInstalled extends Fragment {
    private final String TAG = "FragmentInstalled";
    /**
     * Backing list shared by reference with the current adapter; each scan clears and refills it,
     * and doAction removes an entry once an uninstall call returns without throwing.
     */
    private final ArrayList<InstalledApps> mInstalledApps = new ArrayList<>();

    /**
     * Set in onAttach and used for the package manager, the icon cache, dialogs and the adapter,
     * so none of those paths work before the fragment is attached.
     */
    private Context mContext;

    /**
     * Inflated in onCreateView; onResume reads its child views, so onCreateView must have run
     * first.
     */
    private View rootView;

    private TextView mTextViewStatus;

    private ListView mListView;

    private SwipeRefreshLayout pullToRefresh;

    private InstalledAppsAdapter mAdapterInstalledApps;

    public void onAttach(Context context) {
        mContext = context;
        super.onAttach(context);
    }

    /**
     * onResume does nothing while the hint is false, so a fragment that becomes visible after it
     * has already resumed would never load its list without this manual call.
     */
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible && isResumed()) {
            //Only manually call onResume if fragment is already visible
            //Otherwise allow natural fragment lifecycle to call onResume
            onResume();
        }
    }

    public void onResume() {
        super.onResume();
        // Hidden fragments skip the package scan entirely until setUserVisibleHint reports them
        // visible.
        if (!getUserVisibleHint()) {
            return;
        }

        // Views are looked up again on each resume because the detach and attach done on refresh
        // replace rootView through onCreateView.
        mListView = rootView.findViewById(R.id.listViewApplications);
        mTextViewStatus = rootView.findViewById(R.id.textViewStatus);
        pullToRefresh = rootView.findViewById(R.id.pullToRefresh);

        // Lancio la procedura per trovare le applicazioni installate
        CheckInstalledApps();

        // Controllo se ci sono applicazioni installate personalizzate e mostro la view interessata
        boolean installed_app = mInstalledApps.size() > 0;
        // With zero entries only the status text shows; with one or more only the list shows.
        mTextViewStatus.setVisibility(installed_app ? View.GONE : View.VISIBLE);
        // CheckInstalledApps has just replaced the adapter, so the new one must be set on the list
        // each time.
        mListView.setAdapter(mAdapterInstalledApps);
        mListView.setVisibility(installed_app ? View.VISIBLE : View.GONE);

        // Imposto gli eventi
        setListeners();

        // Setting the listener on every resume replaces the earlier one, so only one refresh
        // handler is ever active.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is hidden and the status text shown while the rescan runs on this
                // thread.
                mTextViewStatus.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
                CheckInstalledApps();

                // getFragmentManager is null when the fragment has no host, and then the view
                // rebuild is skipped.
                if (getFragmentManager() != null) {
                    getFragmentManager()
                            .beginTransaction()
                            .detach(FragmentInstalled.this)
                            .attach(FragmentInstalled.this)
                            .commit();
                }
            }
        });
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * attachToRoot is false because the fragment framework adds the returned view to the container
     * itself.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_installed, container, false);
        return rootView;
    }

    private void setListeners() {

    }

    /**
     * position indexes both the adapter and mInstalledApps, which hold the same list, so removing
     * at that index keeps them in step.
     */
    private void doAction(int position) {
        // Ottengo l'applicazione dalla lista partendo dalla posizione
        final InstalledApps installedApps = mAdapterInstalledApps.getItem(position);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Disinstallo subito senza finestra di conferma
            try {
                // The entry is removed from the list only when uninstallPackage returns normally;
                // any exception leaves the list unchanged and only logs.
                new ApplicationManager(mContext).uninstallPackage(mContext, installedApps.packageName);
                // Rimuovo l'applicazione dalla lista delle applicazioni
                mInstalledApps.remove(position);
                // Aggiorno la lista delle applicazioni installate
                mAdapterInstalledApps.notifyDataSetChanged();
                // Aggiorno il listview
                mListView.invalidateViews();
                // Rimuovo il timestamp
                App.instance().clearTimestamp();
            } catch (Exception e) {
                Log.e(TAG, "Error uninstalling package");
            }
        } else {
            String name = installedApps.getTitle();   // Ottengo il nome
            String description = installedApps.getSubTitle();   // Ottengo la descrizione
            // The cached icon is preferred; on a miss the icon loaded during the scan is used and
            // written back to the cache, and if that is also null the bundled drawable is shown.
            Drawable mIcon = Utilities.getIconFromCache(mContext, installedApps.packageName);     // Ottengo l'icona

            if (mIcon == null) {
                // L'icona non è stata messa in cache quindi la recupero
                mIcon = installedApps.getIcon();

                if (mIcon != null)
                    Utilities.putIconToCache(mContext, installedApps.packageName, mIcon);
            }

            // Mostro la finestra di dialogo per confermare la disinstallazione
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(name);
            builder.setMessage(description);
            // Cancelable lets back or an outside tap dismiss the dialog with no action.
            builder.setCancelable(true);

            if (mIcon != null) {
                builder.setIcon(mIcon);
            } else {
                builder.setIcon(getResources().getDrawable(R.drawable.new_package));
            }

            builder.setNegativeButton(getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            builder.setPositiveButton(getString(R.string.uninstall),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            // The item is read again by the captured position when the button is
                            // pressed, so it reflects the list as it is at that moment.
                            InstalledApps installedApps = mAdapterInstalledApps.getItem(position);
                            try {
                                new ApplicationManager(mContext).uninstallPackage(mContext, installedApps.packageName);
                                // Rimuovo l'applicazione dalla lista delle applicazioni
                                mInstalledApps.remove(position);
                                // Aggiorno la lista delle applicazioni installate
                                mAdapterInstalledApps.notifyDataSetChanged();
                                // Aggiorno il listview
                                mListView.invalidateViews();
                                // Rimuovo il timestamp
                                App.instance().clearTimestamp();
                            } catch (Exception e) {
                                Log.e(TAG, "Error uninstalling package");
                            }
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Rebuilds mInstalledApps synchronously on the calling thread between turning the refresh
     * spinner on and off, then wraps the list in a new adapter that the caller has to set on the
     * ListView.
     */
    private void CheckInstalledApps() {
        // Mostro l'icona di lavoro
        pullToRefresh.setRefreshing(true);
        // Clearing first keeps a rescan from duplicating entries of the previous scan.
        mInstalledApps.clear();

        PackageManager packageManager = mContext.getPackageManager();

        // Ottengo la lista completa delle applicazioni
        List<PackageInfo> packageList = packageManager.getInstalledPackages(0);

        for (PackageInfo packageInfo : packageList) {
            try {
                // Flags 0 suffices because only ApplicationInfo.flags is read; a package removed
                // between the listing and this lookup throws NameNotFoundException and is skipped.
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageInfo.packageName, 0);

                // Escludo le applicazioni di sistema
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    // Only packages with the FLAG_SYSTEM bit clear get here: flags 0x1 has the bit
                    // and is skipped, 0x0 is kept.
                    InstalledApps installedApp = new InstalledApps();
                    installedApp.packageName = packageInfo.packageName;
                    installedApp.version = packageInfo.versionName;
                    // The label comes from a second lookup with GET_META_DATA and is turned into a
                    // String with String.valueOf.
                    installedApp.name = String.valueOf(packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageInfo.packageName, PackageManager.GET_META_DATA)));
                    // The icon cache is checked before the package manager, and a freshly loaded
                    // non-null icon is stored for the next scan and for the dialog in doAction.
                    installedApp.icon = Utilities.getIconFromCache(mContext, packageInfo.packageName);   // Provo a recuperare l'icona della cache

                    if (installedApp.icon == null) {
                        installedApp.icon = packageManager.getApplicationIcon(packageInfo.packageName); // Recupero l'icona relativa all'applicazione

                        if (installedApp.icon != null)
                            Utilities.putIconToCache(mContext, packageInfo.packageName, installedApp.icon);
                    }

                    mInstalledApps.add(installedApp);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Dopo aver raccolto tutte le applicazioni installate creo l'adapter
        mAdapterInstalledApps = new InstalledAppsAdapter(mContext, mInstalledApps);

        // Fermo l'icona di lavoro
        pullToRefresh.setRefreshing(false);
    }

    private String getFileSize(long size) {
        if (size <= 0) {
            return "0";
        }

        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        DecimalFormat df = new DecimalFormat("#,##0.#");
        return df.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Plain holder filled field by field in CheckInstalledApps; getSubTitle joins the localized
     * version label, a space and the version name, so version 1.2 gives the label followed by 1.2.
     */
    class InstalledApps {
        String name;
        String packageName;
        String version;
        Drawable icon;

        public InstalledApps() {
        }

        public Drawable getIcon() {
            return this.icon;
        }

        public String getTitle() {
            return this.name;
        }

        public String getSubTitle() {
            return getResources().getString(R.string.version) + " " + this.version;
        }
    }

    /**
     * No list is passed to the ArrayAdapter superclass; getCount and getItem are overridden over
     * mList instead, so only these overrides see the data.
     */
    private class InstalledAppsAdapter extends ArrayAdapter<InstalledApps> {
        private ArrayList<InstalledApps> mList;

        private final LayoutInflater mInflater;

        public InstalledAppsAdapter(Context context, ArrayList<InstalledApps> apps) {
            super(context, R.layout.uninstall_row);
            // The caller's list is kept by reference, not copied. Later changes to mInstalledApps
            // appear here once the adapter is notified.
            this.mList = apps;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.mList.size();
        }

        @Override
        public InstalledApps getItem(int position) {
            // Positions at or past the end give null: with 3 apps, position 3 returns null and
            // getView then returns the row without binding it.
            if (position < getCount()) {
                return this.mList.get(position);
            } else {
                return null;
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            ViewHolder viewHolder;
            // A recycled row already carries its ViewHolder in its tag, so findViewById runs only
            // when a row is first inflated.
            if (view == null) {
                view = this.mInflater.inflate(R.layout.uninstall_row, null);
                viewHolder = new ViewHolder();
                viewHolder.imageIcon = view.findViewById(R.id.imageIcon);
                viewHolder.textTitle = view.findViewById(R.id.textTitle);
                viewHolder.textVersion = view.findViewById(R.id.textVersion);
                viewHolder.uninstallSingleItem = view.findViewById(R.id.uninstallSingleItem);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            InstalledApps app = getItem(position);
            if (app != null) {
                // Se l'app possiede un'icona la imposto
                if (app.icon != null)
                    viewHolder.imageIcon.setImageDrawable(app.icon);

                viewHolder.textTitle.setText(app.name);    // Imposto il nome dell'applicazione
                viewHolder.textVersion.setText(String.format("%s %s", getString(R.string.version), app.version));

                // Imposto il tag nel listener dell'evento click del pulsante
                viewHolder.uninstallSingleItem.setTag(position);
                // The position is stored in the button's tag and read back on click, so a recycled
                // button acts on the row it currently shows; the listener is replaced on each
                // bind.
                viewHolder.uninstallSingleItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reperisco il tag ed eseguo l'azione
                        doAction((int) v.getTag());
                    }
                });
            }

            return view;
        }

        /**
         * Caches the row's child views so rebinding a recycled row does not search the layout
         * again.
         */
        class ViewHolder {
            private ImageView imageIcon;
            private TextView textTitle;
            private TextView textVersion;
            private TextView uninstallSingleItem;
        }
    }
}
