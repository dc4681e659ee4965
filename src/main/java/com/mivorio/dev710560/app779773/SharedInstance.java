/*
 * Holds one SharedInstance, created by the nested Holder's static initializer.
 */
package com.mivorio.dev710560.app779773;

public final class SharedInstance {
    private SharedInstance() {}

    static final class Holder {
        public static final SharedInstance INSTANCE = new SharedInstance();
    }
}
