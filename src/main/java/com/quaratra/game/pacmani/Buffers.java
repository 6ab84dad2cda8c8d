/*
 * Copies Java arrays, or another buffer, into new direct buffers for GLES20 calls; float buffers
 * come from AnimatedSprite.allocateFloatBuffer, while short and int buffers are allocated here in
 * native order.
 */
package com.quaratra.game.pacmani;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Direct buffers in native byte order for GLES20. Every result has position 0 and limit equal to
 * its element count.
 */
public class Buffers {

    public static FloatBuffer floatBuffer(float[] data) {
        FloatBuffer buffer = AnimatedSprite.allocateFloatBuffer(data.length);
        buffer.put(data);
        // put leaves the position at data.length, so it is rewound for GL to read from the first
        // element.
        buffer.position(0);
        return buffer;
    }

    public static ShortBuffer shortBuffer(short[] data) {
        // Two bytes per short: six indices take twelve bytes.
        ShortBuffer buffer = ByteBuffer.allocateDirect(data.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.put(data);
        buffer.position(0);
        return buffer;
    }

    public static IntBuffer intBuffer(int[] data) {
        // Four bytes per int.
        IntBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        buffer.put(data);
        buffer.position(0);
        return buffer;
    }

    /**
     * An independent copy of the elements 0 to limit of source, whatever its position. A null
     * source gives null.
     */
    public static FloatBuffer copy(FloatBuffer source) {
        if (source == null) {
            return null;
        }
        FloatBuffer buffer = AnimatedSprite.allocateFloatBuffer(source.limit());
        // Absolute get and put move neither position, so the source keeps its position and the
        // copy stays at 0.
        for (int i = 0; i < source.limit(); i++) {
            buffer.put(i, source.get(i));
        }
        return buffer;
    }

    public static ShortBuffer copy(ShortBuffer source) {
        if (source == null) {
            return null;
        }
        ShortBuffer buffer = ByteBuffer.allocateDirect(source.limit() * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int i = 0; i < source.limit(); i++) {
            buffer.put(i, source.get(i));
        }
        return buffer;
    }
}
