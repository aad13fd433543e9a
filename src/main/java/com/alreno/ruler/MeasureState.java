package com.alreno.ruler;

public class MeasureState {
    public FloatPoint startPoint = new FloatPoint();
    public FloatPoint endPoint = new FloatPoint();
    public boolean active;
    public int sampleCount;
    public int sampleIndex;

    public MeasureState() {
        reset();
    }

    /**
     * Clears both points and active. sampleCount and sampleIndex keep their values.
     */
    public void reset() {
        startPoint.set(0, 0);
        endPoint.set(0, 0);
        active = false;

    }
}
