package com.mivorio.dev710560.app779773;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Arrays;

/**
 * Opens store links, web pages and the app's own mivorio: links.
 */
final class MarketHelper {
    private MarketHelper() {
    }

    /** This build is published on Google Play, not in the Amazon store. */
    static boolean isAmazonStore() {
        return false;
    }

    /** This build has no alternate store. */
    static boolean isAlternateStore() {
        return false;
    }

    /** The app id of a "details?id=..." link, or "" when it names none. */
    static String amazonAppId(String subLink) {
        String id = Uri.parse("market://" + subLink).getQueryParameter("id");
        return id == null ? "" : id;
    }

    /** The link of the alternate store; there is none. */
    static String resolveAlternate(Context context, String subLink) {
        return null;
    }

    /**
     * Opens the primary link, or the fallback link when no app takes the primary one. Returns
     * false, after a toast, when neither opens.
     */
    static boolean openLink(Context context, String primaryUri, String fallbackUrl) {
        try {
            openUrl(context, primaryUri);
            return true;
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, fallbackUrl);
                return true;
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.no_app_found_to_open_market_link, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    /** Views the URL in another app; throws ActivityNotFoundException when none takes it. */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens a mivorio://Screen/page link on that screen of this app, with the page as its
     * NAVIGATION_PAGE. Returns false when the link names no screen of the launcher.
     */
    static boolean openUri(Activity activity, Uri uri) {
        String className = activity.getPackageName() + "." + uri.getHost();
        if (!Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes)).contains(className)) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, className);
        intent.putExtra("com.mivorio.dev710560.app779773.NAVIGATION_PAGE", uri.getPath());
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** An intent that writes a text message to the sms: or smsto: recipient of the link. */
    static Intent createIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + uri.getSchemeSpecificPart()));
    }
}
