// Stand-in for the OneSignal push SDK (com.onesignal.OneSignal), which no package registry serves:
// it keeps the subscription choice it is given and sends nothing anywhere.
package com.onesignal;

public final class OneSignal {
    private static boolean subscribed = true;

    public static void setSubscription(boolean enable) {
        subscribed = enable;
    }

    /** The last subscription choice, so a test can see it. */
    public static boolean isSubscribed() {
        return subscribed;
    }
}
