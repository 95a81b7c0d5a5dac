/*
 * Base activity that builds a navigation drawer from the configuration its subclass returns.
 * onCreate sets the layout, adapter, shadow and toggle, and a row tap goes through selectItem to
 * the subclass's onNavItemSelected. The ActionBarDrawerToggle is kept in step with the drawer
 * through onPostCreate, configuration changes and home-button presses.
 */
package com.zenvinix.dpdroidcore.lib.navdrawer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * An activity with a navigation drawer built from getNavDrawerConfiguration(); tapping a row
 * closes the drawer and calls onNavItemSelected with that row's id.
 */
public abstract class AbstractNavDrawerActivity extends AppCompatActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavDrawerActivityConfiguration navConf;

    protected abstract NavDrawerActivityConfiguration getNavDrawerConfiguration();

    protected abstract void onNavItemSelected(int id);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getNavDrawerConfiguration runs before setContentView, so a subclass must be able to
        // build it without its views.
        navConf = getNavDrawerConfiguration();
        setContentView(navConf.getMainLayout());

        mDrawerLayout = findViewById(navConf.getDrawerLayoutId());
        mDrawerList = findViewById(navConf.getLeftDrawerId());
        mDrawerList.setAdapter(navConf.getBaseAdapter());
        mDrawerList.setOnItemClickListener((parent, view, position, id) -> selectItem(position));
        mDrawerLayout.setDrawerShadow(navConf.getDrawerShadow(), GravityCompat.START);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                navConf.getDrawerOpenDesc(), navConf.getDrawerCloseDesc());
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the state is restored makes the toolbar indicator match whether the drawer
        // was left open or closed.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home-button tap that opens or closes the drawer; other items
        // fall through to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public void selectItem(int position) {
        // The position indexes the configuration's item array, so that array must list the rows in
        // the same order as the adapter.
        NavDrawerItem selectedItem = navConf.getNavItems()[position];
        onNavItemSelected(selectedItem.getId());
        mDrawerList.setItemChecked(position, true);
        // Only a NavMenuItem created with updateActionBarTitle set renames the activity; headers
        // and sections never do.
        if (selectedItem instanceof NavMenuItem && ((NavMenuItem) selectedItem).updateActionBarTitle()) {
            setTitle(selectedItem.getLabel());
        }
        mDrawerLayout.closeDrawer(mDrawerList);
    }
}
