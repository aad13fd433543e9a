package com.alreno.ruler;

public class MeasureState {
    public FloatPoint startPoint = new FloatPoint();
    public FloatPoint endPoint = new FloatPoint();
    public boolean active;
    public int pointerIndex;
    public int markerIndex;

    public MeasureState() {
        reset();
    }

    /**
     * Clears both points and active. pointerIndex and markerIndex keep their values.
     */
    public void reset() {
        startPoint.set(0, 0);
        endPoint.set(0, 0);
        active = false;

    }
}
