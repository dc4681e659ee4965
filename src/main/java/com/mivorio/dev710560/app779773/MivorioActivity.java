package com.mivorio.dev710560.app779773;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: it sets the screen's content, puts the toolbar up as the action bar, shows
 * Up when the screen is listed by the launcher, and reports page views and the ad lifecycle.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go Up to the launcher: it can when the launcher lists its class.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String style) {
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the toolbar is set up, with its background and text colours; -1 means the
     * colour comes from the theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * The screens inflate their own menu and hand on here; callSuper also gives the menu to
     * Activity.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean callSuper) {
        return callSuper ? super.onCreateOptionsMenu(menu) : true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The launcher is below every screen in the task: clear back to it.
            Intent up = NavUtils.getParentActivityIntent(this);
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.trackPageView(getActivityTypeForAnalytics());
        AdFallbackManager.notifyStart(this);
    }

    @Override
    protected void onResume() {
        AdFallbackManager.prepareResume();
        super.onResume();
        AdFallbackManager.notifyResume(this);
    }

    @Override
    protected void onPause() {
        AdFallbackManager.preparePause();
        super.onPause();
        AdFallbackManager.notifyPause(this);
    }

    @Override
    protected void onStop() {
        AdFallbackManager.prepareStop();
        super.onStop();
    }
}
