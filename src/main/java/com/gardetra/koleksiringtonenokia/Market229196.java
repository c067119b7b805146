/*
 * Reads the store sub-link from string resources and turns it into a pair of links for
 * MarketLauncher.openLink. The market is chosen by checking Amazon first, then an alternative
 * market, and otherwise building Play Store links.
 */
package com.gardetra.koleksiringtonenokia;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens the configured store link in the market available on the device.
 */
public class Market229196 {

    public void runIntent(Context ctx) {
        String subLink = ctx.getApplicationContext().getResources().getString(R.string.Market229196_sublink);
        if ( MarketLauncher.isAmazonMarket() == true) {
            String appId = MarketLauncher.extractAmazonAppId(subLink);
            // An empty id means no Amazon app id could be extracted from the sub-link, so a toast
            // is shown instead of opening anything.
            if ( appId.length() > 0 ) {
                MarketLauncher.openLink(ctx, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else
        if ( MarketLauncher.isAlternativeMarket() == true ) {
            String link = MarketLauncher.getAlternativeMarketLink(ctx, subLink);
            // When the link is null or empty, nothing is opened and no message is shown.
            if ( (link == null) || (link.equals("")) ) {
                // no link to open
            }
            else
            {
                MarketLauncher.openLink(ctx, link , link);
            }
        } else {
            String marketLink = "market://" + subLink;
            String webLink;
            if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
                webLink = "http://play.google.com/store/apps/" + subLink;
            } else if (subLink.startsWith("dev?")) {
                webLink = "https://play.google.com/store/apps/" + subLink;
            } else {
                webLink = "http://play.google.com/store/" + subLink;
            }
            MarketLauncher.openLink(ctx, marketLink, webLink);
        }
    }
}
