/*
 * Splash screen that shows a 15-second linear progress bar while an interstitial ad loads, then
 * hands off to rulerActivity. onCreate builds the animator first, then creates the ad and sends
 * its request, so the ad callbacks always find progressAnimator. A finished or failed ad load
 * jumps the animator to its end, and the animator's end listener either shows the ad or goes
 * straight to the ruler. Closing the ad also opens the ruler. The paused flag, set in onPause and
 * cleared in onResume, stops the end listener from navigating while the screen is in the
 * background.
 */
package com.alreno.ruler;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class StartScreen extends Activity {
    public InterstitialAd interstitialAd;
    public Activity activity;
    public ProgressBar progressBar;
    public ObjectAnimator progressAnimator;
    /**
     * When true, requestAd registers a fixed test device on the request.
     */
    public boolean testDeviceEnabled = true;
    /**
     * Used both as the animator's length and as the target time for skipping to its end.
     */
    public int animationDuration = 15000; //15 seconds;
    /**
     * Set by onPause so that an animation ending in the background does nothing, and so that
     * onResume knows to restart it.
     */
    public boolean paused = false;
    public int counter=0;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start_screen);
        this.activity = this;

        startProgressAnimation();
        loadAd();
        requestAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused=true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A paused splash restarts at 15000 - 4000 = 11000 ms, so the bar shows about 73% and the
        // end listener runs after roughly 4 more seconds.
        if (paused) {
            progressAnimator.start();
            progressAnimator.setCurrentPlayTime(animationDuration-4000);
            paused = false;
        }
    }

    private void startProgressAnimation() {
        progressBar = (ProgressBar) findViewById(R.id.pb_loading);
        // Animates the bar's "progress" property from 0 to 100 over animationDuration.
        progressAnimator = ObjectAnimator.ofInt (progressBar, "progress", 0, 100);
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // An ad that has not loaded by the end is skipped and the ruler opens directly. A
                // loaded ad is shown, and onAdClosed then opens the ruler.
                if (!paused) {
                    if(!interstitialAd.isLoaded()){
                        // Finishing the splash keeps it off the back stack, so Back from the ruler
                        // does not return here.
                        activity.finish();
                        openRuler();
                    }else {
                        interstitialAd.show();

                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        progressAnimator.setDuration(animationDuration);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();
    }

    public void loadAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(StartScreen.this.getBaseContext().getString(R.string.admob_publisher_inter_id));
        interstitialAd.setAdListener(new AdListener() {


            @Override
            public void onAdFailedToLoad(int errorCode) {
                // On failure, the remaining wait is skipped so the user goes to the ruler without
                // waiting out the 15 seconds.
                progressAnimator.setCurrentPlayTime(animationDuration);
            }


            @Override
            public void onAdClosed() {
                activity.finish();
                openRuler();

            }

            @Override
            public void onAdLoaded() {
                // Once the ad is ready, the animator jumps to its end, and the end listener finds
                // isLoaded() true and shows the ad.
                progressAnimator.setCurrentPlayTime(animationDuration);
            }

        });

    }

    public  void openRuler() {
        Intent intent = new Intent(StartScreen.this,
                rulerActivity.class);
        startActivity(intent);
    }

    public void requestAd() {

        // Guards against a null ad object if requestAd is called before loadAd. In onCreate,
        // loadAd has already run.
        if(interstitialAd==null){
            loadAd();
        }
        AdRequest adRequest;
        if(testDeviceEnabled){
            adRequest = new AdRequest.Builder()
                    .addTestDevice("E40F5821B32E52C76EC82573A659B83F")
                    .build();

        }else{
            adRequest = new AdRequest.Builder().build();
        }
        interstitialAd.loadAd(adRequest);

    }
}
