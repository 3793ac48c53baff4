/*
 * Expands triangle strips into a GL_TRIANGLES index list, and odd triangles swap their first two
 * indices so every triangle keeps the strip's winding. A strip of 5 vertices starting at 10 yields
 * (10,11,12), (12,11,13) and (12,13,14), so count grows by (length − 2) × 3. Indices are written
 * into a static scratch array of 12288 entries (4096 triangles) that initBuffers must allocate
 * first. The first count entries are then passed to GLContext.createShortBuffer to form buffer.
 */
package com.solsatra.asphalt3;

import java.nio.ShortBuffer;

public class TriangleStripIndices extends BufferSlot {

	private static short[] indices;
	private static ShortBuffer indexBuffer;

	public TriangleStripIndices(int offset, int[] stripLengths) {
			
		int count, index;

		count = 0;
		for (int i = 0; i < stripLengths.length; i++) {
			count += (stripLengths[i] - 2) * 3;
		}

		this.count = count;

		index = 0; // destination index
		for (int i = 0; i < stripLengths.length; i++) {
			for (int j = 0; j < stripLengths[i] - 2; j++) {
				if ((j & 1) != 0) {
					indices[index++] = (short) (offset + j + 1);
					indices[index++] = (short) (offset + j + 0);
					indices[index++] = (short) (offset + j + 2);
				} else {
					indices[index++] = (short) (offset + j + 0);
					indices[index++] = (short) (offset + j + 1);
					indices[index++] = (short) (offset + j + 2);
				}
			}

			// offset advances by the full strip length, so strips sit back to back in the vertex
			// array.
			offset += stripLengths[i];
		}

		buffer = GLContext.createShortBuffer(indices, 0, count);
	}

	/**
	 * Same expansion, but strip positions look up vertex numbers in vertexIds.
	 */
	public TriangleStripIndices(int[] vertexIds, int[] stripLengths) 
	{
		int count, index, source;

		count = 0;
		for (int i = 0; i < stripLengths.length; i++) {
			count += (stripLengths[i] - 2) * 3;
		}

		this.count = count;
		source = 0; // source index
		index = 0; // destination index
		for (int i = 0; i < stripLengths.length; i++) {
			for (int j = 0; j < stripLengths[i] - 2; j++) {
				if ((j & 1) != 0) {
					indices[index++] = (short) vertexIds[source + j + 1];
					indices[index++] = (short) vertexIds[source + j + 0];
					indices[index++] = (short) vertexIds[source + j + 2];
				} else {
					indices[index++] = (short) vertexIds[source + j + 0];
					indices[index++] = (short) vertexIds[source + j + 1];
					indices[index++] = (short) vertexIds[source + j + 2];
				}
			}

			source += stripLengths[i];
		}

		buffer = GLContext.createShortBuffer(indices, 0, count);
	}

	public static void initBuffers() {
		indices = new short[12288];
		indexBuffer = ShortBuffer.wrap(indices);
	}
}
