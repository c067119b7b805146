/*
 * Gives each content screen a shared start-up. onCreate lets the subclass set its layout before it
 * reads the action bar. Up is turned on only when the subclass reports its parent as reachable and
 * names at least one parent class. The theme's primary colour and inverse primary text colour then
 * go to onToolbarSwatchReady. A tap on Up relaunches the first named parent and closes this
 * screen, and every other menu item goes to the superclass.
 */
package com.gardetra.koleksiringtonenokia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's content screens: it lays out the subclass's content, titles the action
 * bar, colours it and offers Up to the parent screen that the subclass names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    /** Called with the action bar's colour and its text colour once they are known. */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // With no bar, or with the toolbar off, Up is left as the theme set it. With both present,
        // Up shows only when isParentReachable is true and the parent array is non-empty, which is
        // the same check onOptionsItemSelected makes.
        if (actionBar != null && isToolbarEnabled()) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
        }
        // A missing attribute gives the default -1 from getColor, which as an ARGB int is opaque
        // white, and it is passed on unchanged.
        TypedArray colors = obtainStyledAttributes(new int[] {android.support.v7.appcompat.R.attr.colorPrimary,
                android.R.attr.textColorPrimaryInverse});
        onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
        // Both colours are read before recycle, because a recycled TypedArray must not be read
        // again.
        colors.recycle();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Ends the subclass's menu set-up; the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Only the first parent name is used. An empty array leaves the home item to the
            // superclass.
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0) {
                Intent up = new Intent().setComponent(new ComponentName(this, parents[0]));
                // CLEAR_TOP removes any screens above an existing parent instance, and SINGLE_TOP
                // reuses that instance instead of creating a new one. finish then drops this
                // screen either way.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether the context's theme is of the given style family; "material" is a theme that
     * gives a primary colour to the action bar.
     */
    static class ThemeChecker {

        /**
         * Only "material" can give true, and the test is only whether the theme defines
         * colorPrimary. For example, isTheme(context, "holo") is always false.
         */
        boolean isTheme(Context context, String style) {
            if (!"material".equals(style)) {
                return false;
            }
            TypedArray attributes = context.obtainStyledAttributes(new int[] {android.support.v7.appcompat.R.attr.colorPrimary});
            boolean material = attributes.hasValue(0);
            attributes.recycle();
            return material;
        }
    }
}
