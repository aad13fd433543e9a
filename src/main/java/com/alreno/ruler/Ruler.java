/*
 * Draws an on-screen ruler as a custom view, with two draggable markers, a length readout between
 * them and inch or centimetre ticks along the top edge. On the first draw, loadCalibration gets
 * inches per pixel from a text file in external storage, or from the display dpi. It then sets the
 * unit scale, default marker positions, tick lengths and label size. Touch events attach up to two
 * fingers to the nearest markers and move them, updating measuredLength. A double tap opens a
 * settings dialog that cycles units or starts calibration against a reference object of known
 * size.
 */
package com.alreno.ruler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class Ruler extends View implements View.OnTouchListener {

  /**
   * Joined with storageRoot and appFolderName, these give the calibration file path that
   * loadCalibration reads and that calibrate and resetCalibration write.
   */
  public static String calibrateFolder = "Calibrate";
  public static String calibrateFileName = "CalibrateData.txt";

  /**
   * When true, inch readings show a whole number plus the nearest 1/32 fraction; when false, they
   * show a decimal. The settings dialog's unit button changes it.
   */
  public static boolean fractionalInches = true;

  /**
   * The declaration order matters: ordinal indexes unitNames and unitScales, and nextUnit steps
   * through values() in this order.
   */
  enum UnitSystem {INCH, CM}

  /**
   * Set false in the constructor. When true, the markers are horizontal lines that move in y, and
   * only the marker lines are drawn.
   */
  boolean vertical;
  int viewWidth, viewHeight;
  /**
   * Inches per screen pixel on each axis. scaleX and scaleY are these times unitScales[unitIndex],
   * which gives current units per pixel; at 400 dpi inchPerPixelX is 0.0025, and in cm scaleX
   * becomes 0.00635.
   */
  float inchPerPixelX, inchPerPixelY;
  float scaleX, scaleY;
  /**
   * Tick lengths in pixels, derived from the view height in loadCalibration; tickCmLength also
   * places the readout and the arrowheads.
   */
  float tickLength, tickHalfLength, tickEighthLength, tickSixteenthLength, tickQuarterLength, tickCmLength, tickBase;
  float labelStepX, labelStepY;
  /**
   * Distance between the two markers in the current unit. It is taken with Math.abs, so it never
   * goes negative.
   */
  float measuredLength;
  /**
   * Kept equal to unit.ordinal() whenever unit changes, and used as the index into unitNames and
   * unitScales.
   */
  int unitIndex;

  /**
   * One slot per tracked finger, so at most two fingers drive markers at once.
   */
  MeasureState[] touchPoints = new MeasureState[2];
  /**
   * Marker coordinates in pixels, along x or y depending on vertical. Marker 0 may lie right of
   * marker 1, so drawing code works out which one is leftmost.
   */
  float[] markerPositions = new float[2];

  public UnitSystem unit;

  String[] unitNames = {"in", "cm"};
  /**
   * Units per inch, in the same order as unitNames: 1 for inches and 2.54 for centimetres.
   */
  float[] unitScales = {1.0f, 2.54f};

  String labelString = "";
  /**
   * sampleText is the five-character sample used to size the label font. Its length also caps
   * decimal readings at five characters.
   */
  String valueText = "", sampleText = "a.aaa";
  Rect textBounds;
  RectF scratchRect = new RectF();

  public String[] refObjectNames;
  /**
   * Reference lengths in centimetres, as calibrate divides them by 2.54 to get inches.
   * refObjectIndex picks an entry, in step with refObjectNames.
   */
  public float[] refObjectSizes = {8.56f, 5.398f, 8.0f, 2.25f, 2.325f, 2.426f, 1.95f};
  public ArrayAdapter<String> refObjectAdapter;

  int refObjectIndex;
  /**
   * True once a reference object is picked from the list. While it is true, ticks are hidden, the
   * readout shows the object's name, and both a double tap and the unit button do nothing.
   */
  public boolean referenceChosen;

  /**
   * Set after the first onDraw, so calibration is loaded once, at a point when the view already
   * has its size.
   */
  public boolean initialized;

  /**
   * The 33 values k/32 for k from 0 to 32. fractionLabels holds the matching text at the same
   * index, with an empty label for 0.
   */
  double fractionValues[] = {0, 1 / (double) 32, 1 / (double) 16, 3 / (double) 32, 1 / (double) 8,
      5 / (double) 32, 3 / (double) 16, 7 / (double) 32, 1 / (double) 4,
      9 / (double) 32, 5 / (double) 16, 11 / (double) 32, 3 / (double) 8, 13 / (double) 32,
      7 / (double) 16, 15 / (double) 32, 1 / (double) 2, 17 / (double) 32, 9 / (double) 16,
      19 / (double) 32, 5 / (double) 8, 21 / (double) 32, 11 / (double) 16, 23 / (double) 32,
      3 / (double) 4, 25 / (double) 32, 13 / (double) 16, 27 / (double) 32, 7 / (double) 8,
      29 / (double) 32, 15 / (double) 16, 31 / (double) 32, 1.0
  };
  String fractionLabels[] = {"", "1/32", "1/16", "3/32", "1/8", "5/32", "3/16", "7/32", "1/4",
      "9/32", "5/16", "11/32", "3/8", "13/32", "7/16", "15/32", "1/2", "17/32", "9/16", "19/32",
      "5/8", "21/32", "11/16", "23/32", "3/4", "25/32", "13/16", "27/32", "7/8", "29/32",
      "15/16", "31/32", "1"};

  public int defaultSize = 52;

  public String appFolderName = "Acme Measure";
  // Get root folder
  public String storageRoot = Environment.getExternalStorageDirectory()
      .getPath();

  /**
   * Arrowhead paths, rebuilt on every horizontal draw from the current marker positions.
   */
  Path leftArrow, rightArrow;
  Paint dimensionPaint, markerPaint, backgroundPaint, labelPaint, tickPaint, tickLabelPaint,
      shadePaint, arrowPaint, unitTextPaint, valueTextPaint;
  GestureDetector gestureDetector;

  public Ruler(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOnTouchListener(this);

    textBounds = new Rect();
    vertical = false;
    referenceChosen = false;

    // Each slot needs a MeasureState before onTouch reads or writes its fields.
    for (int i = 0; i < touchPoints.length; i++)
      touchPoints[i] = new MeasureState();


    leftArrow = new Path();
    rightArrow = new Path();
    dimensionPaint = new Paint();
    markerPaint = new Paint();
    backgroundPaint = new Paint();
    labelPaint = new Paint();
    tickPaint = new Paint();
    tickLabelPaint = new Paint();
    shadePaint = new Paint();
    arrowPaint = new Paint();
    unitTextPaint = new Paint();

    arrowPaint.setColor(Color.BLACK);
    arrowPaint.setAntiAlias(true);
    arrowPaint.setStyle(Paint.Style.STROKE);
    arrowPaint.setStrokeWidth(2);

    markerPaint.setColor(Color.RED);
    markerPaint.setStrokeWidth(3);
    markerPaint.setAntiAlias(true);

    dimensionPaint.setColor(Color.BLACK);
    dimensionPaint.setStrokeWidth(2);
    dimensionPaint.setAntiAlias(true);

    shadePaint.setColor(Color.DKGRAY);
    shadePaint.setAlpha(0);

    labelPaint.setColor(Color.BLACK);
    labelPaint.setTextSize(30);
    labelPaint.setAntiAlias(true);

    valueTextPaint = new Paint();
    valueTextPaint.setTextAlign(Paint.Align.CENTER);
    valueTextPaint.setColor(Color.BLACK);
    valueTextPaint.setTextSize(30);
    valueTextPaint.setAntiAlias(true);


    unitTextPaint.setColor(Color.BLACK);
    unitTextPaint.setTextSize(25);
    unitTextPaint.setAntiAlias(true);

    tickPaint.setColor(Color.BLACK);
    tickPaint.setStrokeWidth(1);
    tickPaint.setAntiAlias(true);

    tickLabelPaint.setColor(Color.BLACK);
    tickLabelPaint.setTextAlign(Paint.Align.CENTER);
    tickLabelPaint.setAntiAlias(true);

    backgroundPaint.setColor(Color.TRANSPARENT);

    // onTouch passes every touch event to this detector, so double taps are caught while drags
    // still move the markers.
    gestureDetector = new GestureDetector(context, new DoubleTapListener());
  }


  /**
   * Paints the background and both marker lines. In horizontal mode it also adds outer shading,
   * arrowheads, dimension lines and a centred label showing either the length or the reference
   * name.
   */
  void drawRuler(Canvas canvas) {

    canvas.drawRect(0, 0, viewWidth, viewHeight, backgroundPaint);

    if (vertical) {
      canvas.drawLine(0, markerPositions[0], viewWidth, markerPositions[0], markerPaint);
      canvas.drawLine(0, markerPositions[1], viewWidth, markerPositions[1], markerPaint);
    } else {
      // start is the index of the leftmost marker and end is the other one. With positions [300,
      // 100], start is 1 and end is 0, so shading and arrows still sit on the correct sides.
      int start = markerPositions[0] < markerPositions[1] ? 0 : 1;
      int end = 1 - start;
      canvas.drawRect(0, 0, markerPositions[start], viewHeight, shadePaint);
      canvas.drawRect(markerPositions[end], 0, viewWidth, viewHeight, shadePaint);
      canvas.drawLine(markerPositions[0], 0, markerPositions[0], viewHeight, markerPaint);
      canvas.drawLine(markerPositions[1], 0, markerPositions[1], viewHeight, markerPaint);

      float margin = 20;
      // Shared vertical position for the arrows, the dimension lines and the label, 1.5
      // tickCmLength above the bottom edge.
      float y = viewHeight - (tickCmLength + tickCmLength / 2.0f);
      // r is tickCmLength times cos 45°. Each arrowhead reaches r pixels inward and r pixels up
      // and down, so tickCmLength 10 gives a head about 7.07 wide and 14.14 tall.
      float r = tickCmLength * 0.7071f;

      leftArrow.reset();
      // Tip of the left-pointing head, 3 pixels inside the left marker; the right head mirrors it
      // inside the right marker.
      leftArrow.moveTo(3 + (markerPositions[start]), y);
      leftArrow.lineTo(3 + (markerPositions[start] + r), y - r);
      leftArrow.lineTo(3 + (markerPositions[start] + r), y + r);
      leftArrow.close();


      rightArrow.reset();
      rightArrow.moveTo(markerPositions[end] - 3, y);
      rightArrow.lineTo(markerPositions[end] - r - 3, y - r);
      rightArrow.lineTo(markerPositions[end] - r - 3, y + r);
      rightArrow.close();

      float value_pos_x;

      if (!referenceChosen) {
        // Starts as the raw float text. The fractional branch below replaces it for inches, and
        // the truncation branch shortens it otherwise.
        valueText = String.valueOf(measuredLength);

        if (fractionalInches) {
          if (unitNames[unitIndex].contains("in")) {
            // Round the fractional part to the nearest 1/32 inch
            double valueF = measuredLength - Math.floor(measuredLength);
            // The strict comparison keeps the first, smaller entry on a tie. For a fraction of
            // 0.3, 5/16 (off by 0.0125) beats 9/32 (off by 0.01875), giving "5/16".
            double delta = 1.0f;
            String fraction = "";
            for (int i = 0; i < fractionValues.length; i++) {
              if (Math.abs(fractionValues[i] - valueF) < delta) {
                delta = Math.abs(fractionValues[i] - valueF);
                fraction = fractionLabels[i];
              }
            }
            // A fraction that rounds to 1 carries to the next inch, e.g. 2.99 gives 3".
            int whole = (int) Math.floor(measuredLength);
            if (fraction.equals("1")) {
              whole++;
              fraction = "";
            }

            // For example, 0.5 gives 1/2" and 2.5 gives 2  1/2" with two spaces; a whole number
            // with no fraction shows only the number.
            if (whole == 0)
              valueText = fraction + "\"";
            else {
              if (!fraction.isEmpty())
                valueText = Integer.toString(whole) + "  " + fraction + "\"";
              else
                valueText = Integer.toString(whole) + "\"";

            }

            // A reading below 1/64 inch leaves both parts empty, so it is shown as 0".
            if (whole == 0 && fraction.isEmpty())
              valueText = "0\"";
          }
        }

        // Decimal inches and centimetres are cut to at most sampleText's length, then the unit
        // name is added; 3.14159 in cm becomes "3.141 cm".
        if ((!fractionalInches && unitNames[unitIndex].contains("in")) || unitNames[unitIndex].contains("cm")) {
          valueText = valueText.substring(0, Math.min(sampleText.length(), valueText.length()));
          valueText += " " + unitNames[unitIndex];
        }


        labelPaint.getTextBounds(valueText, 0, valueText.length(), textBounds);
        // Centres the label on the midpoint between the markers, using the width measured just
        // above with the current label paint.
        value_pos_x = (markerPositions[0] + markerPositions[1]) / 2.0f - textBounds.width() / 2;

        float left = value_pos_x, right = left + textBounds.width();


        // Hide the dimension line and arrows when the label doesn't fit between the markers
        if (markerPositions[start] + margin - left + margin > 0) {
          dimensionPaint.setAlpha(0);
          arrowPaint.setAlpha(0);
        } else {
          dimensionPaint.setAlpha(255);
          arrowPaint.setAlpha(255);
        }
        // left line
        canvas.drawLine(3 + (markerPositions[start] + margin), y, left - margin - 3 - 1, y, dimensionPaint);
        // right lines
        canvas.drawLine(3 + (right + margin), y, markerPositions[end] - margin - 3 - 1, y, dimensionPaint);
      } else {
        // In reference mode the label is the chosen object's name, and the dimension lines leave a
        // wider gap of 1.5 × margin on each side.
        valueText = refObjectNames[refObjectIndex];

        labelPaint.getTextBounds(valueText, 0, valueText.length(), textBounds);
        value_pos_x = (markerPositions[0] + markerPositions[1]) / 2.0f - textBounds.width() / 2;

        float left = value_pos_x, right = left + textBounds.width();

        // left line
        canvas.drawLine(3 + (markerPositions[start] + margin * 1.5f), y, left - margin * 1.5f - 3 - 1, y, dimensionPaint);
        // right lines
        canvas.drawLine(3 + (right + margin * 1.5f), y, markerPositions[end] - margin * 1.5f - 3 - 1, y, dimensionPaint);
      }

      // The arrows are drawn after the lines so they sit on top. With the alpha set above, they
      // hide together with the lines.
      canvas.drawPath(leftArrow, arrowPaint);
      canvas.drawPath(rightArrow, arrowPaint);
      if (!referenceChosen)
        canvas.drawText(valueText, value_pos_x, y + textBounds.height() / 2, labelPaint);
      else
        canvas.drawText(valueText, value_pos_x, y + textBounds.height() / 2, labelPaint);
    }

  }


  /**
   * Draws ticks only in horizontal mode with no reference chosen, from x = 0 to the view width.
   * Each finer pass skips positions where a longer tick will be drawn, so no line is drawn twice.
   */
  void drawTicks(Canvas canvas) {
    float offset = 0.0f, step;
    int n = 0;

    if (!vertical && !referenceChosen) {
      if (unitNames[unitIndex].contains("cm")) {

        // mm ticks
        step = 0.1f / scaleX;
        offset = 0.0f;
        for (n = 0; offset <= viewWidth; offset += step, n++) {
          // Millimetre counts ending in 0 or 5 are skipped because the half-centimetre and
          // centimetre passes draw those positions.
          if (!Integer.toString(n).endsWith("0") && !Integer.toString(n).endsWith("5"))
            canvas.drawLine(offset, 0, offset, tickCmLength, tickPaint);
        }

        // half cm ticks
        step = 0.5f / scaleX;
        offset = 0.0f;
        n = 0;
        // n counts millimetres, so it grows by 5 per half centimetre. Multiples of 10 are left to
        // the centimetre pass.
        for (n = 0; offset <= viewWidth; offset += step, n += 5) {
          if (!Integer.toString(n).endsWith("0"))
            canvas.drawLine(offset, 0, offset, tickHalfLength, tickPaint);
        }


        // cm ticks
        step = 1.0f / scaleX;
        offset = 0.0f;
        n = 0;
        // Each centimetre tick is labelled with its count, with the baseline one text size below
        // the tick's end.
        for (; offset <= viewWidth; offset += step, n++) {
          canvas.drawLine(offset, 0, offset, tickLength, tickPaint);
          labelString = String.valueOf(n);
          tickLabelPaint.getTextBounds(labelString, 0, labelString.length(), textBounds);
          canvas.drawText(labelString, offset, tickLength + tickLabelPaint.getTextSize(), tickLabelPaint);
        }

      } else {
        // Inch mode uses five passes at 1/16, 1/8, 1/4, 1/2 and 1 inch. Each of the first four
        // draws only odd indices, because even indices coincide with the next coarser pass.
        step = 0.0625f / scaleX;
        offset = 0.0f;
        n = 0;
        for (; offset <= viewWidth; offset += step, n++) {
          if (n % 2 != 0)
            canvas.drawLine(offset, 0, offset, tickSixteenthLength, tickPaint);
        }

        step = 0.125f / scaleX;
        offset = 0.0f;
        n = 0;
        for (; offset <= viewWidth; offset += step, n++) {
          if (n % 2 != 0)
            canvas.drawLine(offset, 0, offset, tickEighthLength, tickPaint);
        }

        // quarter inch ticks
        step = 0.25f / scaleX;
        offset = 0.0f;
        n = 0;
        for (; offset <= viewWidth; offset += step, n++) {
          if (n % 2 != 0)
            canvas.drawLine(offset, 0, offset, tickQuarterLength, tickPaint);
        }

        // half inch ticks
        step = 0.5f / scaleX;
        offset = 0.0f;
        n = 0;
        for (; offset <= viewWidth; offset += step, n++) {
          if (n % 2 != 0)
            canvas.drawLine(offset, 0, offset, tickHalfLength, tickPaint);
        }

        // inch ticks
        step = 1.0f / scaleX;
        offset = 0.0f;
        n = 0;
        for (; offset <= viewWidth; offset += step, n++) {
          canvas.drawLine(offset, 0, offset, tickLength, tickPaint);
          labelString = String.valueOf(n);
          tickLabelPaint.getTextBounds(labelString, 0, labelString.length(), textBounds);
          canvas.drawText(labelString, offset, tickLength + tickLabelPaint.getTextSize(), tickLabelPaint);
        }
      }
    }
  }

  // Fit the value label to the view size
  void updateLabelSteps() {

    // The label box is 0.75/7 of the width and 0.75/15 of the height; a 1080 × 400 view gives
    // about 115.7 × 20 px.
    labelStepX = viewWidth * 0.75f / 7.0f;
    labelStepY = viewHeight * 0.75f / 15.0f;

    // Height is fitted first because fitLabelHeight resets the horizontal text scale. Fitting
    // width afterwards keeps its stretch, and reversing the calls would undo it.
    fitLabelHeight(labelStepY);
    fitLabelWidth(labelStepX);
  }

  // Fit label text to a height
  private void fitLabelHeight(float height) {
    // The sample is measured at size 100 and the size is scaled in proportion. If the sample is 72
    // px tall at size 100 and the target is 20, the size becomes about 27.8.
    labelPaint.setTextSize(100);
    labelPaint.setTextScaleX(1.0f);

    labelPaint.getTextBounds(sampleText, 0, sampleText.length(), textBounds);
    float scale = height / (textBounds.bottom - textBounds.top);
    labelPaint.setTextSize(100 * scale);
  }

  // Fit label text to a width
  void fitLabelWidth(float width) {
    // The horizontal scale is reset before measuring so the width is unstretched. The text is then
    // stretched so the sample spans exactly the target width.
    labelPaint.setTextScaleX(1.0f);
    labelPaint.getTextBounds(sampleText, 0, sampleText.length(), textBounds);
    float scale = width / (textBounds.right - textBounds.left);
    labelPaint.setTextScaleX(scale);
  }

  // Load the current calibration from the calibration file, or from the display metrics if there is none
  public void loadCalibration() {

    // The view size is read here, so this must run after layout; onDraw calls it on the first
    // draw.
    viewWidth = getWidth();
    viewHeight = getHeight();

    String mPath = storageRoot + "/" + appFolderName + "/" + calibrateFolder + "/" + calibrateFileName;
    File mFile = new File(mPath);

    Log.e("path", mPath);
    if (!mFile.exists()) {
      Log.e("path", "no");
      DisplayMetrics metrics = new DisplayMetrics();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        rulerActivity.instance.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        inchPerPixelX = 1.0f / getContext().getResources().getDisplayMetrics().xdpi;
        inchPerPixelY = 1.0f / getContext().getResources().getDisplayMetrics().ydpi;
      } else {
        rulerActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        inchPerPixelX = 1.0f / metrics.xdpi;
        inchPerPixelY = 1.0f / metrics.ydpi;
      }
    } else {
      try {
        Log.e("path", "yes");
        // The file holds one line: inches per pixel as decimal text, used for both axes. On a read
        // or parse error the scale comes from the display's dpi, as with no file.
        BufferedReader buf = new BufferedReader(new FileReader(mFile));
        String loadValue = buf.readLine();
        buf.close();
        inchPerPixelX = Float.valueOf(loadValue);
        inchPerPixelY = inchPerPixelX;
      } catch (Exception e) {
        inchPerPixelX = 1.0f / getContext().getResources().getDisplayMetrics().xdpi;
        inchPerPixelY = 1.0f / getContext().getResources().getDisplayMetrics().ydpi;
      }
    }

    // unit must be assigned before the first draw, because it is dereferenced here.
    unitIndex = unit.ordinal();
    scaleX = inchPerPixelX * unitScales[unitIndex];
    scaleY = inchPerPixelY * unitScales[unitIndex];
    if (vertical) {
      markerPositions[0] = 0;
      markerPositions[1] = viewHeight;
      measuredLength = Math.abs((markerPositions[1] - markerPositions[0]) * scaleY);
    } else {
      // The default horizontal markers sit at one quarter and three quarters of the width. For
      // width 1080, they are at 270 and 810, which measures 540 × scaleX.
      markerPositions[0] = viewWidth / 4.0f;
      markerPositions[1] = viewWidth - markerPositions[0];
      measuredLength = Math.abs((markerPositions[1] - markerPositions[0]) * scaleX);
      // Tick lengths come from the height: tickLength is height / 10.2. A height of 400 gives
      // about 39.2, with cm 23.5, quarter 27.4, eighth 19.6 and sixteenth 9.8.
      tickLength = viewHeight / 6.0f / 1.7f;
      tickHalfLength = tickLength;
      tickCmLength = tickLength * 3.0f / 5.0f;
      tickEighthLength = tickLength / 2.0f;
      tickSixteenthLength = tickEighthLength / 2.0f;
      tickQuarterLength = tickLength * 3.5f / 5.0f;
      tickBase = tickCmLength;
    }
    float scaleF = getContext().getResources().getDisplayMetrics().density;
    // Converts 25 dp to pixels, rounding to the nearest integer: density 2.75 gives 69.25 + 0.5,
    // which truncates to 69.
    int dpAsPixels = (int) (25.0f * scaleF + 0.5f);
    tickLabelPaint.setTextSize(dpAsPixels);
    // This runs last because label fitting uses the viewWidth and viewHeight set above.
    updateLabelSteps();
  }

  // Draw the ruler on the canvas
  void drawScene(Canvas canvas) {
    drawRuler(canvas);
    drawTicks(canvas);
  }

  // Move endpoint depending on a user's touch
  public void moveEndpoint(float x, float y, MeasureState touchPoint) {
    // endPoint holds the movement since the previous event. startPoint is updated at the end, so
    // each move adds only the new movement before the marker is clamped to the view.
    touchPoint.endPoint.set(x - touchPoint.startPoint.x, y - touchPoint.startPoint.y);
    if (vertical) {
      markerPositions[touchPoint.markerIndex] += touchPoint.endPoint.y;
      if (markerPositions[touchPoint.markerIndex] > viewHeight)
        markerPositions[touchPoint.markerIndex] = viewHeight;
      else if (markerPositions[touchPoint.markerIndex] < 0)
        markerPositions[touchPoint.markerIndex] = 0;
      measuredLength = Math.abs((markerPositions[1] - markerPositions[0]) * scaleY);

    } else {
      markerPositions[touchPoint.markerIndex] += touchPoint.endPoint.x;
      if (markerPositions[touchPoint.markerIndex] > viewWidth)
        markerPositions[touchPoint.markerIndex] = viewWidth;
      else if (markerPositions[touchPoint.markerIndex] < 0)
        markerPositions[touchPoint.markerIndex] = 0;

      measuredLength = Math.abs((markerPositions[1] - markerPositions[0]) * scaleX);
    }
    touchPoint.startPoint.set(x, y);
  }

  /**
   * Points touchPoint at whichever marker is closer along the active axis; a tie goes to marker 1.
   * With markers at 270 and 810, a touch at 540 picks marker 1.
   */
  public void chooseNearestEndpoint(float x, float y, MeasureState touchPoint) {
    if (vertical) {
      if (Math.abs(y - markerPositions[0]) < Math.abs(y - markerPositions[1]))
        touchPoint.markerIndex = 0;
      else
        touchPoint.markerIndex = 1;
    } else {
      if (Math.abs(x - markerPositions[0]) < Math.abs(x - markerPositions[1]))
        touchPoint.markerIndex = 0;
      else
        touchPoint.markerIndex = 1;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The first draw loads calibration because the view's size is known by then; later draws only
    // repaint.
    if (!initialized) {
      loadCalibration();
      drawScene(canvas);
      initialized = true;
    } else {
      drawScene(canvas);
    }
  }

  // Calibrate the ruler from the chosen reference object placed between the markers
  public void calibrate() {
    // Inches per pixel from the reference object's size in cm
    inchPerPixelX = refObjectSizes[refObjectIndex] / Math.abs(markerPositions[0] - markerPositions[1]);
    // Divides by 2.54 to turn cm per pixel into inches per pixel. An 8.56 cm object spanning 540
    // px gives about 0.01585 cm/px, or 0.00624 in/px.
    inchPerPixelX /= unitScales[1];
    inchPerPixelY = inchPerPixelX;


    // Recomputes the scale in the current unit, so measuredLength now equals the reference size
    // expressed in that unit.
    scaleX = inchPerPixelX * unitScales[unitIndex];
    scaleY = inchPerPixelY * unitScales[unitIndex];
    measuredLength = Math.abs(markerPositions[0] - markerPositions[1]) * scaleX;

    // calibration folder path
    storageRoot = Environment.getExternalStorageDirectory()
        .getPath();
    // Creates the folder if needed, then overwrites the file with inchPerPixelX as decimal text.
    // This is the single value that loadCalibration reads back for both axes.
    String calDir = storageRoot + "/" + appFolderName + "/" + calibrateFolder;
    File calibrateFolderFile = new File(calDir);
    if (!calibrateFolderFile.exists()) {
      calibrateFolderFile.mkdirs();
    }

    File mf = new File(calDir + "/" + calibrateFileName);
    if (!mf.exists()) {
      try {
        mf.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    FileOutputStream fo = null;
    try {
      fo = new FileOutputStream(mf);
      fo.write(String.valueOf(inchPerPixelX).getBytes());
      fo.close();
    } catch (IOException e) {
    }
    // show the settings button again
    rulerActivity.settingsButton.setVisibility(View.VISIBLE);
  }

  // Reset the calibration to the display metrics and store it if a calibration file exists
  public void resetCalibration() {
    DisplayMetrics metrics = new DisplayMetrics();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      rulerActivity.instance.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
      inchPerPixelX = 1.0f / getContext().getResources().getDisplayMetrics().xdpi;
      inchPerPixelY = 1.0f / getContext().getResources().getDisplayMetrics().ydpi;
    } else {
      rulerActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      inchPerPixelX = 1.0f / metrics.xdpi;
      inchPerPixelY = 1.0f / metrics.ydpi;
    }

    scaleX = inchPerPixelX * unitScales[unitIndex];
    scaleY = inchPerPixelY * unitScales[unitIndex];
    // The reading uses only scaleX, matching the horizontal layout.
    measuredLength = Math.abs(markerPositions[0] - markerPositions[1]) * scaleX;

    String calPath = storageRoot + "/" + appFolderName + "/" + calibrateFolder + "/" + calibrateFileName;
    File mf = new File(calPath);
    // Writes only if a calibration file already exists. The dpi value replaces an earlier
    // calibration, but no new file is created.
    if (mf.exists()) {
      try {
        FileOutputStream fo = new FileOutputStream(mf);
        fo.write(String.valueOf(inchPerPixelX).getBytes());
        fo.close();
      } catch (IOException e) {
      }
    }

    // show the settings button again
    rulerActivity.settingsButton.setVisibility(View.VISIBLE);
  }

  /**
   * Moves to the next UnitSystem value and wraps to the first, so with two values it alternates
   * INCH and CM. Scales are rebuilt from the stored inches per pixel, and the markers stay where
   * they are.
   */
  void nextUnit() {
    unit = UnitSystem.values()[unit.ordinal() + 1 < UnitSystem.values().length ? unit.ordinal() + 1 : 0];
    unitIndex = unit.ordinal();
    scaleX = inchPerPixelX * unitScales[unitIndex];
    scaleY = inchPerPixelY * unitScales[unitIndex];
    if (vertical) {
      measuredLength = Math.abs((markerPositions[1] - markerPositions[0]) * scaleY);
    } else {
      measuredLength = Math.abs((markerPositions[1] - markerPositions[0]) * scaleX);
    }
  }

  // Show a dialog with a list of reference object we can calibrate the ruler with
  public void showReferenceDialog() {
    LayoutInflater factory = LayoutInflater.from(getContext());
    final View textEntryView = factory.inflate(R.layout.chooserefobj, null);
    ListView listView = (ListView) textEntryView.findViewById(R.id.listView1);
    final AlertDialog dialog = new AlertDialog.Builder(getContext())
        .setView(textEntryView)
        .setTitle(R.string.chooseRefObj)
        .create();
    // refObjectAdapter is supplied from outside. Its positions become refObjectIndex, which
    // indexes refObjectNames and refObjectSizes.
    listView.setAdapter(refObjectAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Picking an item enters reference mode, shows the calibrate button layout and hides the
        // settings button. calibrate and resetCalibration make the settings button visible again.
        refObjectIndex = position;
        referenceChosen = true;

        // show the layout with the calibrate button
        LinearLayout ln = (LinearLayout) rulerActivity.instance.findViewById(R.id.calibrateButtonLayout);
        ln.setVisibility(View.VISIBLE);
        Toast.makeText(getContext(), getContext().getString(R.string.helpCalibrateProcess), Toast.LENGTH_SHORT).show();
        dialog.dismiss();
        rulerActivity.settingsButton.setVisibility(View.INVISIBLE);
        invalidate();
      }
    });
    dialog.show();
  }

  /**
   * The positive button cycles the unit mode and the negative button opens the reference list;
   * neither button does anything else.
   */
  public void showSettingsDialog() {
    AlertDialog.Builder ad = new AlertDialog.Builder(rulerActivity.instance);
    ad.setTitle(rulerActivity.instance.getString(R.string.menu_settings));

    ad.setPositiveButton(rulerActivity.instance.getString(R.string.inchcm), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface arg0, int arg1) {
        if (!referenceChosen) {
          // Cycle fractional inches -> decimal inches -> cm, storing the mode in preferences
          if (unitNames[unitIndex].contains("in")) {
            // Preference key "0" ends up as 2 for decimal inches, 0 for centimetres and 1 for
            // fractional inches.
            if (!fractionalInches) {

              nextUnit();
              SharedPreferences.Editor ed_zero = rulerActivity.settings.edit();
              ed_zero.putInt("0", 0);
              ed_zero.apply();
            } else {
              SharedPreferences.Editor ed_zero = rulerActivity.settings.edit();
              ed_zero.putInt("0", 2);
              ed_zero.apply();
            }
            fractionalInches = false;
          } else {
            fractionalInches = true;
            nextUnit();
            SharedPreferences.Editor ed_zero = rulerActivity.settings.edit();
            ed_zero.putInt("0", 1);
            ed_zero.apply();
          }
          invalidate();
        }
      }
    });

    ad.setNegativeButton(rulerActivity.instance.getString(R.string.calibrate), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface arg0, int arg1) {

        showReferenceDialog();
      }
    });
    ad.show();
  }

  /**
   * Every event goes to the gesture detector first. The handled actions return true so the view
   * keeps receiving the rest of the gesture.
   */
  @Override
  public boolean onTouch(View v, MotionEvent e) {
    boolean ret = false;
    gestureDetector.onTouchEvent(e);
    int count = e.getPointerCount(), idx = e.getActionIndex();
    switch (e.getActionMasked()) {
      // The first finger always takes slot 0.
      case MotionEvent.ACTION_DOWN: {
        // pointerIndex is used to read this finger's coordinates in later move events.
        touchPoints[0].pointerIndex = idx;
        touchPoints[0].active = true;
        touchPoints[0].startPoint.set(e.getX(idx), e.getY(idx));
        chooseNearestEndpoint(e.getX(idx), e.getY(idx), touchPoints[0]);
        ret = true;
        break;
      }
      case MotionEvent.ACTION_UP: {
        // The last finger lifting ends the gesture, so every active slot is released.
        if (touchPoints[0].active)
          touchPoints[0].reset();
        if (touchPoints[1].active)
          touchPoints[1].reset();
        ret = true;
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        // Each active slot moves its own marker using its stored pointer index. Two fingers can
        // drag both markers, or the same one if both started nearest to it.
        for (int i = 0; i < touchPoints.length; i++) {
          if (touchPoints[i].active) {
            int pointerIndex = touchPoints[i].pointerIndex;
            moveEndpoint(e.getX(pointerIndex), e.getY(pointerIndex), touchPoints[i]);
            invalidate();
          }
        }
        ret = true;
        break;
      }
      case MotionEvent.ACTION_POINTER_DOWN: {
        // A third or later finger is ignored.
        if (count < 3) {
          for (int i = 0; i < touchPoints.length; i++) {
            // The new finger takes the first free slot.
            if (!touchPoints[i].active) {
              // When the new pointer takes index 0, the finger already down shifts to index 1, so
              // the other slot is pointed at index 1 before the free slot is filled.
              if (idx == 0)
                touchPoints[1 - i].pointerIndex = 1;
              touchPoints[i].pointerIndex = idx;
              touchPoints[i].active = true;
              touchPoints[i].startPoint.set(e.getX(idx), e.getY(idx));
              chooseNearestEndpoint(e.getX(idx), e.getY(idx), touchPoints[i]);
              break;
            }
          }
        }
        ret = true;
        break;
      }
      // ACTION_POINTER_UP: frees the slot of the lifted pointer; if index 0 lifts, the remaining
      // pointer becomes index 0, so the other slot is re-pointed to it.
      case MotionEvent.ACTION_POINTER_UP: {
        if (count < 3) {
          for (int i = 0; i < touchPoints.length; i++) {
            if (touchPoints[i].pointerIndex == idx) {
              touchPoints[i].reset();
              if (idx == 0)
                touchPoints[1 - i].pointerIndex = 0;
              break;
            }
          }
        }
        ret = true;
        break;
      }
    }
    return ret;
  }

  /**
   * A double tap opens the settings dialog only outside reference mode, and the tap counts as
   * consumed either way.
   */
  private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      if (!referenceChosen)
        showSettingsDialog();

      return true;
    }

  }

}
