/*
 * Controls the gateway service from the main screen. onCreate sets the app version as the title,
 * clears the stored session and checks location and storage permissions. Once all of them are
 * granted, either at once or in the request callback, it installs the toolbar, wires the gateway
 * switch to start or stop GatewayService, starts the service and leaves the screen after 100 ms.
 * Between onStart and onStop the activity binds to the service to obtain its instance. Between
 * onResume and onPause it keeps a receiver registered on the LocalBroadcast channel.
 */
package com.cyvitix.tag_sync.ui.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import broadcast.LocalBroadcast;
import app.tagbox.AppUtils;
import prefs.AppPrefs;
import ui.AppIds;
import ui.AppLayouts;
import ui.AppMenus;

import com.cyvitix.tag_sync.services.GatewayService;
import com.cyvitix.tag_sync.ui.views.CompoundCtrlTvTv;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ViewPager viewPager;
    private Switch gatewaySwitch;
    private CompoundCtrlTvTv deviceStatusView;
    /**
     * Set from the binder when the bind connects; it stays null until the service is running,
     * because binding does not create it.
     */
    public GatewayService gatewayService;
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    /**
     * True between onServiceConnected and either a disconnect or onStop.
     */
    public boolean serviceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes GatewayService returns its LocalBinder from onBind; any other binder type
            // throws ClassCastException here.
            GatewayService.LocalBinder binder = (GatewayService.LocalBinder) service;
            gatewayService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Collects whichever of fine location, read storage and write storage are not yet granted and
     * requests them together under code 87. It returns false when a request was made, in which
     * case the answer arrives later in onRequestPermissionsResult.
     */
    private boolean checkPermissions() {
        int readStoragePermission = ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE);

        int writeStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int locationPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 87);
            return false;
        }
        return true;
    }

    /**
     * Called from onResume and undone in onPause, so the receiver is only registered while the
     * screen is in the foreground.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter("GatewayServiceMessage");
        filter.addAction("GatewayServiceOutputMessage");
        filter.addAction("PeripheralStatus");
        filter.addAction("LocationData");
        filter.addAction("com.cyvitix.intent.logout");
        LocalBroadcast.getInstance(this).registerReceiver(statusReceiver, filter);
    }

    /**
     * Programmatic setChecked calls fire this too. When startGateway's delayed check unchecks the
     * switch, stopGateway runs and does nothing, because the service is not running.
     */
    private void setupSwitchListener() {
        gatewaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    startGateway();
                } else {
                    stopGateway();
                }
            }
        });
    }

    private void bindViews() {
        viewPager = findViewById(AppIds.VIEW_PAGER);
        toolbar = findViewById(AppIds.TOOLBAR);
        gatewaySwitch = findViewById(AppIds.GATEWAY_SWITCH);
        deviceStatusView = findViewById(AppIds.DEVICE_STATUS);
    }

    /**
     * Starts the service only if AppUtils does not report it running. The switch is disabled for
     * one second, after which the status reads Running or Unable to start (unchecking the switch)
     * and the switch is re-enabled.
     */
    public void startGateway() {
        if (!AppUtils.isServiceRunning(this, GatewayService.class)) {
            Intent serviceIntent = new Intent(this, GatewayService.class);
            // From Android O a service started from the app must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            gatewaySwitch.setEnabled(false);
            // A Handler built without a Looper uses the current thread's; here that is the main
            // thread, so the delayed check can touch the views.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (AppUtils.isServiceRunning(MainActivity.this, GatewayService.class)) {
                        deviceStatusView.setValue("Running");
                    } else {
                        deviceStatusView.setValue("Unable to start");
                        gatewaySwitch.setChecked(false);
                    }
                    gatewaySwitch.setEnabled(true);
                }
            }, 1000);
        } else {
            deviceStatusView.setValue("Running");
        }
    }

    /**
     * Sends a stop request only when AppUtils reports the service running.
     */
    public void stopGateway() {
        if (AppUtils.isServiceRunning(this, GatewayService.class)) {
            Intent serviceIntent = new Intent(this, GatewayService.class);
            stopService(serviceIntent);

            AppUtils.Callback callback = new AppUtils.Callback() {
                @Override
                public void call() {
                    Log.d("delay", "true");
                }
            };
            AppUtils.runDelayedSeconds(3, callback);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppLayouts.MAIN);

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            setTitle(version);
            Log.d("gateway version", version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AppPrefs appPrefs = new AppPrefs(this);
        // Each creation of this screen drops the stored session value.
        appPrefs.remove(AppPrefs.SESSION_KEY);

        bindViews();
        // With everything already granted, it calls the result handler directly with empty arrays.
        // The empty grant loop leaves hasPermission true, so the same setup path runs as after a
        // granted request.
        if (checkPermissions()) {
            onRequestPermissionsResult(87, new String[0], new int[0]);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppMenus.MAIN, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == AppIds.ACTION_SETTINGS) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LocalBroadcast.getInstance(this).unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean hasPermission = true;
        switch (requestCode) {
            case 87: {
                Log.d("permissionLen", grantResults.length+"");
                // hasPermission ends true only if every entry is granted, and stays false once one
                // is not. For example, {GRANTED, DENIED, GRANTED} gives false.
                for(int i = 0; i < grantResults.length; i++){
                    if (hasPermission && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        hasPermission = true;
                    } else {
                        hasPermission = false;
                    }
                }
                if(hasPermission){
                    Log.d("permissionLen", "TRUE");
                    // The toolbar and the switch listener are only set up here, so the switch does
                    // nothing until permissions are granted.
                    setSupportActionBar(toolbar);
                    setupSwitchListener();
                    startGateway();

                    try {
                        // After 100 ms the default back handling runs. The gateway was started
                        // rather than only bound, so it does not depend on this screen staying
                        // open.
                        AppUtils.runDelayedMillis(100, new AppUtils.Callback() {
                            @Override
                            public void call() {
                                Log.d("delay", "true");
                                onBackPressed();
                            }
                        });
                    } catch (Exception e) {
                    }
                } else {
                    // Asked again only while one denied permission may still be granted; one
                    // denied for good comes back at once and would repeat the request forever.
                    for (String permission : permissions) {
                        if (shouldShowRequestPermissionRationale(permission)) {
                            checkPermissions();
                            break;
                        }
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause.
        registerReceivers();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Flags 0 means the bind does not create the service: onServiceConnected only fires once
        // GatewayService is running.
        bindService(new Intent(this, GatewayService.class), serviceConnection, 0);
    }

    @Override
    public void onStop() {
        // Unbinding does not call onServiceDisconnected, so serviceBound is cleared by hand here.
        unbindService(serviceConnection);
        serviceBound = false;
        super.onStop();
    }
}
