/*
 * Hosts a BrowserFragment full screen and passes it the launching Intent's extras as arguments. It
 * shows a "Download Complete" toast whenever the DownloadManager broadcasts a finished download
 * while the activity exists. The receiver is registered in onCreate and unregistered in onDestroy,
 * so the two calls must stay paired.
 */
package com.zenvinix.dpdroidcore.lib;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenvinix.dpdroidcore.R;

public class BrowserActivity extends AppCompatActivity {

    /**
     * Reacts to every download-complete broadcast; it does not check which download finished.
     */
    BroadcastReceiver onComplete=new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            Toast.makeText(ctxt, "Download Complete", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request to show "loading" progress wheel (not actual bar)
        try {
            // requestFeature must come before setContentView, or it throws. The catch absorbs any
            // setup failure, including a null action bar, and the activity continues.
            getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            setProgressBarIndeterminate(true);
            setContentView(R.layout.browser_activity);
            ActionBar actionbar = getSupportActionBar();
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.hide();
        }
        catch (Exception ex) {
            ex.getMessage();
        }

        // Handle Fragment
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new BrowserFragment();
            fragment.setArguments(bundle);
            ft.replace(R.id.content_frame, fragment);
            // Because the transaction is on the back stack, Back first removes the fragment and
            // leaves an empty frame before it can finish the activity.
            ft.addToBackStack(null);
            ft.commit();
        }

        // Registered here, so onDestroy's unregister would throw if onCreate stopped before this
        // line.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(onComplete);
        super.onDestroy();
    }
}
