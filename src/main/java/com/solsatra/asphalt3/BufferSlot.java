/*
 * Pairs a ShortBuffer with an int count in public fields.
 */
package com.solsatra.asphalt3;

import java.nio.ShortBuffer;

public class BufferSlot
{
    public ShortBuffer buffer;
    public int count;
}
