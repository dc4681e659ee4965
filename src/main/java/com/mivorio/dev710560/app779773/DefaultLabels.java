package com.mivorio.dev710560.app779773;

import android.content.Context;

/**
 * The label the screens share when they have no track title to share.
 */
final class DefaultLabels {
    private DefaultLabels() {
    }

    /** The string labelRes names, or the app's own name when it names none (-1). */
    static String getLabel(Context context, int labelRes) {
        if (labelRes > 0) {
            return context.getString(labelRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
