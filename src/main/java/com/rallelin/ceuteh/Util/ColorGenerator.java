/*
 * Maps an integer key to one of six fixed colours, so equal keys always get the same colour.
 */
package com.rallelin.ceuteh.Util;

import android.graphics.Color;

/** Hands out colours from a fixed palette, one per key. */
public class ColorGenerator {

    public static final ColorGenerator MATERIAL = new ColorGenerator(new int[]{
            Color.parseColor("#e57373"), Color.parseColor("#64b5f6"), Color.parseColor("#81c784"),
            Color.parseColor("#ffb74d"), Color.parseColor("#ba68c8"), Color.parseColor("#4db6ac")});

    private final int[] colors;

    private ColorGenerator(int[] colors) {
        this.colors = colors;
    }

    public int getColor(int key) {
        // abs, then modulo, picks the slot: key 7 gives 7 % 6 = 1, the second colour, and key -7
        // gives the same.
        return colors[Math.abs(key) % colors.length];
    }
}
