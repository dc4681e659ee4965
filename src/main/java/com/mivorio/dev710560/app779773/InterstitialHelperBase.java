/*
 * Shared base for interstitial helpers: subclasses supply loading, showing and a display state,
 * and show runs a caller's action at the point that state names, before or after showing or on
 * stop or finish. Static fields hold process-wide state, among them one broadcast receiver that,
 * while registered, stores the CURRENT_ITEM of a Paused STATE_CHANGED broadcast when awaitingItem
 * is set. Each place that may run the action also calls AdManager.refresh.
 */
package com.mivorio.dev710560.app779773;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    /**
     * One receiver per process; null means not registered.
     */
    private static AudioServiceReceiver stateReceiver;

    /**
     * A second call while registered does nothing, so no duplicate receiver is added.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    /**
     * Clears the field even if unregistering fails, so a later register call creates a new
     * receiver.
     */
    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }

            stateReceiver = null;
        }
    }

    static Context appContext;
    static AudioItem currentItem;
    /**
     * Consumed and cleared by the receiver on the next Paused broadcast.
     */
    static boolean awaitingItem;

    static boolean loaded;
    boolean enabled = true;
    /**
     * Replaced by each show call, even if the previous action never ran.
     */
    private Runnable pendingAction;

    protected abstract boolean isLoaded();
    protected abstract boolean canShow(Activity activity);
    protected abstract boolean tryShow(Activity activity);
    protected abstract int currentState();
    protected abstract void load();

    protected void onResume() { }

    /**
     * e.g. BEFORE_SHOW runs the action before tryShow, AFTER_SHOW after a successful tryShow, and
     * ON_STOPPED or ON_FINISHED leave it for onStopped or onFinished; a failed tryShow runs it at
     * once whatever the state. currentState is read again after tryShow, so a state change during
     * showing counts.
     */
    public final boolean show(Activity activity, Runnable runnable) {
        pendingAction = runnable;
        if (currentState() == DisplayState.BEFORE_SHOW) {
            runPendingAction();
            AdManager.refresh();
        }
        boolean result = tryShow(activity);
        if (!result || currentState() == DisplayState.AFTER_SHOW) {
            runPendingAction();
            AdManager.refresh();
        }
        return result;
    }

    protected final void onStopped() {
        // A stop runs the action for both ON_STOPPED and ON_FINISHED; onFinished then finds it
        // already cleared.
        if (currentState() == DisplayState.ON_STOPPED || currentState() == DisplayState.ON_FINISHED)
            runPendingAction();
        // Ads refresh on every stop, whether or not an action ran.
        AdManager.refresh();
    }

    protected final void onFinished() {
        if (currentState() == DisplayState.ON_FINISHED)
            runPendingAction();
        AdManager.refresh();
    }

    // Runs the pending action at most once.
    private void runPendingAction() {
        if (pendingAction != null) {
            // Cleared only after run returns, so an action that throws stays pending.
            pendingAction.run();
            pendingAction = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app779773.broadcast.STATE_CHANGED".equals(action))
                return;
            String stateString = intent.getStringExtra("com.mivorio.dev710560.app779773.extra.STATE");
            // A missing or unknown state name, as another app may send, is ignored.
            if (!AudioService.PlaybackState.isName(stateString))
                return;
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            // Only Paused is acted on; every other state falls to default and changes nothing.
            switch (state) {
                case Paused:
                    // remember the item that was paused while one was awaited.
                    if (awaitingItem) {
                        currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev710560.app779773.extra.CURRENT_ITEM");
                        awaitingItem = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
