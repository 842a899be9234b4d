// Stand-in for Google Analytics v3's GAServiceManager (not served here): dispatches nothing.
package com.google.analytics.tracking.android;

public final class GAServiceManager {

    private static final GAServiceManager INSTANCE = new GAServiceManager();

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    public void setDispatchPeriod(int seconds) {
    }
}
