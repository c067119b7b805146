/*
 * Drives Market229196.runIntent with a context whose resources return a chosen sublink, then reads
 * the URI of the activity the launcher started. runFor wraps the application so that
 * getApplicationContext and getResources both return the overriding objects, and reads the result
 * from the application's shadow. The static MarketLauncher.store selects the store. Tests that
 * change it rely on the @After method to put "google" back for the next test.
 */
package com.gardetra.koleksiringtonenokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MarketLauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void playStore() {
        // store is static and so outlives a single test. It is reset after every test, whatever
        // value the test set.
        MarketLauncher.store = "google";
    }

    private Uri runFor(final String subLink) throws Exception {
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                // Only the sublink resource is replaced. Every other id resolves normally,
                // including the toast text the amazon test compares.
                return id == R.string.Market229196_sublink ? subLink : super.getString(id);
            }
        };
        Context context = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returning this rather than the real application keeps the launcher on the
                // overridden resources even when it asks for the application context.
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
        new Market229196().runIntent(context);
        // Activities started through the wrapper are recorded on the application's shadow. A null
        // result means nothing was started, as in the toast case.
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getData();
    }

    @Test
    public void playLinksFallBackToTheWebPageForEachSublinkForm() throws Exception {
        assertEquals("http://play.google.com/store/apps/details?id=a.b", runFor("details?id=a.b").toString());
        assertEquals("http://play.google.com/store/apps/developer?id=Me", runFor("developer?id=Me").toString());
        // Of the four sublink forms, the dev? form is the only one expected over https.
        assertEquals("https://play.google.com/store/apps/dev?id=42", runFor("dev?id=42").toString());
        assertEquals("http://play.google.com/store/search?q=ringtone", runFor("search?q=ringtone").toString());
    }

    @Test
    public void aStoreAppTakesTheMarketLink() throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering an activity with a VIEW filter for the market scheme makes the package
        // manager report a handler. The launcher then keeps the market URI instead of falling back
        // to the web page.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("store.app", "store.app.Main"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("store.app", "store.app.Main"), filter);
        assertEquals("market://details?id=a.b", runFor("details?id=a.b").toString());
    }

    @Test
    public void amazonTakesTheAppIdOrShowsAToast() throws Exception {
        MarketLauncher.store = "amazon";
        assertEquals("http://www.amazon.com/gp/mas/dl/a.b", runFor("details?id=a.b").toString());
        // When store is "amazon", a developer sublink has no app id to use, so nothing starts and
        // a toast with unable_to_open_market_link is shown instead.
        assertNull(runFor("developer?name=Me"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
