/*
 * Opens the store page named by a string resource in the store MarketHelper detects, passing
 * openLink a primary link and a fallback; Amazon gets an app-scheme link with a web fallback, an
 * alternate store its resolved link twice, and the default case a market link with a Play web
 * fallback.
 */
package com.mivorio.dev710560.app779773;

import android.content.Context;
import android.widget.Toast;

@SuppressWarnings("unused")
public class Market241719 {

    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        String subLink = appContext.getResources().getString(R.string.Market241719_sublink);
        if (MarketHelper.isAmazonStore()) {
            String appId = MarketHelper.amazonAppId(subLink);
            // An empty id means the sublink gave no Amazon id, so a toast is shown instead of a
            // link.
            if (appId.length() > 0) {
                MarketHelper.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketHelper.isAlternateStore()) {
            String link = MarketHelper.resolveAlternate(context, subLink);
            // A null or empty alternate link is dropped silently, with no toast.
            if (link != null && !link.equals("")) {
                MarketHelper.openLink(context, link, link);
            }
        } else {
            String primary = "market://" + subLink;
            String fallback;
            if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
                fallback = "http://play.google.com/store/apps/" + subLink;
            } else if (subLink.startsWith("dev?")) {
                fallback = "https://play.google.com/store/apps/" + subLink;
            } else {
                fallback = "http://play.google.com/store/" + subLink;
            }
            MarketHelper.openLink(context, primary, fallback);
        }
    }
}
