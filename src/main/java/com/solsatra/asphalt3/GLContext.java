/*
 * Holds the game's shared rendering state in static fields: the GL11 handle, screen size and
 * orientation, drawing bitmaps and canvases, status flags and vertex and triangle counters. initGL
 * reads gl, so gl must be assigned before it runs; it then records the size and sets
 * fixed-function defaults, some of which SpriteBatch.begin changes each frame. The buffer helpers
 * build native-order direct buffers for GL array calls, and the log helpers write to the Android
 * log.
 */
package com.solsatra.asphalt3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.PowerManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class GLContext {
		
	/**
	 * initGL sets these equal to width and height.
	 */
	public static int viewportWidth;
	public static int viewportHeight;

	public static int width;
	public static int height;
	
	public static boolean isLandscape;
	
	public static GL11            gl                        = null;
	public static GL11Ext     glExt                 = null;
	public static Context context;
	public static Canvas canvas                     = null;
	public static Bitmap bitmap                     = null;
	public static PixelCanvas graphics                 = null;

	public static Canvas backCanvas                 = null;
	public static Bitmap backBitmap                 = null;
	public static PixelCanvas backGraphics             = null;

	public static TextureImage currentScreen  = null;
	public static boolean paused = false;
	
	public static int gameState = 1;
    
	public static boolean flagW = true;
	public static boolean flagX = true;	
	public static boolean flagY = true;
	public static boolean flagZ = true;
	public static boolean flagA = true;
	public static boolean flagB = false;
		
	public static float frameTime;


	/**
	 * Copies the highest set bit into every lower bit, then adds one: 300 becomes 299 (binary
	 * 100101011), smears to 511 and returns 512, while 256 stays 256 because of the first
	 * decrement, and 0 returns 0.
	 */
	public static final int nextPowerOfTwo( int x) 
	{
		 x--;
		 x |= x >> 1;
		 x |= x >> 2;
		 x |= x >> 4;
		 x |= x >> 8;
		 x |= x >> 16;
		 return x+1;		
	}

	/**
	 * Allocates count*4 bytes of native-order direct memory, copies data[start..start+count) in
	 * and rewinds to 0 so GL reads from the first element; a range past the array end throws
	 * IndexOutOfBoundsException.
	 */
	public static final IntBuffer createIntBuffer( int[] data, int start, int count ) 
	{
		// Allocate a new int buffer
		ByteBuffer buf = ByteBuffer.allocateDirect( count * 4 );
		buf.order( ByteOrder.nativeOrder() );
		IntBuffer intBuffer = buf.asIntBuffer();
		
		// Copy the data
		intBuffer.put( data, start, count );
		
		// Reset the position
		intBuffer.position( 0 );
		buf.position( 0 );
		
		return intBuffer;
	}	
	
	/**
	 * Same as createIntBuffer with two bytes per element; SpriteBatch builds its index buffer with
	 * it.
	 */
	public static final ShortBuffer createShortBuffer( short[] data, int start, int count ) 
	{
		// Allocate a new short buffer
		ByteBuffer buf = ByteBuffer.allocateDirect( count * 2 );
		buf.order( ByteOrder.nativeOrder() );
		ShortBuffer shortBuffer = buf.asShortBuffer();
		
		// Copy the data
		shortBuffer.put( data, start, count );
		
		// Reset the position
		shortBuffer.position( 0 );
		buf.position( 0 );
		
		return shortBuffer;
	}
	
	public static int vertexCount;
	public static int triangleCount;
	
	/**
	 * Both counters grow on every SpriteBatch flush and keep growing until this runs.
	 */
	public static final void resetCounters() 
	{
		vertexCount		= 0;
		triangleCount	= 0;
	}
		 
    public static final void initGL(int p_newWidth,int p_newHeight) {
		
		width = p_newWidth;
		height = p_newHeight;
		viewportWidth = p_newWidth;
		viewportHeight = p_newHeight;
		
		isLandscape = false;
		
		// A square surface counts as portrait, since only a strictly wider size sets landscape.
		if(width > height)
		{
			isLandscape = true;
		}
	
		gl.glViewport( 0, 0, width, height );
		
		// Rendering hints
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,GL10.GL_NICEST);
		gl.glHint(GL10.GL_POLYGON_SMOOTH_HINT,GL10.GL_FASTEST);
		gl.glHint(GL10.GL_POINT_SMOOTH_HINT,GL10.GL_FASTEST);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT,GL10.GL_FASTEST);
		gl.glHint(GL10.GL_FOG_HINT,GL10.GL_FASTEST);
		
		///////////////////////////////////////////////////////////////////////////////////////
		gl.glDisable( GL10.GL_BLEND );
		gl.glDisable( GL10.GL_FOG );
		gl.glDisable( GL10.GL_LIGHTING );
		gl.glDisable( GL10.GL_LINE_SMOOTH );
		gl.glDisable( GL10.GL_MULTISAMPLE );
		gl.glDisable( GL10.GL_NORMALIZE );

		gl.glDisable( GL10.GL_POINT_SMOOTH );
		gl.glDisable( GL10.GL_SCISSOR_TEST );
		gl.glDisable( GL10.GL_STENCIL_TEST );

		gl.glDisableClientState( GL10.GL_COLOR_ARRAY );
		gl.glDisableClientState( GL10.GL_NORMAL_ARRAY );
		// No glPolygonOffset call is made here, so factor and units keep their GL defaults of
		// zero.
		gl.glEnable( GL10.GL_POLYGON_OFFSET_FILL );
		gl.glEnable( GL10.GL_DEPTH_TEST );
		gl.glEnable( GL10.GL_TEXTURE_2D );
		gl.glEnableClientState( GL10.GL_VERTEX_ARRAY );
		gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );

		// Disable culling
		gl.glDisable( GL10.GL_CULL_FACE );
		gl.glFrontFace( GL10.GL_CW );
		///////////////////////////////////////////////////////////////////////////////////////

		gl.glEnable( GL10.GL_ALPHA_TEST);
		// Fragments with alpha at or below 0.1 are discarded and write neither color nor depth.
		gl.glAlphaFunc( GL10.GL_GREATER,0.1f );

		// In 16.16 fixed point 65536 is 1.0, so this is opaque white.
		gl.glColor4x( 65536, 65536, 65536, 65536 );

		// Disable all non-needed oGL features
		gl.glDisable( GL10.GL_DITHER );

		// Setup the TextureEnv Mode
		gl.glTexEnvx( GL10.GL_TEXTURE_ENV,GL10.GL_TEXTURE_ENV_MODE,GL10.GL_REPLACE );
		// Texture parameters apply to whichever texture is bound at this moment, not to textures
		// bound later.
		gl.glTexParameterx( GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_NEAREST);
		gl.glTexParameterx( GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);

		// Clear the depth buffer
		gl.glClear( GL10.GL_DEPTH_BUFFER_BIT );
	}
	
	/**
	 * Logs the exception text, then one line per stack frame, between marker lines.
	 */
	public static final void logException( Exception e ) {
	    
	    StackTraceElement[] traces;	

		log( "EXCEPTION" );	
		log( "---------" );
		log( e.toString() );
		traces = e.getStackTrace();	
		for( int i = 0; i < traces.length; i++ ) 
		    log( traces[ i ].toString() );
		log( "--" );	
		log( "--" );
	}
	
	public static final void log( String text ) {
	
		Log.d( "Asphalt3", text );
	}
	
	public static final void endFrame()
	{
		
	}
	
	public static PowerManager powerManager;
	public static PowerManager.WakeLock wakeLock;

	public static final void addVertexCount( int value ){
		
		vertexCount += value;
	}
	
	public static final void addTriangleCount( int value ){
				
		triangleCount += value;
	}
	
}
