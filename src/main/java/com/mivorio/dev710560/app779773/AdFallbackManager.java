/*
 * Coordinates a set of ad network objects held in static fields: it forwards Activity start,
 * resume and pause events to every network that has been created, and on request picks a fallback
 * network and loads its ad into a view found inside a given container. All state is class-wide, so
 * every AdFallbackManager instance shares the same networks and the same currentFallbackIndex.
 * resetFallback sets that index back to 0, and each loadNextFallback call advances it by one
 * before scanning. A network picked as fallback gets this manager as its fallbackListener before
 * loadAd runs.
 */
package com.mivorio.dev710560.app779773;

import android.app.Activity;
import android.view.View;

public final class AdFallbackManager implements AdFallbackListener {
    private static final boolean LOG_ENABLED = false;
    private static final boolean FORCE_FALLBACK_INDEX = false;
    /**
     * Inclusive upper bound of the fallback scan; with FORCE_FALLBACK_INDEX false this is
     * Math.max(0, 9) = 9.
     */
    private static final int MAX_FALLBACK_INDEX = Math.max(FORCE_FALLBACK_INDEX ? 1 : 0, 9);
    /**
     * Each network stays null until it is created, and every notify method skips null ones, so
     * lifecycle events reach only networks that already exist.
     */
    private static FirstAdNetwork firstNetwork;
    private static SecondAdNetwork secondNetwork;
    private static ThirdAdNetwork thirdNetwork;
    private static FourthAdNetwork fourthNetwork;
    private static FifthAdNetwork fifthNetwork;
    private static SixthAdNetwork sixthNetwork;
    private static SeventhAdNetwork seventhNetwork;
    private static EighthAdNetwork eighthNetwork;
    private static NinthAdNetwork ninthNetwork;
    private static TenthAdNetwork tenthNetwork;
    private static EleventhAdNetwork eleventhNetwork;
    /**
     * Position of the last fallback tried; 0 means none yet, because loadNextFallback increments
     * before its first check.
     */
    private static int currentFallbackIndex = 0;
    private static int firstNetworkIndex = -1;
    private static int secondNetworkIndex = -1;
    private static int thirdNetworkIndex = -1;
    private static int fourthNetworkIndex = -1;
    private static int fifthNetworkIndex = -1;
    private static int sixthNetworkIndex = 0;
    private static int seventhNetworkIndex = -1;
    private static int eighthNetworkIndex = -1;
    private static int ninthNetworkIndex = -1;
    private static int tenthNetworkIndex = -1;
    private static int eleventhNetworkIndex = -1;
    private static int firstNetworkFallbackIndex = -1;
    private static int secondNetworkFallbackIndex = -1;
    private static int thirdNetworkFallbackIndex = -1;
    private static int fourthNetworkFallbackIndex = -1;
    private static int fifthNetworkFallbackIndex = -1;
    private static int sixthNetworkFallbackIndex = -1;
    private static int seventhNetworkFallbackIndex = -1;
    private static int eighthNetworkFallbackIndex = -1;
    private static int ninthNetworkFallbackIndex = -1;
    private static int tenthNetworkFallbackIndex = -1;
    private static int eleventhNetworkFallbackIndex = -1;
    private static boolean fallbackEnabled = false;

    /**
     * Calls onStart on each non-null network in a fixed order, first through eleventh;
     * notifyResume and notifyPause follow the same pattern.
     */
    static void notifyStart(Activity activity) {
        if (firstNetwork != null) {
            firstNetwork.onStart(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.onStart(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onStart(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onStart(activity);
        }
        if (fifthNetwork != null) {
            fifthNetwork.onStart(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onStart(activity);
        }
        if (seventhNetwork != null) {
            seventhNetwork.onStart(activity);
        }
        if (eighthNetwork != null) {
            eighthNetwork.onStart(activity);
        }
        if (ninthNetwork != null) {
            ninthNetwork.onStart(activity);
        }
        if (tenthNetwork != null) {
            tenthNetwork.onStart(activity);
        }
        if (eleventhNetwork != null) {
            eleventhNetwork.onStart(activity);
        }
    }

    static void prepareResume() {
    }

    static void notifyResume(Activity activity) {
        if (firstNetwork != null) {
            firstNetwork.onResume(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.onResume(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onResume(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onResume(activity);
        }
        if (fifthNetwork != null) {
            fifthNetwork.onResume(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onResume(activity);
        }
        if (seventhNetwork != null) {
            seventhNetwork.onResume(activity);
        }
        if (eighthNetwork != null) {
            eighthNetwork.onResume(activity);
        }
        if (ninthNetwork != null) {
            ninthNetwork.onResume(activity);
        }
        if (tenthNetwork != null) {
            tenthNetwork.onResume(activity);
        }
        if (eleventhNetwork != null) {
            eleventhNetwork.onResume(activity);
        }
    }

    static void preparePause() {
    }

    static void notifyPause(Activity activity) {
        if (firstNetwork != null) {
            firstNetwork.onPause(activity);
        }
        if (secondNetwork != null) {
            secondNetwork.onPause(activity);
        }
        if (thirdNetwork != null) {
            thirdNetwork.onPause(activity);
        }
        if (fourthNetwork != null) {
            fourthNetwork.onPause(activity);
        }
        if (fifthNetwork != null) {
            fifthNetwork.onPause(activity);
        }
        if (sixthNetwork != null) {
            sixthNetwork.onPause(activity);
        }
        if (seventhNetwork != null) {
            seventhNetwork.onPause(activity);
        }
        if (eighthNetwork != null) {
            eighthNetwork.onPause(activity);
        }
        if (ninthNetwork != null) {
            ninthNetwork.onPause(activity);
        }
        if (tenthNetwork != null) {
            tenthNetwork.onPause(activity);
        }
        if (eleventhNetwork != null) {
            eleventhNetwork.onPause(activity);
        }
    }

    static void prepareStop() {
    }

    /**
     * After a reset, the next loadNextFallback call starts scanning at index 1 again.
     */
    @Override
    public final void resetFallback() {
        new StringBuilder("resetting mCurrentFallbackIndex from ").append(currentFallbackIndex).append(" to 0");
        currentFallbackIndex = 0;
    }

    /**
     * Advances the fallback position, chooses a network for it, and loads that network's ad into a
     * view found in container.
     */
    @Override
    public final void loadNextFallback(Activity activity, View container) {
        // A null container skips everything, including the increment, so currentFallbackIndex is
        // left unchanged.
        if (container != null) {
            AdNetwork adView = null;
            new StringBuilder("getNextFallbackNetwork - mCurrentFallbackIndex is: ").append(currentFallbackIndex);
            new StringBuilder("getNextFallbackNetwork starting from: ").append(currentFallbackIndex + 1);
            // Incrementing first makes each call resume one past the previous position; e.g. from
            // 0 the scan covers 1 to 9, and from 9 the loop body does not run because 10 exceeds
            // MAX_FALLBACK_INDEX.
            currentFallbackIndex++;
            for (int fallbackIndex = currentFallbackIndex; fallbackIndex <= MAX_FALLBACK_INDEX; fallbackIndex++) {
                // The sixth network is chosen only when FORCE_FALLBACK_INDEX is true and the index
                // equals -1; it is created on first use, reused afterwards, and its index becomes
                // the current position.
                if (FORCE_FALLBACK_INDEX && fallbackIndex == -1) {
                    currentFallbackIndex = fallbackIndex;
                    if (sixthNetwork == null) {
                        sixthNetwork = new SixthAdNetwork();
                    }
                    adView = sixthNetwork;
                    break;
                }
            }
            // When no network was chosen, adView stays null and both following blocks are skipped.
            if (adView != null) {
                // These are set before loadAd, so the network already has this manager as its
                // listener and is marked as a fallback while it loads.
                adView.fallbackListener = this;
                adView.isFallback = true;
            }
            if (adView != null) {
                // The ad goes into the view that ViewFinder.find returns for container and the
                // network's container id; a null result means no ad is loaded.
                View bannerContainer = ViewFinder.find(container, adView.getContainerId());
                if (bannerContainer != null) {
                    adView.loadAd(activity, bannerContainer);
                }
            }
        }
    }
}
