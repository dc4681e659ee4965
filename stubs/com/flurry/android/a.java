package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent (obfuscated names as the app calls them). It keeps the
 * session and its events in memory and sends nothing anywhere.
 */
public final class a {
    private static boolean active;
    private static final Map<String, String> properties = new HashMap<>();
    private static final List<String> events = new ArrayList<>();
    private static final List<Map<String, String>> eventParameters = new ArrayList<>();

    private a() {
    }

    /** Starts a session; the listener hears once that it started. */
    public static synchronized void a(Context context, b listener) {
        if (!active) {
            active = true;
            if (listener != null) {
                listener.a();
            }
        }
    }

    /** Whether a session is running. */
    public static synchronized boolean a() {
        return active;
    }

    /** Ends the session. */
    public static synchronized void b() {
        active = false;
    }

    /** Sets a session property. */
    public static synchronized void a(String key, String value) {
        properties.put(key, value);
    }

    /** Records an event with its parameters. */
    public static synchronized void a(String event, Map<String, String> parameters) {
        events.add(event);
        eventParameters.add(new HashMap<>(parameters));
    }

    public static synchronized List<String> events() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    public static synchronized Map<String, String> lastParameters(String event) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).equals(event)) {
                return eventParameters.get(i);
            }
        }
        return null;
    }
}
