package com.cydevia.lagucoldplay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import hotchemi.android.rate.AppRate;

/**
 * Base of the app's screens: content, toolbar, Up button, rating prompt and settings.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    private static final int MENU_SETTINGS = 0x5e7 ;

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView() ;

    protected abstract String getActivityTitleForAnalytics() ;

    protected abstract String getActivityTypeForAnalytics() ;

    protected abstract boolean isToolbarEnabled() ;

    protected abstract boolean getHandleCustomWindowColor() ;

    protected abstract boolean isDetailActivity() ;

    public abstract String[] getParentClassNamesArray() ;

    protected abstract boolean isParentReachable() ;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState) ;

        setContentView() ;

        if (isToolbarEnabled())
        {
            Toolbar toolbar = findViewById(R.id.toolbar) ;
            if (toolbar != null) setSupportActionBar(toolbar) ;
        }
        ActionBar actionBar = getSupportActionBar() ;
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable()) ;

        Analytics.track(getActivityTypeForAnalytics(), "ScreenView", getActivityTitleForAnalytics()) ;

        AppRate.showRateDialogIfMeetsConditions(this) ;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState) ;

        // The screen's own views exist by now. A screen that doesn't handle custom window colours
        // gets none, and keeps the theme's.
        if (getHandleCustomWindowColor()) onToolbarSwatchReady(ThemeAttributes.getAttrColor(this, R.attr.colorPrimary), ThemeAttributes.getAttrColor(this, R.attr.colorPrimaryDark)) ;
        else onToolbarSwatchReady(-1, -1) ;
    }

    protected void setToolbarTitle(int titleId)
    {
        ActionBar actionBar = getSupportActionBar() ;
        if (actionBar != null) actionBar.setTitle(titleId) ;
        else setTitle(titleId) ;
    }

    /**
     * Called once the toolbar colours are known, -1 for a colour the theme doesn't give.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
    {
    }

    /**
     * Called when ads may be loaded after the screen has settled.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Adds a Settings item when asked to.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSettings)
    {
        if (addSettings) menu.add(Menu.NONE, MENU_SETTINGS, Menu.CATEGORY_SECONDARY, R.string.settings) ;
        return super.onCreateOptionsMenu(menu) ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == MENU_SETTINGS)
        {
            AndromoPreferencesFragment fragment = new AndromoPreferencesFragment() ;
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).addToBackStack(null).commit() ;
            getSupportFragmentManager().executePendingTransactions() ;
            if (fragment.getView() != null) fragment.getView().setBackgroundColor(ThemeAttributes.getAttrColor(this, android.R.attr.colorBackground)) ;
            return true ;
        }
        if (item.getItemId() == android.R.id.home)
        {
            finish() ;
            return true ;
        }
        return super.onOptionsItemSelected(item) ;
    }

    /**
     * Tells whether a parent screen can be reached.
     */
    public static class ParentChecker
    {
        /**
         * True when the activity's parent class names name another activity that the app declares.
         */
        public boolean isReachable(Activity activity, String style)
        {
            if (! (activity instanceof AndromoActivity)) return false ;
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray() ;
            for (int i = 0 ; names != null && i < names.length ; i++)
            {
                if (names[i] == null || names[i].equals(activity.getClass().getName())) continue ;
                try
                {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, names[i]), 0) ;
                    return true ;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Not declared by the app.
                }
            }
            return false ;
        }
    }
}
