/*
 * Robolectric tests drive rulerActivity on a landscape 800x400 dp screen with native graphics, so
 * drawing the window into a bitmap gives real pixels to check. The helpers launch the activity and
 * render its decor view, build touch events with one pointer per x coordinate, and press buttons
 * on the latest AlertDialog, then drain the main looper. State passes between steps through the
 * "mysettings" preferences, the calibration file on external storage, and static fields of Ruler
 * and rulerActivity. Each test sets Ruler.fractionalInches itself wherever an assertion depends on
 * it.
 */
package com.alreno.ruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulerActivityTest {

    /**
     * Captured when the test instance is built, so restoreLocale can undo Locale.UK, which
     * Locale.setDefault sets for the whole JVM.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    /**
     * Key "0" holds the unit mode, 0 for cm, 1 for fractional inches and 2 for decimal inches, as
     * the tests below show; "startsCounter" and "Plus" drive the rating prompt.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", Context.MODE_PRIVATE);
    }

    private static File calibrationFile() {
        // Tests check whether this file exists to tell whether a calibration was written.
        return new File(Environment.getExternalStorageDirectory(), "Acme Measure/Calibrate/CalibrateData.txt");
    }

    /**
     * setup() carries the activity through create, start, resume and visible; one draw pass then
     * fills fields that Ruler sets while drawing, such as valueText.
     */
    private static rulerActivity launch() {
        rulerActivity activity = Robolectric.buildActivity(rulerActivity.class).setup().get();
        draw(activity);
        return activity;
    }

    private static Bitmap draw(rulerActivity activity) {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since Bitmap.createBitmap throws on a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Pointer ids run 0..n-1 and every pointer sits at y=200, so only x matters; the trailing
     * arguments set meta state, buttons, precision 1, device, edge flags, source and flags.
     */
    private static MotionEvent event(long time, int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        return MotionEvent.obtain(0, time, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void tap(View button) {
        // A down and an up at the same time and at x=1 in the button's own coordinates count as a
        // click.
        button.dispatchTouchEvent(event(0, MotionEvent.ACTION_DOWN, 1));
        button.dispatchTouchEvent(event(0, MotionEvent.ACTION_UP, 1));
    }

    private static void pickReference(int position) {
        tap(rulerActivity.calibrateButton);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
        // The position doubles as the row id; the row picks the reference object the calibration
        // will use.
        list.performItemClick(null, position, position);
    }

    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Runs the work the click handler posted to the main thread before any assertion reads its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void doubleTap(Ruler ruler) {
        long t = SystemClock.uptimeMillis();
        // The second down comes 150 ms after the first and 100 ms after the first up, well inside
        // Android's default 300 ms double-tap timeout.
        ruler.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 400));
        ruler.dispatchTouchEvent(event(t + 50, MotionEvent.ACTION_UP, 400));
        ruler.dispatchTouchEvent(event(t + 150, MotionEvent.ACTION_DOWN, 400));
        ruler.dispatchTouchEvent(event(t + 200, MotionEvent.ACTION_UP, 400));
    }

    private static boolean back(rulerActivity activity) {
        // The result is onKeyDown's own value, where true means the activity consumed the key.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void screenOpensWithTicksMarkersAndLength() {
        rulerActivity activity = launch();
        Ruler ruler = activity.ruler;
        Bitmap screen = draw(activity);

        int[] onRuler = new int[2];
        ruler.getLocationInWindow(onRuler);
        assertEquals(ruler.getWidth() / 4f, ruler.markerPositions[0], 0.01f);
        assertEquals(ruler.getWidth() * 3 / 4f, ruler.markerPositions[1], 0.01f);
        // Pixels 100 px below the ruler's top are red at each marker and white halfway between
        // them.
        assertEquals(Color.RED, screen.getPixel(onRuler[0] + (int) ruler.markerPositions[0], onRuler[1] + 100));
        assertEquals(Color.RED, screen.getPixel(onRuler[0] + (int) ruler.markerPositions[1], onRuler[1] + 100));
        assertEquals(Color.WHITE, screen.getPixel(onRuler[0] + ruler.getWidth() / 2, onRuler[1] + 100));
        int tickPixels = 0;
        for (int x = 0; x < ruler.getWidth(); x++)
            if (Color.red(screen.getPixel(onRuler[0] + x, onRuler[1] + 2)) < 128) tickPixels++;
        assertTrue("ticks along the top edge", tickPixels > 10);
        float inches = ruler.getWidth() / 2f / activity.getResources().getDisplayMetrics().xdpi;
        assertEquals(inches, ruler.measuredLength, 0.001f);
    }

    @Test
    public void firstLaunchUnitFollowsLocaleThenSavedModeIsTaken() {
        // Robolectric's default locale uses inches, which is saved as mode 1; with Locale.UK it
        // becomes cm (mode 0); a saved mode 2 is kept as decimal inches.
        assertEquals(Ruler.UnitSystem.INCH, launch().ruler.unit);
        assertEquals(1, settings().getInt("0", -1));

        // Clearing the preferences makes the next launch take the first-launch path again.
        settings().edit().clear().commit();
        Locale.setDefault(Locale.UK);
        assertEquals(Ruler.UnitSystem.CM, launch().ruler.unit);
        assertEquals(0, settings().getInt("0", -1));

        settings().edit().putInt("0", 2).commit();
        Ruler ruler = launch().ruler;
        assertEquals(Ruler.UnitSystem.INCH, ruler.unit);
        assertFalse(Ruler.fractionalInches);
    }

    @Test
    public void lengthLabelShowsNearestThirtySecondOrCutDecimals() {
        rulerActivity activity = launch();
        Ruler ruler = activity.ruler;
        Ruler.fractionalInches = true;
        // The length rounds to the nearest 1/32 inch and the fraction is reduced: 2.30*32=73.6
        // gives 74/32, shown as 2 5/16; 2.99*32=95.68 gives 96/32=3; 0.01*32=0.32 gives 0.
        ruler.measuredLength = 2.30f;
        draw(activity);
        assertEquals("2  5/16\"", ruler.valueText);
        ruler.measuredLength = 2.99f;
        draw(activity);
        assertEquals("3\"", ruler.valueText);
        ruler.measuredLength = 0.01f;
        draw(activity);
        assertEquals("0\"", ruler.valueText);

        Ruler.fractionalInches = false;
        ruler.nextUnit();
        ruler.measuredLength = 12.3456f;
        draw(activity);
        // The cm label cuts to two decimals, giving 12.34 where rounding would give 12.35.
        assertEquals("12.34 cm", ruler.valueText);
    }

    @Test
    public void dragMovesNearestMarkerAndTwoFingersMoveBoth() {
        Ruler ruler = launch().ruler;
        float left = ruler.markerPositions[0], right = ruler.markerPositions[1];

        // The down is 10 px from the left marker, so that marker is picked. The move adds 50 and
        // the marker moves by the same 50, keeping the grab offset.
        ruler.dispatchTouchEvent(event(0, MotionEvent.ACTION_DOWN, left + 10));
        ruler.dispatchTouchEvent(event(10, MotionEvent.ACTION_MOVE, left + 60));
        ruler.dispatchTouchEvent(event(20, MotionEvent.ACTION_UP, left + 60));
        assertEquals(left + 50, ruler.markerPositions[0], 0.01f);
        assertEquals(right, ruler.markerPositions[1], 0.01f);
        // The length is the marker span in pixels times ruler.scaleX.
        assertEquals((right - left - 50) * ruler.scaleX, ruler.measuredLength, 0.001f);

        left += 50;
        ruler.dispatchTouchEvent(event(1000, MotionEvent.ACTION_DOWN, left));
        // The pointer index 1 is packed into the action's index bits. Once two fingers are down,
        // each marker follows its own finger, here by -30 and +40.
        ruler.dispatchTouchEvent(event(1010, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), left, right));
        ruler.dispatchTouchEvent(event(1020, MotionEvent.ACTION_MOVE, left - 30, right + 40));
        assertEquals(left - 30, ruler.markerPositions[0], 0.01f);
        assertEquals(right + 40, ruler.markerPositions[1], 0.01f);
    }

    @Test
    public void doubleTapOpensSettingsWhoseUnitButtonCyclesAndSaves() {
        Ruler.fractionalInches = true;
        Ruler ruler = launch().ruler;
        // The launch saves mode 1, and each positive click moves to the next mode, 1 to 2 to 0 to
        // 1. Only mode 1 sets fractionalInches.
        int[] modes = {2, 0, 1};
        for (int mode : modes) {
            doubleTap(ruler);
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            click(DialogInterface.BUTTON_POSITIVE);
            assertEquals(mode, settings().getInt("0", -1));
            assertEquals(mode == 0 ? Ruler.UnitSystem.CM : Ruler.UnitSystem.INCH, ruler.unit);
            assertEquals(mode == 1, Ruler.fractionalInches);
        }
    }

    @Test
    public void calibrateFromMiniCdWritesScaleToFile() throws IOException {
        rulerActivity activity = launch();
        Ruler ruler = activity.ruler;
        // Row 2 is the reference taken as 8 cm long.
        pickReference(2);
        View buttons = activity.findViewById(R.id.calibrateButtonLayout);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        assertEquals(activity.getString(R.string.helpCalibrateProcess), ShadowToast.getTextOfLatestToast());
        draw(activity);
        // While a reference is chosen, the label shows the reference's name in place of a length.
        assertEquals(ruler.refObjectNames[2], ruler.valueText);

        tap(rulerActivity.applyCalibButton);
        // 8 cm is 8/2.54 inches spread over the marker span; a span of 400 px would give about
        // 0.00787 inch per pixel.
        float inchPerPixel = 8.0f / 2.54f / (ruler.markerPositions[1] - ruler.markerPositions[0]);
        assertEquals(inchPerPixel, ruler.inchPerPixelX, 1e-7f);
        // The file holds exactly String.valueOf of the float, with no newline.
        assertEquals(String.valueOf(ruler.inchPerPixelX), Files.readString(calibrationFile().toPath()));
        assertEquals(activity.getString(R.string.rulerHasBeenCalibrated), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, buttons.getVisibility());
        // Applying clears the chosen reference, which ends calibration mode.
        assertFalse(ruler.referenceChosen);
    }

    @Test
    public void cancelOrBackLeavesCalibrationUnchanged() {
        rulerActivity activity = launch();
        Ruler ruler = activity.ruler;
        float inchPerPixel = ruler.inchPerPixelX;
        pickReference(0);
        tap(rulerActivity.cancelCalibButton);
        assertFalse(ruler.referenceChosen);
        assertEquals(View.VISIBLE, rulerActivity.settingsButton.getVisibility());

        pickReference(0);
        // While calibrating, Back is not consumed (false) but still leaves calibration without
        // finishing the activity.
        assertFalse(back(activity));
        assertFalse(ruler.referenceChosen);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.calibrateButtonLayout).getVisibility());
        assertEquals(inchPerPixel, ruler.inchPerPixelX, 0f);
        // A cancelled calibration writes no file and keeps the earlier scale bit for bit.
        assertFalse(calibrationFile().exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void savedCalibrationIsReadOnStart() throws IOException {
        // The folder is missing from fresh storage, so it must exist before the file is written.
        calibrationFile().getParentFile().mkdirs();
        Files.writeString(calibrationFile().toPath(), "0.01");
        Ruler ruler = launch().ruler;
        assertEquals(0.01f, ruler.inchPerPixelX, 0f);
        // The read scale applies at once: length = marker span * 0.01.
        assertEquals((ruler.markerPositions[1] - ruler.markerPositions[0]) * 0.01f, ruler.measuredLength, 1e-4f);
    }

    @Test
    public void resetTakesScaleFromDpiAndRewritesExistingFile() throws IOException {
        calibrationFile().getParentFile().mkdirs();
        Files.writeString(calibrationFile().toPath(), "0.01");
        rulerActivity activity = launch();
        tap(rulerActivity.toDefaultButton);
        click(DialogInterface.BUTTON_POSITIVE);

        // Reset goes back to one pixel per 1/xdpi inch and rewrites the file only when it already
        // exists; after the delete, a second reset creates no file.
        float inchPerPixel = 1.0f / activity.getResources().getDisplayMetrics().xdpi;
        assertEquals(inchPerPixel, activity.ruler.inchPerPixelX, 0f);
        assertEquals(String.valueOf(inchPerPixel), Files.readString(calibrationFile().toPath()));

        calibrationFile().delete();
        tap(rulerActivity.toDefaultButton);
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(calibrationFile().exists());
    }

    @Test
    public void backTwiceExits() {
        rulerActivity activity = launch();
        // The first Back is consumed and shows a toast, and only a second Back finishes the
        // activity.
        assertTrue(back(activity));
        assertEquals(activity.getString(R.string.messagePressAgainToExit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingPromptOnEvenLaunchOpensStoreAndStopsAsking() {
        // The counter starts at 1, so this launch is the second one, an even one, and Back brings
        // up the rating dialog.
        settings().edit().putInt("startsCounter", 1).commit();
        rulerActivity activity = launch();
        back(activity);
        // The negative button keeps "Plus" true, so the app keeps asking, and opens nothing.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(settings().getBoolean("Plus", true));
        assertNull(shadowOf(activity).getNextStartedActivity());

        launch();
        // Two more launches make this the fourth, even again; the positive button opens the store
        // page and sets "Plus" to false, which turns the prompt off on the next launch.
        activity = launch();
        back(activity);
        click(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.alreno.ruler", store.getDataString());
        assertFalse(settings().getBoolean("Plus", true));

        assertFalse(launch().plusPromptEnabled);
    }
}
