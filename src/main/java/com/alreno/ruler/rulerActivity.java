/*
 * Hosts the Ruler view in landscape and wires its buttons and dialogs. onCreate loads the
 * "mysettings" preferences, increments a launch counter, picks the ruler's unit system and finds
 * the widgets, storing several of them in static fields. It then attaches touch listeners that
 * open Ruler's reference and settings dialogs, apply or cancel a calibration, or reset it.
 * Preference key "0" holds the unit mode, "Plus" controls the rating prompt and "startsCounter"
 * counts launches. The Back key first closes an open calibration, and otherwise needs two presses
 * to exit, the first showing either a rating prompt or a toast.
 */
package com.alreno.ruler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Locale;

public class rulerActivity extends Activity {

    public static DisplayMetrics displayMetrics;
    public static View blueLine;
    public static Button calibrateButton = null;
    public static ImageView toDefaultButton = null;
    public static SharedPreferences settings ;
    public static ImageView applyCalibButton = null;
    public static Button cancelCalibButton = null;
    public static ImageView settingsButton = null;
    /**
     * Set in onCreate. showResetDialog uses it as its dialog context.
     */
    public static rulerActivity instance = null;

    private static String tag = "";

    Ruler ruler = null;
    public boolean plusPromptEnabled = true;
    public static int defaultScale = 16;
    public static int scaleLimit = 50;
    /**
     * Unit mode stored under key "0": 0 selects centimetres, 1 fractional inches and 2 decimal
     * inches.
     */
    public static int unitMode = 0;

    /**
     * Launch count after this start's increment, so 1 on the very first launch.
     */
    public static int startsCounter=0;
    /**
     * True until the first Back press outside calibration. The next press then finishes the
     * activity.
     */
    public boolean exitArmed = true;
    Toast exitToast;

    /**
     * Runs once per onCreate and must come before the unit check, which relies on the incremented
     * count. Example: with no stored value, 0 + 1 = 1 is written back and kept in startsCounter.
     */
    private void loadSettings(SharedPreferences settings) {
        if (settings != null) {
            plusPromptEnabled = settings.getBoolean("Plus", true);
            unitMode=settings.getInt("0",0);
            startsCounter=settings.getInt("startsCounter",0);
            startsCounter=startsCounter+1;
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("startsCounter",startsCounter);
            editor.apply();
        }
    }

    private void setupTouchListeners() {
        // Every listener consumes ACTION_DOWN so that Android delivers the matching ACTION_UP to
        // it. The action runs on UP, like a click, and other events return false.
        calibrateButton.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {

                            case MotionEvent.ACTION_DOWN:

                                return true;
                            case MotionEvent.ACTION_UP:
                                ruler.showReferenceDialog();

                                return true;

                            default:
                                return false;
                        }
                    }
                });

        settingsButton.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {

                            case MotionEvent.ACTION_DOWN:
                                return true;

                            case MotionEvent.ACTION_UP:
                                ruler.showSettingsDialog();

                                return true;

                            default:
                                return false;
                        }
                    }
                });

        toDefaultButton.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Swaps in the pressed image on DOWN and restores the normal one
                                // on UP before asking to reset.
                                toDefaultButton.setImageResource(R.drawable.izmerit_push);
                                return true;
                            case MotionEvent.ACTION_UP:
                                toDefaultButton.setImageResource(R.drawable.izmerit);
                                showResetDialog();

                                return true;
                            default:
                                return false;
                        }
                    }
                });

        applyCalibButton.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {

                            case MotionEvent.ACTION_DOWN:
                                applyCalibButton.setImageResource(R.drawable.applybutton_active);
                                return true;

                            case MotionEvent.ACTION_UP:
                                applyCalibButton.setImageResource(R.drawable.applybutton_deactivate);
                                // calibrate runs before hideCalibration clears referenceChosen.
                                ruler.calibrate();

                                hideCalibration();
                                Toast.makeText(getApplicationContext(), getBaseContext().getString(R.string.rulerHasBeenCalibrated), Toast.LENGTH_SHORT).show();
                                return true;
                            default:
                                return false;
                        }
                    }
                });

        cancelCalibButton.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {

                            case MotionEvent.ACTION_DOWN:
                                return true;

                            case MotionEvent.ACTION_UP:
                                hideCalibration();
                                // Makes the settings button visible again, which also happens when
                                // Back closes a calibration.
                                settingsButton.setVisibility(View.VISIBLE);
                                return true;

                            default:
                                return false;
                        }
                    }
                });
    }

    /**
     * Hides the calibration buttons' layout (INVISIBLE keeps its space), clears the reference flag
     * and redraws the ruler so the reference display goes away.
     */
    private void hideCalibration() {
        LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.calibrateButtonLayout);
        buttonsLayout.setVisibility(View.INVISIBLE);
        ruler.referenceChosen = false;
        ruler.invalidate();
    }

    public void showPlusDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon96new);
        builder.setTitle(getBaseContext().getString(R.string.plusOneTitle));
        builder.setMessage(getBaseContext().getString(R.string.plusOne));
        // The positive button tries the store app's market: URI first. If no app handles it, it
        // opens the web store page instead.
        builder.setPositiveButton(getBaseContext().getString(R.string.plusYes),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    final String appPackageName = getBaseContext().getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    // Clearing "Plus" turns the prompt off from the next launch, when loadSettings
                    // reads it. The current session keeps plusPromptEnabled as it was.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("Plus", false);
                    editor.apply();
                }catch(NumberFormatException nfe)
                {
                    System.out.println("Could not parse " + nfe);
                }
            }
        });
        // "Not now" changes nothing, so the prompt can appear again on a later even-numbered
        // launch.
        builder.setNegativeButton(getBaseContext().getString(R.string.plusNotNow), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }

        });
        builder.show();
    }

    public void showResetDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(instance);



        builder.setTitle(instance.getString(R.string.resetcalibration));
        builder.setPositiveButton(instance.getString(R.string.apply), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // Confirming resets the calibration, redraws, then hides any open calibration
                // controls.
                ruler.resetCalibration();
                ruler.invalidate();
                hideCalibration();
            }
        });
        builder.setNegativeButton(instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The window feature must be requested before setContentView, which comes further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        displayMetrics = new DisplayMetrics();
        // Fills the static displayMetrics from the default display before the layout is inflated.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        settings = getSharedPreferences("mysettings", MODE_PRIVATE);
        loadSettings(settings);

        setContentView(R.layout.rulerlandscape);

        blueLine = findViewById(R.id.blueLine);
        blueLine.setVisibility(View.INVISIBLE);

        ruler = (Ruler) findViewById(R.id.ruler);

        calibrateButton = (Button) findViewById(R.id.calibrate);

        applyCalibButton = (ImageView) findViewById(R.id.applyCalib);
        applyCalibButton.setImageResource(R.drawable.applybutton_deactivate);


        cancelCalibButton = (Button) findViewById(R.id.cancelCalib);

        toDefaultButton = (ImageView) findViewById(R.id.toDefault);
        toDefaultButton.setImageResource(R.drawable.izmerit);


        settingsButton = (ImageView) findViewById(R.id.settingsVisibleButton);
        settingsButton.setImageResource(R.drawable.options);
        calibrateButton.setText(R.string.calibrate);
        cancelCalibButton.setText(R.string.cancel);

        // Check if the app was just installed.  If so, set the unit system based
        // on whether or not the country is set to US
        if (startsCounter <=1 ) {
            // Checks the locale's string form. "en_US" selects inches and stores mode 1, while any
            // other value, such as "en_GB", selects centimetres and stores mode 0.
            if(Locale.getDefault().toString().contains("en_US")){
                ruler.unit = Ruler.UnitSystem.INCH;
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("0", 1);
                editor.apply();
            }
            else{
                ruler.unit = Ruler.UnitSystem.CM;
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("0", 0);
                editor.apply();
            }
        }
        else{
            // Re-reads the stored mode. The three ifs are independent, and a value outside 0 to 2
            // leaves ruler.unit unchanged.
            unitMode=settings.getInt("0",0);
            if (unitMode == 0) {
                ruler.unit = Ruler.UnitSystem.CM;
            }
                if (unitMode==1){
                    ruler.unit = Ruler.UnitSystem.INCH;
                    // Modes 1 and 2 both use inches and differ only in the static
                    // Ruler.fractionalInches flag.
                    Ruler.fractionalInches = true;}
                    if (unitMode==2){
                        ruler.unit = Ruler.UnitSystem.INCH;
                        Ruler.fractionalInches = false;}


        }

        ruler.invalidate();

        // The reference names come from a string array, and the adapter shows each one as a simple
        // list row for the Ruler view to use.
        ruler.refObjectNames = getResources().getStringArray(R.array.reference_objects);

        ruler.refObjectAdapter = new ArrayAdapter<String>(instance, android.R.layout.simple_list_item_1, ruler.refObjectNames);


        // Listeners are attached only after every button field above is assigned, because they
        // refer to those fields.
        setupTouchListeners();
        Toast.makeText(getApplicationContext(), getBaseContext().getString(R.string.doubleTapToCallSettings), Toast.LENGTH_SHORT).show();


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle back button
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Check if the user wants to cancel a reference ruler using the back button and do so if necessary.  Otherwise exit the activity.
            if (ruler.referenceChosen) {
                // Back while a reference is chosen only closes the calibration and returns without
                // calling super, so the activity stays open.
                hideCalibration();
                settingsButton.setVisibility(View.VISIBLE);
                return false;
            } else {
                if (exitArmed) {

                    // The rating prompt replaces the toast on even launch counts while "Plus" is
                    // still true. Example: startsCounter 4 shows the dialog, 3 shows the toast.
                    if (plusPromptEnabled && (startsCounter % 2 == 0)) {
                        showPlusDialog();
                    } else {
                        // Cancels any earlier toast so that only one exit message is on screen.
                        if (exitToast != null) {
                            exitToast.cancel();
                        }
                        exitToast = Toast.makeText(getBaseContext(), getString(R.string.messagePressAgainToExit), Toast.LENGTH_SHORT);
                        exitToast.show();
                    }
                    // Disarming here means the next Back press reaches the finish below.
                    exitArmed = false;
                    return true;
                }

                if (exitToast != null) {
                    exitToast.cancel();
                }
                // The second press cancels the pending toast and finishes the activity before
                // passing the event to super.
                instance.finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
