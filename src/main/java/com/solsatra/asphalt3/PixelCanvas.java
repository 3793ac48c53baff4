/*
 * Draws sprites, lines and filled rectangles in one of two ways: into a TextureImage pixel array
 * in software, or, when glMode is set, by handing them to SpriteBatch. init creates the shared
 * screen-sized canvas once and marks it glMode, while a canvas built from a TextureImage draws in
 * software. Software drawing is bounded by the clip rectangle, which setClip clamps to the buffer.
 * clipTo and intersectClip trim each request against it and leave the visible part in clipX,
 * clipY, clipW and clipH, with the source offset in cropX and cropY, for the caller to read
 * straight afterwards. The aligned draws first shift the position by the texture size according to
 * anchor bits.
 */
package com.solsatra.asphalt3;

public class PixelCanvas {
    
	/**
	 * Scratch value used only by clipTo while swapping extents.
	 */
	private int tmpSpan;
	
	/**
	 * Screen buffer made by the first init call; once it is non-null, later init calls do nothing.
	 */
	private static TextureImage cachedBuffer = null;
	
	/**
	 * Canvas returned by getDefault; null until init has run.
	 */
	public static PixelCanvas instance = null;
  
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Clip edges: left and top are inclusive, while right and bottom are one past the last pixel,
	 * since setClip stores x + width and isOutside treats clipRight itself as outside.
	 */
	public int clipLeft;
	public int clipTop;
	public int clipRight;
	public int clipBottom;
	/**
	 * Visible destination rectangle written by clipTo and intersectClip; they leave it unchanged
	 * when they return false, so read it only after a true result.
	 */
	public int clipX;
	public int clipY;
	public int clipW;
	public int clipH;
	/**
	 * Colour written into pixels; in software, drawLine draws nothing when its low byte is zero.
	 */
	public int paint;
	/**
	 * Source offset into the texture: callers seed it before clipTo, which adds whatever it trims
	 * from the left and top.
	 */
	public int cropX;
	public int cropY;
	public int originX;
	public int originY;
	public boolean glMode;
	public TextureImage buffer;
	
	/**
	 * Leaves buffer null and every clip edge at zero, so this canvas has nothing to draw into
	 * until buffer is assigned.
	 */
	public PixelCanvas() {
	    
	    this.glMode = false;
	}
	
	/**
	 * The clip covers the whole buffer and paint starts at -1, with every bit set; glMode stays
	 * false, so drawing goes to the buffer.
	 */
	public PixelCanvas(TextureImage buffer) {
		
		this.buffer = buffer;
		this.clipLeft = 0;
		this.clipTop = 0;
		this.clipRight = this.buffer.width;
		this.clipBottom = this.buffer.height;
		this.paint = -1;
		this.originX = 0;
		this.originY = 0;
	}
	
	public static PixelCanvas wrap(PixelCanvas canvas) {
		
		return canvas;
	}
	
	public static PixelCanvas getDefault() {
		
		return instance;
	}
	
	/**
	 * Only the first call does anything: a later call with another size keeps the first buffer and
	 * screen size.
	 */
	public static void init(int width, int height) {
		
		if(cachedBuffer == null) {
			
			screenWidth = width;
			screenHeight = height;
			
			cachedBuffer = TextureImage.create(screenWidth, screenHeight);
			cachedBuffer.clear();
			
			instance = new PixelCanvas(cachedBuffer);
			instance.glMode = true;
		}
	}
	
	/**
	 * Bit 8 shifts left by the full width and bit 1 by half of it; with both set the shifts add.
	 * For width 40, x 100 and anchor 1 the result is 80.
	 */
	private int alignX(TextureImage texture, int x, int anchor) {
		
		x = ((anchor & 8) != 0) ? (x - texture.width) : x;
		x = ((anchor & 1) != 0) ? (x - (texture.width >> 1)) : x;
		
		return x;
	}
	
	/**
	 * Bit 32 shifts up by the full height and bit 2 by half of it. For height 20, y 50 and anchor
	 * 32 the result is 30.
	 */
	private int alignY(TextureImage texture, int y, int anchor) {
		
		y = ((anchor & 32) != 0) ? (y - texture.height) : y;
		y = ((anchor & 2) != 0) ? (y - (texture.height >> 1)) : y;
		
		return y;
	}
	
	/**
	 * Puts the index above a full low byte, so index 3 gives 0x3ff.
	 */
	public void setPaletteIndex(int index) {
		
		this.paint = (index << 8) | 0xff;
	}
	
	/**
	 * In GL mode the endpoints go to SpriteBatch unchanged. In software the line is plotted with
	 * integer error steps and no clipping, so both endpoints must lie inside the buffer or the
	 * pixel index runs out of range.
	 */
	public void drawLine(int x1, int y1, int x2, int y2) {
		
		if(glMode) {
			
			SpriteBatch.addRectangle(x1, y1, x2, y2, this.paint);
			return;
		}
		
		if((this.paint & 0xff) == 0)
	        return;
		
	    int dx = x2 - x1;
	    int dy = y2 - y1;
	    
	    if(dx < 0)
	    	dx = -dx;
	    
	    if(dy < 0)
	    	dy = -dy;
	    
	    int sdx = 1;
	    
	    if(x2 < x1)
	    	sdx = -1;
	    
	    int sdy = 1;
	    
	    if(y2 < y1)
	    	sdy = -1;
	    
	    // More horizontal than vertical: one pixel per x step, with y stepping when err is not
	    // negative. For (0,0) to (4,2), err is checked at 0, -4, 0, -4 and the plotted pixels are
	    // (0,0), (1,1), (2,1), (3,2), (4,2), which is dx + 1 pixels.
	    if(dx > dy) {
	    	
	    	this.buffer.pixels[y1 * this.buffer.width + x1] = this.paint;
	      
	      final int e10 = 2 * (dy - dx);
	      final int e01 = 2 * dy;
	      int err = 2 * dy - dx;
	      
	      for (int j = 0; j < dx; j++) {
	    	  
	        if(err >= 0) {
	        	
	          y1 += sdy;
	          err += e10;
	        }
	        else
	          err += e01;
	        
	        x1 += sdx;
	        
	        this.buffer.pixels[y1 * this.buffer.width + x1] = this.paint;
	      } 
	    } 
	    else {
	    	
	    	// Vertical and diagonal lines, including dx equal to dy, step y every time. When both
	    	// endpoints match, the loop runs zero times and a single pixel is plotted.
	    	this.buffer.pixels[y1 * this.buffer.width + x1] = this.paint;
	      
	      final int e10 = 2 * (dx - dy);
	      final int e01 = 2 * dx;
	      int err = 2 * dx - dy;
	      
	      for (int k = 0; k < dy; k++) {
	    	  
	        if(err >= 0) {
	        	
	          x1 += sdx;
	          err += e10;
	        }
	        else
	          err += e01;
	        
	        y1 += sdy;
	        
	        this.buffer.pixels[y1 * this.buffer.width + x1] = this.paint;
	      } 
	    } 
	}
	
  /**
   * Software only, so nothing is drawn in GL mode. The crop offset is reset so that the whole
   * texture is the source before clipping.
   */
  public void drawImage(TextureImage texture, int x, int y) {
  	
  	if(this.glMode)
  		return;
  	
  	this.cropX = this.cropY = 0;
  	
  	if(this.clipTo(x, y, texture.width, texture.height, 0)) {
  		
  		texture.setClip(this.cropX, this.cropY, this.clipW, this.clipH);
  		texture.copyTo(this.buffer, this.clipX, this.clipY);
  	}
  }
	
	public void drawImageAligned(TextureImage texture, int x, int y, int anchor) {
		
		x = alignX(texture, x, anchor);
		y = alignY(texture, y, anchor);
		
		// In GL mode the texture must already have a GL id; otherwise a message is logged and
		// nothing is drawn. Mode 64 is chosen for textures with alpha and 68 otherwise, and the
		// batch advances only when drawSprite accepts the sprite.
		if(glMode) {
			
			// Check if texture is using OpenGL
			if(texture.glTextureId < 0) 
				GLContext.log("Draw untexturized image on openGL ES surface.");
			else {
				
				SpriteBatch.setTextureMode(texture.glTextureId, texture.hasAlpha ? 64 : 68);
				
				if (SpriteBatch.drawSprite(this, 0, 0, texture.width, texture.height,
	             texture.width, texture.height, x, y, 0) ) {                         
	            
				   SpriteBatch.advance();
				}
			}
		}
		else {
			
			this.cropX = this.cropY = 0;
			
			if(this.clipTo(x, y, texture.width, texture.height, 0)) {
				
				texture.setClip(this.cropX, this.cropY, this.clipW, this.clipH);
				texture.drawTo(this.buffer, this.clipX, this.clipY);
			}
		}
	}
	
  /**
   * Draws the region (x, y, w, h) of the texture at (alignX, alignY),
   * aligned by the anchor and drawn with the given transform.
   */
	public void drawImageRegion(TextureImage texture, int x, int y, int w, int h, int transform, int alignX, int alignY, int anchor) {
		
		alignX = alignX(texture, alignX, anchor);
		alignY = alignY(texture, alignY, anchor);
		
		if(glMode) {
			
			// Check if texture is using OpenGL
			if(texture.glTextureId < 0) 
				GLContext.log("Draw untexturized image on openGL ES surface.");
			else {
				
				SpriteBatch.setTextureMode(texture.glTextureId, texture.hasAlpha ? 64 : 68);
				
				if (SpriteBatch.drawSprite(this, x, y, w, h,
	       		     texture.width, texture.height, alignX, alignY, transform) ) {                         
	            
					 // Applies the transform to the queued quad only when drawSprite accepted it.
					 SpriteBatch.flipQuad(transform);
				}
			}
		}
		else {
			
			// The region's top-left is the starting source offset, so clipping trims within the
			// region rather than from the texture's corner.
			this.cropX = x;
			this.cropY = y;
			
			if(clipTo(alignX, alignY, w, h, transform)) {
				
				texture.setClip(this.cropX, this.cropY, this.clipW, this.clipH);
				
				// For transforms 4 and up, clipTo has already turned clipW and clipH back to
				// source orientation.
				if (transform != 0)
		      texture.drawRotatedTo(this.buffer, this.clipX, this.clipY, transform);
		    else
		      texture.drawTo(this.buffer, this.clipX, this.clipY);
			}
		}
	}
	
	/**
	 * Draws nothing in either mode; it only logs.
	 */
	public void drawPixels(int[] pixels, boolean transparency, int xOffset, int yOffset, int stride, int scanlength, int x, int y, int width, int height) {
		
		GLContext.log("NO IMPLEMENTATION: Graphics::drawPixels()");
	}
	
	/**
	 * Software only. The source offset skips the rows and columns cut off by the clip: with y -5,
	 * x 0, clipTop 0 and scanlen 100, the offset grows by 500.
	 */
	public void drawIntArray(int[] pixelBuffer, int offset, int scanlen, int x, int y, int width, int height, boolean transparency) {
		
		if(!this.glMode && this.intersectClip(x, y, width, height))
			this.buffer.writePixels(pixelBuffer, offset + (this.clipY - y) * scanlen + this.clipX - x, scanlen, this.clipX, this.clipY, this.clipW, this.clipH, transparency);
	}
	
	/**
	 * Trims the destination rectangle against the clip. For transforms 4 and up, the drawn width
	 * is the source height, so the extents are swapped before trimming and swapped back into clipW
	 * and clipH. For x -10, width 50 and clipLeft 0 with transform 0, cropX grows by 10, width
	 * becomes 40 and clipX is 0.
	 */
	public boolean clipTo(int x, int y, int width, int height, int transform) {
		
    int widthLimit;
    int heightLimit;
    
    // Transforms 4 and up swap the horizontal and vertical extents
    if (transform >= 4) {
        
      this.tmpSpan = width;
      heightLimit  = this.tmpSpan;
      widthLimit   = height;
    } 
    else {
      
      heightLimit = height;
      widthLimit  = width;
    }
    
    if (x < this.clipLeft) {
      
      this.cropX += (this.clipLeft - x);
      widthLimit -= (this.clipLeft - x);
      
      x           = this.clipLeft;
    }
    
    if (y < this.clipTop) {
      
      this.cropY += (this.clipTop - y);
      heightLimit -= (this.clipTop - y);
      y = this.clipTop;        
    }
    
    if (x + widthLimit > this.clipRight)
      widthLimit -= (x + widthLimit) - this.clipRight;
    
    if (y + heightLimit > this.clipBottom)
      heightLimit -= ((y + heightLimit) - this.clipBottom);
    
    // A rectangle wholly outside the clip makes an extent negative and returns false, leaving the
    // clip outputs as they were; an extent of exactly zero still returns true.
    if ((widthLimit < 0) || (heightLimit < 0)) {
        // success = false
    } 
    else {
      
      this.clipX = x;
      this.clipY = y;
      
      if (transform >= 4) {
        
        this.clipW = heightLimit;
        this.clipH = widthLimit;
      } 
      else {
        
        this.clipW = widthLimit;
        this.clipH = heightLimit;
      }

      return true;
    }
    
    return false;
  }
	
	/**
	 * Height of the clip rectangle, not of the last clipTo result.
	 */
	public int getClipHeight()
  {
      return this.clipBottom - this.clipTop;
  }
	
	public void setPaint(int paint) {
		
		this.paint = paint;
	}

	public void setOrigin (int originX, int originY) {
		
		this.originX = originX;
		this.originY = originY;
	}
	
	/**
	 * GL mode only. The four edges run between inclusive corners, so x 10 with width 5 ends at 14.
	 */
	public void drawRect(int x, int y, int width, int height) {
		
		if(!glMode) {
			
			GLContext.log("NO IMPLEMENTATION - Graphics::drawRect() -> not a default graphics object.");
			return;
		}
		
		final int endX = (x + width - 1);
		final int endY = (y + height - 1);
				
		SpriteBatch.addRectangle(x, y, endX, y, paint);
        SpriteBatch.addRectangle(endX, y, endX, endY, paint);
        SpriteBatch.addRectangle(x, y, x, endY, paint);
        SpriteBatch.addRectangle(x, endY, endX, endY, paint);
	}
	
	public int getClipWidth() {
		
		return this.clipRight - this.clipLeft;
	}
	
	/**
	 * In GL mode the rectangle goes to SpriteBatch with mode 68. In software every pixel of the
	 * trimmed rectangle is overwritten with paint, row by row, each row starting at clipX +
	 * buffer.width * row.
	 */
	public void fillRect(int x, int y, int width, int height) {
		
		if(glMode) {
			
			SpriteBatch.addSpriteIfVisible(this, x, y, width, height, this.paint, 68);
			return;
		}
		
		if(this.intersectClip(x, y, width, height)) {
			
			// Inverse alpha; computed but not applied
			final int a = 255 - (paint >>> 0 & 0xff);
			
			for (int offsetY = this.clipY; offsetY < this.clipY + this.clipH; offsetY++) {
				
				int i = this.clipX + this.buffer.width * offsetY;
				
				for (int offsetX = this.clipX; offsetX < this.clipX + this.clipW; offsetX++, i++) {
					
					this.buffer.pixels[i] = paint;
				}
			}
		}
	}
	
	public int getClipLeft() {
		
		return this.clipLeft;
	}
	
	/**
	 * Clamps the requested rectangle to the buffer, so x -20 with width 50 becomes x 0, width 30.
	 * If it lies wholly off the buffer and an extent goes negative, the clip falls back to the
	 * whole buffer; an extent of zero is kept, and then nothing is drawn.
	 */
	public void setClip(int x, int y, int width, int height) {
		
    if (x < 0) {
        
      width += x;
      x = 0; 
    }
    
    if (y < 0) {
        
      height += y;
      y = 0;    
    }
    
    if ((x + width) > this.buffer.width)
        
      width -= ((x + width) - this.buffer.width);
    
    if ((y + height) > this.buffer.height) 
        
      height -= ((y + height) - this.buffer.height);
    
    if ((width < 0) || (height < 0)) {
      
      width       = this.buffer.width;
      height      = this.buffer.height;      
      y = 0;
      x = 0;
    }
    
    this.clipLeft   = x;
    this.clipTop    = y;
    this.clipRight  = x + width;
    this.clipBottom = y + height;
	}
	
	public int getClipTop() {
		
		return this.clipTop;
	}
	
	/**
	 * Same trimming as clipTo but without crop offsets or transforms; a true result with a zero
	 * extent still leaves nothing to draw.
	 */
	public boolean intersectClip(int x, int y, int width, int height) {
		
    if (x < this.clipLeft) {
      
      width -= (this.clipLeft - x);
      x     = this.clipLeft;
    }
    
    if (y < this.clipTop) {
				
      height -= (this.clipTop - y);
      y       = this.clipTop;        
    }
    
    if ((x + width) > this.clipRight) {
      
      width -= ((x + width) - this.clipRight);
    }

    if ((y + height) > clipBottom) {
                
      height -= ((y + height) - this.clipBottom);
    }
    
    if ((width < 0) || (height < 0))
      return false;    
    
    this.clipX  = x;
    this.clipY  = y;
    this.clipW  = width;
    this.clipH  = height;
    
    return true;
	}
	
	/**
	 * Left and top compare the far edge with a strict less-than, so a rectangle whose right edge
	 * equals clipLeft counts as not outside, while one starting at clipRight counts as outside.
	 */
	public final boolean isOutside(int x, int y, int width, int height) {
		
		return ((x + width) < this.clipLeft) || ((y + height) < this.clipTop) 
					|| (x >= this.clipRight) || (y >= this.clipBottom);
	}
}
