/*
 * Batches 2D screen-space primitives into static arrays of up to 128 entries and draws each run
 * that shares texture, mode and color with one GL call. A frame runs begin, then texture selection
 * and sprite, fill or line calls, then end; a state change or a full batch triggers flush in
 * between. Sprite writers fill slot quadCount without committing it until flipQuad or advance
 * runs, while the fill and line adders commit at once.
 */
package com.solsatra.asphalt3;

import java.nio.ShortBuffer;

public final class SpriteBatch 
{
	/**
	 * Committed entries and the slot the next write uses; begin and flush reset it to 0.
	 */
	private static int quadCount;
	/**
	 * Eight shorts per quad, x and y for four corners; line entries use four shorts each in the
	 * same vertex array.
	 */
	private static short vertexData[],  texCoordData[];
	/**
	 * The vertex and texture-coordinate buffers share the arrays' storage, so array writes reach
	 * GL without copying.
	 */
	static ShortBuffer vertexBuffer,  texCoordBuffer,  indexBuffer;
	/**
	 * Texture id of the pending batch, or -1 for solid fills and -2 for lines.
	 */
	private static int currentTexture;
	/**
	 * flush enables blending only for mode 64; setTexture always stores 68.
	 */
	private static int currentMode;
	private static int color;
	
	private static short t;
	private static int bufferOffset;

		public static void init()  {
		    
		    if( vertexData == null ) {
		        
		        // 128 quads, 2 shorts per corner, 4 corners.
				int maxQuads = 128;
				vertexData = new short[ maxQuads * 2 * 4 ];
				texCoordData = new short[ maxQuads * 2 * 4 ];
				
				vertexBuffer = ShortBuffer.wrap( vertexData );
				texCoordBuffer = ShortBuffer.wrap( texCoordData );
				
				// Init index buffer
				short indices[] = new short[ 128 * 6 ];
				int j = 0;
				// Each quad becomes two triangles sharing corners 0 and 2; quad 1 (base 4) gives
				// 4,6,5 and 4,7,6.
				for ( short i = 0; i < 128 * 4; i+=4, j += 6 )
				{
					indices[j+0] = (short)( i+0 );
					indices[j+1] = (short)( i+2 );
					indices[j+2] = (short)( i+1 );
					indices[j+3] = (short)( i+0 );
					indices[j+4] = (short)( i+3 );
					indices[j+5] = (short)( i+2 );
				}
				
				indexBuffer = GLContext.createShortBuffer( indices, 0, 128 * 6 );
			}
		}
		
		/**
		 * Flushes pending entries before a texture or mode change, so each draw call uses one
		 * texture.
		 */
		public static void setTexture( int p_texture )  {
		    
		    // Test for texture or mode changes.
			boolean newMode = ( currentTexture != p_texture || currentMode != 68 );
			
			// A count of 128 means the arrays are full, so the batch is drawn even without a
			// change.
			if ( ( quadCount > 0 && newMode ) || ( quadCount >= 128 ) )
			    flush();
				
			currentTexture = p_texture;
			currentMode = 68;
		}
		
		public static void setTextureMode( int p_texture, int p_mode )  {	
		    
		    // Test for texture or mode changes.
			boolean newMode = ( currentTexture != p_texture || currentMode != p_mode );
			
			if ( ( quadCount > 0 && newMode ) || ( quadCount >= 128 ) )
			    flush();
				
			currentTexture = p_texture;
			currentMode = p_mode;
		}
		
		// * @param x  Left-most coordinate of the texture to be assigned.
		// * @param y  Top-most coordinate of the texture to be assigned.
		// * @param w  Texture width to be assigned.
		// * @param h  Texture height to be assigned.

		public static void putTexCoords( int x, int y, int w, int h ) 
		{		
			// Writes texel corners for slot quadCount, top-left, bottom-left, bottom-right,
			// top-right, without advancing; x=16, y=0, w=32, h=8 gives
			// (16,0),(16,8),(48,8),(48,0).
			bufferOffset = quadCount << 3;
			
			int x2 = w + x;
			int y2 = h + y;
			
			texCoordData[ bufferOffset + 0 ] = (short) x;
			texCoordData[ bufferOffset + 1 ] = (short) y;
			
			texCoordData[ bufferOffset + 2 ] = (short) x;
			texCoordData[ bufferOffset + 3 ] = (short) y2;
			
			texCoordData[ bufferOffset + 4 ] = (short) x2;
			texCoordData[ bufferOffset + 5 ] = (short) y2;
			
			texCoordData[ bufferOffset + 6 ] = (short) x2;
			texCoordData[ bufferOffset + 7 ] = (short) y;
		}
		
		/**
		 * Adds a segment from (x1,y1) to (x2,y2) that flush draws as GL lines; a pending textured
		 * or fill batch, or a color change, is flushed first, and mode is not consulted.
		 */
		public static void addRectangle( int x1, int y1, int x2, int y2, int col ) 
		{		    
			// Test for color or mode changes.
			boolean newColor = ( ( currentTexture != -2 ) || ( color != col ) );
			
			if ( ( quadCount > 0 && newColor ) || ( quadCount >= 128 ) )
			    flush();
			    
			// Screen y counts down from the top; with height 320, y1 = 10 becomes 310.
			y1 = GLContext.height - y1;
			y2 = GLContext.height - y2;
				
			// Two vertices per entry, drawn as lines.
			bufferOffset = quadCount << 2;
			
			vertexData[ bufferOffset++ ] = (short)x1;
			vertexData[ bufferOffset++ ] = (short)y1;
			
			vertexData[ bufferOffset++ ] = (short)x2;
			vertexData[ bufferOffset ] = (short)y2;
						
			currentTexture = -2;
			color = col;
			quadCount++;
		}
		
		/**
		 * Adds a solid quad for the part of (x,y,w,h) inside the canvas clip and commits it at
		 * once.
		 */
		public static void addSpriteIfVisible( PixelCanvas p_canvas, int x, int y, int w, int h, int col, int p_mode ) 
		{
			if ( !p_canvas.intersectClip( x, y, w, h ) )
			    return;
				
            // Test for color or mode changes.
			boolean newColor = ( ( currentTexture != -1 ) || ( color != col ) || (currentMode != p_mode) );
			
			if ( ( quadCount > 0 && newColor ) || ( quadCount >= 128 ) )
			    flush();			    			
				
			// Uses the clip left by intersectClip; with height 320 and clip 10,20,30,40 the quad
			// spans x 10..40 and y 300 down to 260.
			int x1 = p_canvas.clipX;
			int y1 = GLContext.height - p_canvas.clipY;
			
			int x2 = p_canvas.clipW + x1;
			int y2 = y1 - p_canvas.clipH;
			
			bufferOffset = quadCount << 3;
			
			vertexData[ bufferOffset++ ] = (short)x1;
			vertexData[ bufferOffset++ ] = (short)y1;
			
			vertexData[ bufferOffset++ ] = (short)x1;
			vertexData[ bufferOffset++ ] = (short)y2;
			
			vertexData[ bufferOffset++ ] = (short)x2;
			vertexData[ bufferOffset++ ] = (short)y2;
			
			vertexData[ bufferOffset++ ] = (short)x2;
			vertexData[ bufferOffset ] = (short)y1;
						
			currentTexture = -1;
			currentMode = p_mode;
			color = col;
			quadCount++;
			
		}
		
		/**
		 * Commits the slot filled by putTexCoords and putQuadVertices; without it the next sprite
		 * overwrites that slot.
		 */
		public final static void advance()  {
		    
			quadCount++;
		}
		
		/**
		 * Fills slot quadCount for the clipped sprite without committing it; the caller follows
		 * with flipQuad or advance. Capacity is checked only in setTexture, setTextureMode and the
		 * add methods, so one of them must run before slot 128 is written. Returns false with the
		 * arrays untouched when clipTo finds no overlap.
		 */
		public static boolean drawSprite( PixelCanvas p_canvas, int p_texX, int p_texY, int p_texW, int p_texH, int p_texId, int p_transform, int p_x, int p_y, int p_anchor )  {
		    
			p_canvas.cropX = p_texX;
			p_canvas.cropY = p_texY;

			// Check if anything is inside the clip rectangle.
			if ( !p_canvas.clipTo( p_x, p_y, p_texW, p_texH, p_anchor ) )
			    return false;

			// Texture coordinates of the clipped area.
			putTexCoords( p_canvas.cropX, p_canvas.cropY, p_canvas.clipW, p_canvas.clipH );
			
			putQuadVertices( p_canvas.clipX, p_canvas.clipY, p_canvas.clipW, p_canvas.clipH );

			return true;
		}
		
		/**
		 * Clips at the scaled size, then maps back to texels by texW/scaleW with truncating
		 * division: a 64-wide texture drawn 128 wide with crop offset 10 and clipW 118 gives texel
		 * offset 5 and width 59.
		 */
		public static boolean drawSpriteScaled( PixelCanvas p_canvas, int p_texX, int p_texY, int p_texW, int p_texH, int p_texId, int p_transform, int p_x, int p_y, int p_scaleW, int p_scaleH, int p_anchor )  {
		    
			p_canvas.cropX = p_texX;
			p_canvas.cropY = p_texY;
			
			// Check if anything is inside the clip rectangle.
			if ( !p_canvas.clipTo( p_x, p_y, p_scaleW, p_scaleH, p_anchor ) )
			    return false;

			// Map the clipped area back into texture space.
			putTexCoords( p_texX + ((p_canvas.cropX-p_texX)*p_texW/p_scaleW), p_texY + ((p_canvas.cropY-p_texY)*p_texH/p_scaleH), p_texW * p_canvas.clipW/p_scaleW, p_texH * p_canvas.clipH/p_scaleH );

			// Put the vertices
			putQuadVertices( p_canvas.clipX, p_canvas.clipY, p_canvas.clipW, p_canvas.clipH );

			return true;
		}
		
		/**
		 * Empties the batch, turns depth writes and testing off and leaves the texture matrix
		 * current, so flush's glScalex and glLoadIdentity act on it; the array pointers are set
		 * once for the frame.
		 */
		public final static void begin()  {			
		
			quadCount = 0;
			
			GLContext.gl.glDepthMask( false );
			GLContext.gl.glDisable( 2929 );
			
			// Fastest perspective correction
			GLContext.gl.glHint( 3152, 4353 );
			
			// Disable culling
			GLContext.gl.glDisable( 2884 );
			
			// Disable blending
			GLContext.gl.glDisable( 3042 );
				
			// Set Model View matrix to identity and move it back one unit along z
			GLContext.gl.glMatrixMode( 5888 );
			GLContext.gl.glLoadIdentity();
			GLContext.gl.glTranslatex( 0, 0, -0x10000 );
			
			// Set Texture matrix to identity
			GLContext.gl.glMatrixMode( 5890 );
			GLContext.gl.glLoadIdentity();			
			
			GLContext.gl.glEnable( 3553 );// GL_TEXTURE_2D
			GLContext.gl.glTexParameterx( 3553, 10242, 33071 );// GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE
			GLContext.gl.glTexParameterx( 3553, 10243, 33071 );// GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE
			
			GLContext.gl.glColor4x( 65536, 65536, 65536, 65536 );
			GLContext.gl.glBlendFunc( 770, 771 );
			
			GLContext.gl.glTexCoordPointer( 2, 5122, 0, texCoordBuffer );
			GLContext.gl.glVertexPointer( 2, 5122,0,vertexBuffer );

			vertexBuffer.position(0);
			texCoordBuffer.position(0);
		}
		
		/**
		 * Reorders the corners of slot quadCount for the transform, then commits it; 0 and unknown
		 * values commit it unchanged.
		 */
		public final static void flipQuad( int p_transform )  {
		
			switch ( p_transform )
			{
	
				case 1:
						flipQuadHorizontal();
						flipQuadVertical();
						break;
	
				case 2:
						flipQuadHorizontal();
						break;
	
				case 3:
						flipQuadVertical();
						break;
	
				case 4:
						flipQuadHorizontal();
						rotateQuad270();
						break;
	
				case 5:
						rotateQuad90();
						break;
	
				case 6:
						rotateQuad270();
						break;
	
				case 7:
						flipQuadHorizontal();
						rotateQuad90();
						break;
	
				default:
	
					break;
			}
	
			SpriteBatch.advance();
		}
		
		/**
		 * Writes slot quadCount without advancing; with height 320, x=10, y=20, w=30, h=40 the
		 * corners are (10,300),(10,260),(40,260),(40,300).
		 */
		public static void putQuadVertices( int x, int y, int w, int h )  {
		
			y = GLContext.height - y;
			
			int y2 = y - h;
			int x2 = w + x;
			bufferOffset = quadCount << 3;
			
			vertexData[bufferOffset++] = (short) x;  vertexData[bufferOffset++] = (short) y;
			vertexData[bufferOffset++] = (short) x;  vertexData[bufferOffset++] = (short) y2;
			vertexData[bufferOffset++] = (short) x2; vertexData[bufferOffset++] = (short) y2;
			vertexData[bufferOffset++] = (short) x2; vertexData[bufferOffset] = (short) y;
		}
		
		/**
		 * Draws all pending entries in one call and empties the batch; untextured batches restore
		 * texturing and white color afterwards, and textured batches reset the texture matrix so
		 * the next batch starts from identity.
		 */
		public final static void flush() 
		{		    
        	// Negative ids are untextured primitives
        	if ( currentTexture < 0 )
			{				
				GLContext.gl.glDisable( 3553 );// GL_TEXTURE_2D
				GLContext.gl.glDisableClientState( 32888 );// GL_TEXTURE_COORD_ARRAY

    			// Filled solid color quads
    			if ( currentTexture == -1 )
    			{
                    if ( currentMode == 64 )
                    {   
                        GLContext.gl.glEnable( 3042 );
                        GLContext.gl.glBlendFunc( 770, 771 );
                        
                        // Each byte shifted left 8 becomes a 16.16 channel: 0xFF000080 gives red
                        // 65280 (about 0.996) and alpha 32768 (0.5).
                        GLContext.gl.glColor4x( (((color >>> 24) & 0xFF) << 8 ), (((color >>> 16) & 0xFF) << 8 ), (((color >>> 8) & 0xFF) << 8), (((color >>> 0) & 0xFF) << 8) );
                        
                        GLContext.gl.glDrawElements( 4, quadCount * 6, 5123, indexBuffer );
                        GLContext.gl.glDisable( 3042 );
                    }                        
                    else
                    {                        
                        GLContext.gl.glColor4x( (((color >>> 24) & 0xFF) << 8 ), (((color >>> 16) & 0xFF) << 8 ), (((color >>> 8) & 0xFF) << 8), 65536 );
                        GLContext.gl.glDrawElements( 4, quadCount * 6, 5123, indexBuffer );
                    }
					
				}
                else
                {
					GLContext.gl.glColor4x( (((color >>> 24) & 0xFF) << 8 ), (((color >>> 16) & 0xFF) << 8 ), (((color >>> 8) & 0xFF) << 8), 65536 );
                    GLContext.gl.glDrawArrays( 1, 0, quadCount<<1 );
                
                }
				
				GLContext.gl.glEnable( 3553 );// GL_TEXTURE_2D
				GLContext.gl.glEnableClientState( 32888 );// GL_TEXTURE_COORD_ARRAY
				GLContext.gl.glColor4x( 65536, 65536, 65536, 65536 );
			}
			else
			{
			    TextureManager.bindTexture(currentTexture);
				// 65536/width is 1/width in fixed point; width 256 gives 256, so texel 128 maps to
				// 0.5.
				GLContext.gl.glScalex( 65536 / TextureManager.m_iWidth[ currentTexture ], 65536 / TextureManager.m_iHeight[ currentTexture ], 65536 );
                
				if ( currentMode == 64 )
				{
					GLContext.gl.glEnable( 3042 );
				
	                GLContext.gl.glDrawElements( 4, quadCount * 6, 5123, indexBuffer );
	
	                GLContext.gl.glDisable( 3042 );
				}                
                else
                {
					GLContext.gl.glDrawElements( 4, quadCount * 6, 5123, indexBuffer );
                }
					
				
				GLContext.gl.glLoadIdentity();
			}						

			// Adds two vertices per entry and one triangle per flush, whatever the entry count.
			GLContext.addVertexCount( quadCount<<1 );
			GLContext.addTriangleCount( 1 );

			quadCount = 0;
		}
		
		/**
		 * Draws any remainder, then restores depth writes and testing and resets the texture
		 * matrix.
		 */
		public final static void end()  {			
	
			if ( quadCount > 0 ) 
			    SpriteBatch.flush();
				
			GLContext.gl.glFlush();
			GLContext.gl.glDepthMask( true );
			GLContext.gl.glEnable( 2929 );
			
			GLContext.gl.glMatrixMode( 5890 );
			GLContext.gl.glLoadIdentity();			
		}
		
		/**
		 * Net effect: each slot takes the next slot's position, so A,B,C,D becomes B,C,D,A while
		 * texture coordinates stay put; rotateQuad270 undoes it.
		 */
		static final void rotateQuad90()  {
		
			// Swap corners 0 and 3
			bufferOffset = quadCount << 3;
			
			t = vertexData[ bufferOffset + 0 ]; vertexData[ bufferOffset + 0 ] = vertexData[ bufferOffset + 6 ]; vertexData[ bufferOffset + 6 ] = t;
			t = vertexData[ bufferOffset + 1 ]; vertexData[ bufferOffset + 1 ] = vertexData[ bufferOffset + 7 ]; vertexData[ bufferOffset + 7 ] = t;
			
			// Swap corners 0 and 2
			t = vertexData[ bufferOffset + 0 ]; vertexData[ bufferOffset + 0 ] = vertexData[ bufferOffset + 4 ]; vertexData[ bufferOffset + 4 ] = t;
			t = vertexData[ bufferOffset + 1 ]; vertexData[ bufferOffset + 1 ] = vertexData[ bufferOffset + 5 ]; vertexData[ bufferOffset + 5 ] = t;
			
			// Swap corners 0 and 1
			t = vertexData[ bufferOffset + 0 ]; vertexData[ bufferOffset + 0 ] = vertexData[ bufferOffset + 2 ]; vertexData[ bufferOffset + 2 ] = t;
			t = vertexData[ bufferOffset + 1 ]; vertexData[ bufferOffset + 1 ] = vertexData[ bufferOffset + 3 ]; vertexData[ bufferOffset + 3 ] = t;
		}
		
		/**
		 * A,B,C,D becomes C,D,A,B, so each texture corner lands on the opposite corner of the
		 * quad.
		 */
		static final void flipQuadVertical()  {
			
			// Swap corners 0 and 2, then 1 and 3
			bufferOffset = quadCount << 3;
			
			t = vertexData[ bufferOffset + 0 ]; vertexData[ bufferOffset + 0 ] = vertexData[ bufferOffset + 4 ]; vertexData[ bufferOffset + 4 ] = t;
			t = vertexData[ bufferOffset + 1 ]; vertexData[ bufferOffset + 1 ] = vertexData[ bufferOffset + 5 ]; vertexData[ bufferOffset + 5 ] = t;
			t = vertexData[ bufferOffset + 2 ]; vertexData[ bufferOffset + 2 ] = vertexData[ bufferOffset + 6 ]; vertexData[ bufferOffset + 6 ] = t;
			t = vertexData[ bufferOffset + 3 ]; vertexData[ bufferOffset + 3 ] = vertexData[ bufferOffset + 7 ]; vertexData[ bufferOffset + 7 ] = t;
		}
		
		static final void rotateQuad270()  {
			
			// Swap corners 0 and 1
			bufferOffset = quadCount << 3;
			
			t = vertexData[ bufferOffset + 0 ]; vertexData[ bufferOffset + 0 ] = vertexData[ bufferOffset + 2 ]; vertexData[ bufferOffset + 2 ] = t;
			t = vertexData[ bufferOffset + 1 ]; vertexData[ bufferOffset + 1 ] = vertexData[ bufferOffset + 3 ]; vertexData[ bufferOffset + 3 ] = t;
			
			// Swap corners 0 and 2
			t = vertexData[ bufferOffset + 0 ]; vertexData[ bufferOffset + 0 ] = vertexData[ bufferOffset + 4 ]; vertexData[ bufferOffset + 4 ] = t;
			t = vertexData[ bufferOffset + 1 ]; vertexData[ bufferOffset + 1 ] = vertexData[ bufferOffset + 5 ]; vertexData[ bufferOffset + 5 ] = t;
			
			// Swap corners 0 and 3
			t = vertexData[ bufferOffset + 0 ]; vertexData[ bufferOffset + 0 ] = vertexData[ bufferOffset + 6 ]; vertexData[ bufferOffset + 6 ] = t;
			t = vertexData[ bufferOffset + 1 ]; vertexData[ bufferOffset + 1 ] = vertexData[ bufferOffset + 7 ]; vertexData[ bufferOffset + 7 ] = t;
		}
		
		/**
		 * Swapping left and right texture columns mirrors the image across its vertical center
		 * line while vertices stay in place.
		 */
		static final void flipQuadHorizontal()  {
		
			// Swap texture corners 0 and 3, then 1 and 2
			bufferOffset = quadCount << 3;
			
			t = texCoordData[ bufferOffset + 0 ]; texCoordData[ bufferOffset + 0 ] = texCoordData[ bufferOffset + 6 ]; texCoordData[ bufferOffset + 6 ] = t;
			t = texCoordData[ bufferOffset + 1 ]; texCoordData[ bufferOffset + 1 ] = texCoordData[ bufferOffset + 7 ]; texCoordData[ bufferOffset + 7 ] = t;
			t = texCoordData[ bufferOffset + 2 ]; texCoordData[ bufferOffset + 2 ] = texCoordData[ bufferOffset + 4 ]; texCoordData[ bufferOffset + 4 ] = t;
			t = texCoordData[ bufferOffset + 3 ]; texCoordData[ bufferOffset + 3 ] = texCoordData[ bufferOffset + 5 ]; texCoordData[ bufferOffset + 5 ] = t;
		}
	}
