package com.mivorio.dev710560.app779773;

import android.net.Uri;

/**
 * Reads and rewrites the links the website screens hand to other apps.
 */
final class UriUtils {
    private static final int DISPLAY_LENGTH = 50;

    private UriUtils() {
    }

    /** Whether the link is one of the app's own mivorio: links. */
    static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** The link as the user reads it, with escapes decoded. */
    static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** The tel: link of the number a tel link names, without its query or fragment. */
    static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }

    /**
     * The code marks the kind of link (5432 dial, text and store links, 5418 mail and map links,
     * 5383 video links) for tracking; this build tracks nothing, so the link is returned as it is.
     */
    static Uri tagUri(Uri uri, int code) {
        return uri;
    }

    /** Whether the link is one of the site's own pages, which the WebView loads itself. */
    static boolean isInlineContent(Uri uri) {
        return "file".equals(uri.getScheme());
    }

    /** The link without its query parameters. */
    static Uri stripParameters(Uri uri) {
        return uri.buildUpon().clearQuery().build();
    }

    /** Text cut to 50 characters, the last three of them "...", so a long link fits a toast. */
    static String formatForDisplay(String text) {
        if (text.length() > DISPLAY_LENGTH) {
            return text.substring(0, DISPLAY_LENGTH - 3) + "...";
        }
        return text;
    }
}
