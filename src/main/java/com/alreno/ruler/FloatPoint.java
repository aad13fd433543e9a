/*
 * Mutable pair of float coordinates, overwritten in place through set.
 */
package com.alreno.ruler;

public class FloatPoint {
    public float x, y;

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
