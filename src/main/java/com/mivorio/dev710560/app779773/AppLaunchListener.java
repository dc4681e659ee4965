/*
 * Implements b's a() callback by passing the package name to a.a, then sending an app_launch event
 * carrying that package name.
 */
package com.mivorio.dev710560.app779773;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements com.flurry.android.b {
    @Override
    public final void a() {
        a.a("package_name", "com.mivorio.dev710560.app779773");
        Map<String, String> params = new HashMap<>();
        params.put("package_name", "com.mivorio.dev710560.app779773");
        a.a("app_launch", params);
    }
}
