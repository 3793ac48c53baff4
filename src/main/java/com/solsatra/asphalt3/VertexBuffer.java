/*
 * Turns IntGrid data into 16.16 fixed-point IntBuffers for the GL_FIXED pointers used when drawing
 * meshes. The work goes through a static scratch array of 24576 ints that initBuffers must
 * allocate first. A null grid clears the matching buffer. colorValue defaults to -1, which as ARGB
 * is opaque white.
 */
package com.solsatra.asphalt3;

import java.nio.IntBuffer;

public class VertexBuffer
{
	private static int[] scratchInts;
	private static IntBuffer scratchBuffer;
	
	public IntBuffer vertices;
	public IntBuffer texCoords;
	public IntBuffer colors;
	
	public int vertexCount;
	public int colorValue = -1;
	
	public static void initBuffers()
	{
		scratchInts = new int[24576];
		scratchBuffer = IntBuffer.wrap(scratchInts);
	}
	
	public void setColorValue(int value)
	{
		colorValue = value;
	}
	
	public void setTexCoords(int index, IntGrid grid, float scale, float[] array)
	{
		if (grid != null)
		{
			int max = grid.width * grid.height;

			for (int i = 0; i < max; i++)
			{
				// Scaled floats become 16.16 fixed point: 0.5 with scale 2 gives 65536.
				scratchInts[i] = (int)(grid.data[i] * scale * 65536.0f);
			}
			
			texCoords = GLContext.createIntBuffer(scratchInts, 0, max);
		}
		else
		{			
			texCoords = null;
		}
	}
	
	public void setColors(IntGrid grid)
	{
		if (grid != null)
		{
			int max = grid.width * grid.height;
			
			for (int i = 0; i < max; i++)
			{
				// Values are narrowed to a byte and masked to 0..255, then mapped to 0..1 in fixed
				// point: 255 gives 65536 and 128 gives 32896.
				scratchInts[i] = (int)(((byte)grid.data[i] & 0xFF) / 255.0f * 65536.0f);
			}
			
			colors = GLContext.createIntBuffer(scratchInts, 0, max);
		}
		else
		{			
			colors = null;
		}
	}
	
	public void setVertices(IntGrid grid, float scale, float[] array)
	{
		if (grid != null)
		{
			int max = grid.width * grid.height;
			
			for (int i = 0; i < max; i++)
			{
				scratchInts[i] = (int)(grid.data[i] * scale * 65536.0f);
			}
			
			// vertexCount takes the grid width, not width times height.
			vertexCount = grid.width;
			
			vertices = GLContext.createIntBuffer(scratchInts, 0, max);
		}
		else
		{			
			vertices = null;
		}
	}
	
	public int getColorValue()
	{
		return colorValue;
	}
	
	public void setNormals(IntGrid grid)
	{
		if (grid != null)
		{
			GLContext.log("NO IMPLEMENTATION - VertexBuffer::setNormals()");
		}
	}
}
