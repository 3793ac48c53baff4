/*
 * Holds a flat int array of width * height values, filled by copying byte or short values in whole
 * groups of height values; depth is only stored.
 */
package com.solsatra.asphalt3;

public class IntGrid
{
    public int width;
    public int height;
    public int depth;
    public int[] data;

    public IntGrid(int width, int height, int depth)
    {
        this.width = width;
        this.height = height;
        this.depth = depth;
        data = new int[width * height];
    }
    /**
     * Copies count groups of height values into data, starting at group first, and sign-extends
     * each byte: height 3, first 2 and count 1 fill data[6..8] from values[0..2].
     */
    public void copyBytes(int first, int count, byte[] values)
    {
        int start = this.height * first;
        int end = this.height * count + start;

        for (int i = start; i < end; ++i) {
            data[i] = values[i - start];
        }

        return;
    }
    public void copyShorts(int first, int count, short[] values)
    {
        int start = this.height * first;
        int end = this.height * count + start;

        for (int i = start; i < end; ++i) {
            data[i] = values[i - start];
        }

        return;
    }


}
