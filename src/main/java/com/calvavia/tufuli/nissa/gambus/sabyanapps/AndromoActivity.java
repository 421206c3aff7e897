/*
 * Base activity that, on create, runs the subclass's content-view hook and then shows the Up arrow
 * when the screen is a detail screen or has a reachable parent. After onPostCreate it posts
 * onDelayedAdLoad to the decor view, so that hook runs later on the UI thread and is skipped if
 * the activity is finishing. When Up is pressed, ReachabilityChecker supplies the first listed
 * parent class that this app declares as an activity; that parent is brought forward and the
 * current screen closes.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: the content view hook, the action bar title, Up navigation to the parent
 * screen, and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs before the bar is fetched, so a bar put in place by the subclass's content
        // view is the one configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            // Both hooks default to false, so a subclass must override one of them to get the Up
            // arrow; when the toolbar is disabled, the bar is left as the theme made it.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after finish() was called, so the ad hook is skipped
                // for a screen that is closing.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = ReachabilityChecker.findParent(this, getParentClassNamesArray());
            if (parent != null) {
                Intent intent = new Intent().setComponent(parent);
                // CLEAR_TOP with SINGLE_TOP reuses a parent instance already in the task and
                // clears the screens above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // This runs whether or not a parent was found, so Up with no declared parent simply
            // closes this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether one of the parent screens is an activity of this app.
     */
    public static class ReachabilityChecker {

        public ReachabilityChecker() {
        }

        /**
         * navigationStyle is not read; the answer depends only on whether the activity lists a
         * parent that resolves.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            return activity instanceof AndromoActivity
                    && findParent(activity, ((AndromoActivity) activity).getParentClassNamesArray()) != null;
        }

        /**
         * The order of classNames is the priority: the first name that the package manager
         * resolves as an activity in this app's package wins, and a null or empty array gives
         * null.
         */
        static ComponentName findParent(Activity activity, String[] classNames) {
            for (String className : classNames != null ? classNames : new String[0]) {
                ComponentName name = new ComponentName(activity, className);
                try {
                    activity.getPackageManager().getActivityInfo(name, 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app; try the next
                }
            }
            return null;
        }
    }
}
