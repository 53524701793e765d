package com.obvotix.updater;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alex.utilities.general.FreeAsyncTask;
import com.alex.utilities.general.Network;
import com.obvotix.updater.FirebaseMessaging.FirebasePushMessaging;
import com.obvotix.updater.NewInstallation.SplashScreen;
import com.obvotix.updater.setup_wizard.SetupActivity;
import com.pantelis.pantelisandroidutilities.network.MyAndroidNetworkMethods;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import me.caldetor.android.utilities.LibrarySettings;
import me.caldetor.android.utilities.generalUtilities.Permissions;
import me.caldetor.android.utilities.loggerUtility.Logger;

/**
 * Update screen. When Build.MANUFACTURER is not "MLS", onCreate returns before any view field is
 * assigned, so every method that touches those fields must check mbMLSDevice first.
 */
public class MainActivity extends ActionBarActivity  implements is3GDialogFragment.is3GDialogListener
{
    private static final String LOGTAG = "MainActivity";
    /**
     * Set to false only in onCreate, before the view lookups. After that, every view field and
     * mAdapter stays null.
     */
    private boolean mbMLSDevice = true;
    private static int ACTIVITY_RESULT_SETTINGS = 0;
    private Button mButtonUpdate;
    private Button mButtonRetry;
    private TextView mTextViewStatus;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private ActionsAdapter mAdapter;
    private LinearLayout           mllExperimentalUpdates;

    private CheckForUpdatesService mService;
    /**
     * Called once the bind from onResume completes. The GUI is rebuilt from the service state,
     * because a check may have started or finished while this activity was paused.
     */
    private ServiceConnection mCheckServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            CheckForUpdatesService.BasicBinder binder = (CheckForUpdatesService.BasicBinder) service;
            mService = binder.getService();
            // mService must be set before the switch, because checkForUpdates only starts a job
            // when mService is non-null.
            mService.addListener(mCheckTaskListener);

            // A level changed in Settings while unbound is checked now that the service is here.
            if (mbCheckOnConnect)
            {
                mbCheckOnConnect = false;
                checkForUpdates();
                return;
            }

            switch (mService.getStatus())
            {
                case RUNNING:
                    setupGuiForCheckForUpdates();
                    break;
                case PENDING:
                    // Start a job only if the service has never produced a result. Otherwise the
                    // waiting GUI is shown and this listener receives the result.
                    if (mService.getLastResult() == null) {
                        checkForUpdates();
                    }
                    setupGuiForCheckForUpdates();
                    break;
                case FINISHED:
                    // Replays the stored result, so a check that finished while the activity was
                    // paused still fills the list.
                    IUpdateManager.CheckResult cr = (IUpdateManager.CheckResult) mService.getLastResult();
                    onCheckResult(cr);
                    break;
            };
        }

        public void onServiceDisconnected(ComponentName className)
        {
            onCheckServiceDisconnected();
        }
    };

    @SuppressLint("NewApi")
    public void confirm3GDialog()
    {
        is3GDialogFragment dialog = new is3GDialogFragment();
        dialog.show(getFragmentManager(), "3G");
    }

    /**
     * Runs only the actions whose checkbox is still ticked, in list order. The service is started
     * with startService, so it is stopped explicitly here; unbinding alone would leave it running.
     */
    public void doUpdates()
    {
        for (int i = 0; i < mAdapter.getCount(); i++)
        {
            IUpdateManager.Action action = mAdapter.getItem(i);
            if (action.executable())
            {
                action.execute(App.instance().getUpdateManager(this), this);
            }
        }

        mAdapter.clear();
        if (mService != null)
        {
            mService.stopSelf();
        }
        finish();
    }
    private CheckTaskListener mCheckTaskListener = new CheckTaskListener();

    private void checkForUpdates()
    {
        // The view fields are null on non-MLS devices.
        if (mbMLSDevice == false) return;

        setupGuiForCheckForUpdates();

        if (mService != null)
        {
            mService.startJob(new IUpdateManager[]{App.instance().getUpdateManager(this)});
        }
    }

    private int mLastUpdateLevel = 0;
    private boolean mbCheckOnConnect = false;
    /**
     * The preference is stored as a string. An unparseable value is logged and treated as level 0.
     */
    private int getUpdateLevel()
    {
        int iLevel = 0;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        try
        {
            iLevel = (int) Long.parseLong( sharedPref.getString("prefUpdateLevel", "0") );
        }
        catch (Exception anex)
        {
            anex.printStackTrace();
        }
        return iLevel;
    }

    private boolean is3GConnected()
    {
        return ( MyAndroidNetworkMethods.getNetState(this) == MyAndroidNetworkMethods.NetState.MOBILE );
    }

    /**
     * Sets ViewConfiguration's private static sHasPermanentMenuKey to false so the action bar
     * shows the overflow menu even with a hardware menu key. Because the field is static, the
     * config instance is ignored. Any reflection failure is only logged.
     */
    private void makeActionOverflowMenuShown(Context context)
    {
        try
        {
            ViewConfiguration config = ViewConfiguration.get(context);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex)
        {
            // Ignore
            Log.d(LOGTAG, ex.getLocalizedMessage());
        }
    }

    private void onCheckResult(IUpdateManager.CheckResult cr)
    {
        mProgressBar.setVisibility(View.GONE);

        // Every non-OK result ends with only the status text and Retry visible. With no error
        // message, an available network is shown as "up to date" rather than as a failure.
        if (cr.status != IUpdateManager.CheckStatus.OK)
        {
            if (cr.error_msg != null)
            {
                mTextViewStatus.setText(cr.error_msg);
                App.instance().logFirebaseEvent("MainActivity_cr_error_msg");
            }
            else
            {
                if (Network.isNetworkAvailable(this)) {
                    mTextViewStatus.setText(R.string.update_check_up_to_date);
                    App.instance().logFirebaseEvent("MainActivity_cr_error_up_to_date");
                }
                else
                {
                    App.instance().logFirebaseEvent("MainActivity_cr_error_failed");
                    mTextViewStatus.setText(R.string.update_check_failed);
                }
            }

            mTextViewStatus.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mButtonUpdate.setVisibility(View.GONE);
            mButtonRetry.setVisibility(View.VISIBLE);
        }
        else
        {
            mButtonRetry.setVisibility(View.GONE);
            if (cr.actions.isEmpty())
            {
                App.instance().logFirebaseEvent("MainActivity_cr__success_up_to_date");
                mTextViewStatus.setText(R.string.update_check_up_to_date);
                mTextViewStatus.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
                mButtonUpdate.setVisibility(View.GONE);
            }
            else
            {
                App.instance().logFirebaseEvent("MainActivity_cr_success");
                // Cleared first so that a repeated result, such as one replayed on reconnect, does
                // not duplicate rows.
                mAdapter.clear();
                for (IUpdateManager.Action action : cr.actions) {
                    mAdapter.add(action);
                }
                mListView.invalidateViews();
                mTextViewStatus.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mButtonUpdate.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Forwards a finished check to the GUI. It is registered on the service while bound and
     * removed in onCheckServiceDisconnected.
     */
    private class CheckTaskListener extends FreeAsyncTask.BaseListener<Integer, IUpdateManager.CheckResult>
    {
        @Override
        public void onPostExecute(IUpdateManager.CheckResult cr)
        {
            onCheckResult(cr);
            super.onPostExecute(cr);
        }
    }

    /**
     * Also called from onPause. Android does not call onServiceDisconnected on a normal unbind, so
     * the listener would otherwise stay attached to a paused activity.
     */
    private void onCheckServiceDisconnected()
    {
        if (mService != null)
        {
            mService.removeListener(mCheckTaskListener);
            mService = null;
        }
    }


    private void setupGuiForCheckForUpdates()
    {
        if (mbMLSDevice == false) return;
        mTextViewStatus.setText(R.string.update_check_please_wait);
        mProgressBar.setVisibility(View.VISIBLE);
        mTextViewStatus.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mButtonUpdate.setVisibility(View.GONE);
        mButtonRetry.setVisibility(View.GONE);
    }

    private void showSettings()
    {
        Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivityForResult(i, ACTIVITY_RESULT_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // setDefaultValues with readAgain false only fills keys that are unset. The alarm is then
        // re-armed with the same interval as onCreate (86400000 = 24 × 60 × 60 × 1000), or
        // cancelled, to match "prefEnabled", which defaults to true.
        if (requestCode == ACTIVITY_RESULT_SETTINGS)
        {
            PreferenceManager.setDefaultValues(MainActivity.this, R.xml.settings, false);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedPref.getBoolean("prefEnabled", true) == true) {
                UpdateCheckBroadcastReceiver.setAlarm(this, 86400000L);
            }
            else
            {
                UpdateCheckBroadcastReceiver.unsetAlarm(this);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Same stop as in doUpdates, so leaving with Back does not keep the started service alive.
        if (mService != null)
        {
            mService.stopSelf();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        App.instance().logFirebaseEvent("MainActivity_onCreate");

        String pathname = String.format("%s/mls/%s.debug.json", Environment.getExternalStorageDirectory(), getPackageName());
        File f = new File(pathname);
        // The presence of this debug file alone turns on automatic log dumping to a file in the
        // same directory.
        if(f.exists())
        {
            // Advanced logging path, allowing for automatic...
            LibrarySettings.getInstance(this).setString("me.caldetor.android.utilities.SettingsKeys.Logger.LOG_PATH", String.format("%s/mls/%s.Automatic.log", Environment.getExternalStorageDirectory(), getPackageName()));
            Logger.setIsAutomaticDumpEnabled(true);
        }

        // Disable SetupActivity ...
        ComponentName componentName = new ComponentName(this, SetupActivity.class);
        // DONT_KILL_APP keeps this process alive while the setup component is disabled.
        getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        makeActionOverflowMenuShown(this);

        final String manufacturer = Build.MANUFACTURER;
        if(!manufacturer.equalsIgnoreCase("MLS"))
        {
            // Do not check further...
            mbMLSDevice = false;

            App.instance().logFirebaseEvent("MainActivity_not_an_mls_device");

            LinearLayout llMain = (LinearLayout)findViewById(R.id.llMain);
            llMain.setVisibility(View.GONE);
            TextView tvNotAnMLSDevice = (TextView)findViewById(R.id.tvNotAnMLSDevice);
            tvNotAnMLSDevice.setVisibility(View.VISIBLE);
            return;
        }

        mListView = (ListView) findViewById(R.id.listViewApplications);
        mTextViewStatus = (TextView) findViewById(R.id.textViewStatus);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mButtonUpdate = (Button) findViewById(R.id.buttonUpdate);
        mButtonRetry = (Button) findViewById(R.id.buttonRetry);

        // Experimental Updates
        mllExperimentalUpdates = (LinearLayout) findViewById(R.id.llExperimentalUpdates);
        // Drops back to level 0, hides the banner and re-checks at once. The banner is shown only
        // at level 2, as set in onResume.
        mllExperimentalUpdates.setOnClickListener( (view) -> {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("prefUpdateLevel", "0" );
            editor.apply();
            mllExperimentalUpdates.setVisibility(View.GONE);
            MainActivity.this.checkForUpdates();
        });

        TextView tvExperimentalUpdates = (TextView)findViewById(R.id.tvExperimentalUpdates);
        if (tvExperimentalUpdates != null)
        {
            tvExperimentalUpdates.setText( Html.fromHtml( getString(R.string.experimental_updates) ) );
        }

        mLastUpdateLevel = getUpdateLevel();

        mAdapter = new ActionsAdapter(this);
        mListView.setAdapter(mAdapter);

        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        UpdateCheckBroadcastReceiver.setAlarm(this, 86400000L);

        // Permissions
        ArrayList<String> requestedPermissionsList = new ArrayList<String>();
        requestedPermissionsList.add("android.permission.READ_PHONE_STATE");
        requestedPermissionsList.add("android.permission.WRITE_EXTERNAL_STORAGE");

        // The callback receives a map from permission name to granted flag.
        Permissions.hasPermission(this, requestedPermissionsList, (map) ->
        {
            Iterator it = map.entrySet().iterator();

            boolean bRestart = false;
            while (it.hasNext())
            {
                Map.Entry pair = (Map.Entry)it.next();

            if((Boolean)pair.getValue())
            {
                Logger.LogInfo("Permission Granted: " + (String)pair.getKey());

                if( ((String)pair.getKey()).contentEquals("android.permission.READ_PHONE_STATE") )
                {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if(telephonyManager != null)
                    {
                        SharedPreferences deviceSettings = getSharedPreferences(MainActivity.this.getString(R.string.sharedPreferencesFilename), Context.MODE_PRIVATE);
                        SharedPreferences.Editor preferencesEditor = deviceSettings.edit();
                        // getDeviceId is called only after READ_PHONE_STATE is reported as
                        // granted.
                        preferencesEditor.putString("PhoneIMEI", telephonyManager.getDeviceId());
                        preferencesEditor.apply();
                    }
                }
            }
            else
            {
                // Denial of READ_PHONE_STATE is tolerated when DeviceInfo already returns a
                // non-empty IMEI. Any other denial sends the user back through SplashScreen.
                if(((String) pair.getKey()).contentEquals("android.permission.READ_PHONE_STATE") && !DeviceInfo.getIMEI().contentEquals("") )
                {
                    continue;
                }
                Logger.LogWarning("Permission Denied: " + (String) pair.getKey());
                bRestart = true;
            }
            }

            if(bRestart)
            {
            // restart...
            Intent i = new Intent(MainActivity.this, SplashScreen.class);
            MainActivity.this.startActivity(i);
            };
        });

        FirebasePushMessaging.InitTopics(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (mbMLSDevice) getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.action_settings:
                showSettings();
                return true;
            case R.id.action_refresh:
                checkForUpdates();
                return true;
        };

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        if (mbMLSDevice)
        {
            // The service is started as well as bound, so a running check survives the unbind in
            // onPause.
            Intent intent = new Intent(this, CheckForUpdatesService.class);
            startService(intent);
            bindService(intent, mCheckServiceConnection, Context.BIND_AUTO_CREATE);

            // mLastUpdateLevel was recorded in onPause, so a level changed in Settings triggers a
            // new check once the service is bound again. It is updated afterwards, so each change
            // triggers only one check.
            int iCurrentUpdateLevel = getUpdateLevel();
            if (mLastUpdateLevel != iCurrentUpdateLevel)
            {
                checkForUpdates();
                mbCheckOnConnect = true;
                mLastUpdateLevel = iCurrentUpdateLevel;
            }

            if (mllExperimentalUpdates != null)
            {
                mllExperimentalUpdates.setVisibility((mLastUpdateLevel == 2) ? View.VISIBLE : View.GONE);
            }
        }
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        if (mbMLSDevice)
        {
            // The listener is detached before unbinding so that no result reaches this activity
            // while it is paused.
            onCheckServiceDisconnected();
            unbindService(mCheckServiceConnection);
            mLastUpdateLevel = getUpdateLevel();
        }
        super.onPause();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog)
    {
        doUpdates();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog)
    {
        // User touched the dialog's negative button
    }

    private class ActionsAdapter extends ArrayAdapter<IUpdateManager.Action>
    {
        private final Context context;

        public ActionsAdapter(Context context)
        {
            super(context, R.layout.updates_row);
            this.context = context;
        }

        /**
         * Uses 1024-based units with one decimal. Example: 1536 gives log10(1536)/log10(1024) ≈
         * 1.06, which truncates to 1, and 1536/1024 = 1.5, giving "1.5 KB". 500 gives "500 B".
         * Zero or negative sizes give "0" with no unit.
         */
        private String getFileSize(long size)
        {
            if (size <= 0)
            {
                return "0";
            }
            final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is ignored and a new row is inflated every time, so no listener from an
            // earlier row is carried over.
            View row = inflater.inflate(R.layout.updates_row, parent, false);
            ImageView imageIcon = (ImageView) row.findViewById(R.id.imageIcon);
            TextView textTitle = (TextView) row.findViewById(R.id.textTitle);
            TextView textSubTitle = (TextView) row.findViewById(R.id.textViewStatus);
            TextView textSize = (TextView) row.findViewById(R.id.textViewSize);

            IUpdateManager.Action action = getItem(position);
            imageIcon.setImageDrawable(action.getIcon(App.instance().getUpdateManager(MainActivity.this.getBaseContext())));
            textTitle.setText(action.getTitle());
            textSubTitle.setText(action.getSubTitle());
            textSize.setText(getFileSize(action.getSize()));
            CheckBox checkbox = (CheckBox) row.findViewById(R.id.checkBox);
            // The tag ties the checkbox to its own action, which the listener reads back.
            checkbox.setTag(action);
            if (action.executable())
                checkbox.setChecked(true);
            else
                checkbox.setChecked(false);
            // The listener is attached after the initial setChecked, so the initial state does not
            // call setExecutable.
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked)
                {
                    IUpdateManager.Action action = (IUpdateManager.Action) button.getTag();
                    if (isChecked == false)
                        action.setExecutable(false);
                    else
                        action.setExecutable(true);
                }
            });
            return row;
        }
    }

    public void onRetry(View view)
    {
        App.instance().logFirebaseEvent("mainactivity_refresh");
        checkForUpdates();
    }

    public void onUpdate(View view)
    {
        App.instance().logFirebaseEvent("mainactivity_update");
        // On a mobile connection the update waits for the dialog. Only a positive answer reaches
        // doUpdates, and a negative one does nothing.
        if (is3GConnected())
        {
            // We are on 3G...
            this.confirm3GDialog();
        }
        else
        {
            // We are not on 3G really... !
            doUpdates();
        }
    }
}
