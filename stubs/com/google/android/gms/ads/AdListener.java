// Stand-in for the ads SDK's ad listener, with only the callbacks StartScreen overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    /** An ad loaded. */
    public void a() {
    }

    /** The ad closed. */
    public void c() {
    }
}
