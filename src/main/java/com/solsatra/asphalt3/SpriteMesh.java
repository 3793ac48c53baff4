/*
 * Builds a small textured mesh for a sprite, in one of three vertex layouts chosen by type, and
 * renders it through Graphics3D. The expected order is: construct with size and flags, call
 * setBounds and, for the layouts that read them, setUvRect or setOffset, then call build. build
 * has a layout method fill the static scratch arrays vertices and texCoords, copies them into a
 * new VertexBuffer and attaches index data cached per type. initPipeline then creates the
 * SpriteState used for drawing, after which drawAt, draw or drawBetween render the mesh; the
 * scratch arrays and the index cache are static and shared by every instance.
 */
package com.solsatra.asphalt3;

public class SpriteMesh 
{
  /* type */
  public final static int TYPE_QUADS  = 0;
  public final static int TYPE_WHEELS = 1;
  public final static int TYPE_ANIM_QUADS = 2;
  
  /**
   * Bits 2 and 1 of these flags set offsetX and offsetY in the constructor.
   */
  private short flags = 0;
  
  /* index buffers shared per mesh type */
  public static TriangleStripIndices[] meshCache = null; 
  static float[] matrixTemp = new float[16];
  
  
  /**
   * Scratch arrays filled by a layout method and consumed by build. build drops vertices after
   * copying them, and drops texCoords too when scale is positive.
   */
  private static short[] vertices, texCoords;
  private static Matrix4 tmpMatrix = new Matrix4();
  
  private byte type;
  private short width;
  private short height;
  private short offsetX = 0;
  private short offsetY = 0;
  
  /**
   * Larger of cropWidth and cropHeight, set by setBounds; texture coordinates are multiplied up to
   * this scale and divided back by it.
   */
  private int scale;  
  private Matrix4 matrix;
  private short texLeft, texTop;
  private short texWidth, texHeight;
  private short cropWidth, cropHeight;
  
  private short animX, animY;
  private short depthOffset;
  private short innerLeft, innerTop;
  private short innerWidth, innerHeight;
  private short tailWidth, tailDepth;
  
  
  /**
   * Integer ratios scale / cropWidth and scale / cropHeight. For a 64 by 32 crop they are 1 and 2,
   * and a crop side that does not divide scale truncates.
   */
  private int scaleX = 1;
  private int scaleY = 1;
  
  private Matrix4 modelMatrix = new Matrix4();
  public VertexBuffer renderer = null;
  public BufferSlot indices = null;
	public SpriteState drawable = null;
	/**
	 * Colour pushed to the renderer by setColor and used by initPipeline for untextured meshes.
	 */
	public int tint = -256;
	
  public AssetCache sprite = null;
  

  public SpriteMesh () { }

  /**
   * Bit 2 of flags sets offsetX to half the width and bit 1 sets offsetY to half the height. Only
   * buildQuads adds these, so with width 40 and bit 2 the quad spans 0 to 40 instead of -20 to 20.
   */
  public SpriteMesh (int type, int width, int height, int flags) 
  {
    this.type     = (byte) type;
    this.width    = (short)width;
    this.height   = (short)height;
    this.flags    = (short)flags;
    
    if (((flags & 2) != 0))
        this.offsetX = (short) (this.width >> 1);
    if (((flags & 1) != 0))
        this.offsetY = (short) (this.height >> 1);  
  }

  /**
   * Clears the state references on the drawable and renderer and drops the matrices; drawAt needs
   * modelMatrix, so the mesh must not be drawn after this.
   */
  public void release ()
  {
    if (sprite != null)
    {
      sprite.release();
      sprite = null;
    }

    if (drawable != null)
    {
    	drawable.setCompositingMode(null);
    	drawable.setPolygonMode(null);
    	drawable.setListener(null);
    	drawable.setTexture(0, null);
    	drawable = null;
    }

    if (renderer != null)
    {
      renderer.setNormals(null);
      renderer.setColors(null);
      renderer.setVertices(null, 0, null);
      renderer.setTexCoords(0, null, 0, null);
      renderer = null;
    }

    modelMatrix = null;
    matrix = null;
  }

  /**
   * Takes effect at once only after build has made the renderer; before that, only the field is
   * set.
   */
  public void setColor (int value)
  {
    this.tint = value;
    
    if (this.renderer != null)
      this.renderer.setColorValue(tint);
  }

  /**
   * Animation point in texture units, read by buildAnimated, so it must be set before build.
   */
  public void setOffset(int x, int y) {
  	
  	animX = (short) x;
  	animY = (short) y;
  }
  
  /**
   * Texture rectangle and crop size used by the layout methods; scale becomes the larger crop
   * side, or cropWidth when the two are equal.
   */
  public void setBounds (int texLeft, int texTop, int texWidth, int texHeight, int cropWidth, int cropHeight)
  {
    this.texLeft    = (short)texLeft;
    this.texTop     = (short)texTop;
    this.texWidth   = (short)texWidth;
    this.texHeight  = (short)texHeight;
    this.cropWidth  = (short)cropWidth;
    this.cropHeight = (short)cropHeight;
    
    scale = this.cropWidth;
    if (cropWidth > cropHeight)
    	scale = cropWidth;
    else if (cropWidth < cropHeight)
    	scale = cropHeight;
  }

  /**
   * Depth offset, inner points and tail points read only by buildWheel.
   */
  public void setUvRect (int offset, int innerLeft, int innerTop, int innerWidth, int innerHeight, int tailWidth, int tailDepth)
  {
  	  this.depthOffset = (short) offset;
    	this.innerLeft   = (short) innerLeft;
    	this.innerTop    = (short) innerTop;
    	this.innerWidth  = (short) innerWidth;
    	this.innerHeight = (short) innerHeight;
    	this.tailWidth   = (short) tailWidth;
    	this.tailDepth   = (short) tailDepth;
  }
  
  /**
   * The depth test is turned off only when depthTest is false. Depth writes are turned off only
   * when depthTest is true and depthWrite is false. build() must run first when there is no
   * sprite render state, because renderer is used then.
   */
  public void initPipeline(int blending, int culling, boolean perspectiveCorrection, boolean depthTest, boolean depthWrite) {
  	
    // Each call makes a new SpriteState, replacing any earlier drawable.
    drawable = new SpriteState();
    ScreenMode screenMode = new ScreenMode();
    DisplayState display = new DisplayState();
    
    display.setBlending(blending);

    if (!depthTest)
    	display.setDepthTestEnabled(depthTest);
    
    if (depthTest && !depthWrite)
    	display.setDepthWriteEnabled(depthWrite);

    screenMode.setPerspectiveCorrection(perspectiveCorrection);
    screenMode.setCulling(culling);
    
    drawable.setCompositingMode(display); 
    drawable.setPolygonMode(screenMode);
    
    drawable.setListener (null);
    drawable.setCallback (null);

    if ((sprite == null) || (sprite.texture == null))
      renderer.setColorValue(tint);
    else
      drawable.setTexture(0, sprite.texture);
  }

  /**
   * Rebuilds modelMatrix from scratch: it translates by the position divided by Config.worldScale,
   * rotates by pitch about z, then by negated yaw about y and by roll about x, dividing each angle
   * by 11.37f. A yaw or roll of zero skips that rotation.
   */
  public void drawAt(Graphics3D graphics, int x, int y, int z, int yaw, int pitch, int roll)
  {
    this.modelMatrix.reset();
    this.modelMatrix.translate(x / Config.worldScale, y / Config.worldScale, z / Config.worldScale);
    this.modelMatrix.rotate(pitch / 11.37f, 0, 0, 1);
    
    if (yaw != 0)
      this.modelMatrix.rotate(-yaw / 11.37f, 0, 1, 0);
    if (roll != 0)
      this.modelMatrix.rotate(roll / 11.37f, 1, 0, 0);

    graphics.renderMesh(renderer, indices, drawable, modelMatrix);
  }

  /**
   * Uses the caller's matrix unchanged instead of modelMatrix.
   */
  public void draw (Graphics3D graphics, Matrix4 matrix)
  {
    graphics.renderMesh(renderer, indices, drawable, matrix);
  }

  public int getType ()
  {
    return type;
  }

  /**
   * Moves the texture by the scaled scroll divided by scale, so with scale 64, scaleX 1 and
   * scrollX 32 the shift is 0.5. It re-sets the texture on drawable, so initPipeline must have run
   * first.
   */
  public void scrollBy(int scrollX, int scrollY) {
  	
  		if ((sprite != null) && (sprite.texture != null)) {
  		    
  		    sprite.texture.setPosition((float) (scaleX * scrollX) / scale, (float) (scaleY * scrollY) / scale, 0);
  		    drawable.setTexture(0, sprite.texture);
  		}
  }
  
  /**
   * The heading from the x and y components goes to drawAt's pitch, the rotation about z. The
   * elevation, from the horizontal length against z, goes to its yaw, the rotation about y, and
   * roll is 0.
   */
  public void drawBetween(Graphics3D graphics, int ax, int ay, int az, int bx, int by, int bz) {
  	
  	  int vX = bx - ax;
      int vY = by - ay;
      int vZ = bz - az;

      int yaw   = FixedMath.angleOf(vX, vY);
      int roll  = FixedMath.angleOf(FixedMath.integerSqrt((vX * vX) + (vY * vY)), vZ);

      drawAt(graphics, ax, ay, az, roll, yaw, 0);
  }
  
  /**
   * Needs setBounds first for textured meshes, since scale decides whether texture coordinates are
   * attached.
   */
  public void build () {
  	
  	int count = 0;
  	
  	switch(this.type) {
  	
  		case TYPE_QUADS:
  			count = buildQuads();
  			break;
  			
  		case TYPE_WHEELS:
  			count = buildWheel();
  			break;
  			
  		case TYPE_ANIM_QUADS:
  			count = buildAnimated();
  			break;
  			
  		default:
  			count = buildQuads();
  			break;
  	}
  	
  	// Build render buffer
    this.renderer = new VertexBuffer ();
    // Positions are copied from the scratch array and given a scale of 1 / Config.worldScale.
    IntGrid positions = new IntGrid(count, 3, 2);
    positions.copyShorts(0, count, vertices);
    this.renderer.setVertices(positions, 1.0f / Config.worldScale, null);
    vertices = null;
    
    // Setup tex coords
    if (scale > 0) {
      IntGrid texCoords = new IntGrid(count, 2, 2);
      texCoords.copyShorts(0, count, SpriteMesh.texCoords);
      // Dividing by scale undoes the multiplication in the layout methods: texLeft + texWidth of
      // 64 with scale 64 and scaleX 1 gives 1.0.
      this.renderer.setTexCoords (0, texCoords, 1.0f / scale, null);
      SpriteMesh.texCoords = null;
    }
    
    this.renderer.setColors(null);
    
    if (meshCache == null )
    	meshCache = new TriangleStripIndices[3];
    
    // Out-of-range types were built as quads, so they share slot 0 and the index stays inside the
    // three-slot cache.
    byte index = this.type;
    
    if(type < TYPE_QUADS || type > TYPE_ANIM_QUADS)
    	index = TYPE_QUADS;
    
    // Index data for a type is made from the vertex count of the first mesh built with that type
    // and reused by every later one. Each layout method always returns the same count: 4, 9 or 6.
    if (meshCache[index] == null ) {
    	
    	int[] texVertexIds = {count};
      meshCache[index] = new TriangleStripIndices (0, texVertexIds);
    }
    
    // The shared strip indices for this type.
    this.indices = meshCache[index];
    modelMatrix.reset();
  }
  
  /**
   * Four vertices in the plane x = 0, with width along y and height along z, shifted by the
   * constructor offsets. Texture coordinates are the texture rectangle's corners times scaleX and
   * scaleY, so with a zero crop side both ratios are 0 and every coordinate is 0.
   */
  public int buildQuads() {
  	
  		if (cropWidth > 0 && cropHeight > 0) {
  		
  			scaleX = scale / cropWidth;
			  scaleY = scale / cropHeight;
  		}
  		else {
  			
  			scaleX = 0;
  			scaleY = 0;
  		}
  		
  		// Try to free old memory
		  vertices = null;
		  texCoords = null;
		  
		  // Build vertex buffer
			vertices = new short[10 * 3];
			texCoords = new short[10 * 2];
			
			int ii = 0, ti = 0;
			
			// Top left
			vertices[ii++] = 0;
			vertices[ii++] = (short) (((width >> 1) + offsetX));
			vertices[ii++] = (short) (((height >> 1) + offsetY));
		
	  	texCoords[ti++] = (short) ((texLeft + texWidth) * scaleX);
	  	texCoords[ti++] = (short) (texTop * scaleY);
	  	
	  	// Top right
			vertices[ii++] = 0;
			vertices[ii++] = (short) (((width >> 1) + offsetX));
			vertices[ii++] = (short) ((-(height >> 1)) + offsetY);
			
			texCoords[ti++] = (short) ((texLeft + texWidth) * scaleX);
	  	texCoords[ti++] = (short) ((texTop + texHeight) * scaleY);
	  	
	  	// Bottom left
		 	vertices[ii++] = 0;
		 	vertices[ii++] = (short) ((-(width >> 1)) + offsetX);
			vertices[ii++] = (short) (((height >> 1) + offsetY));
			
			texCoords[ti++] = (short) (texLeft * scaleX);
	  	texCoords[ti++] = (short) (texTop * scaleY);
	  	
	  	// Bottom right
		 	vertices[ii++] = 0;
		 	vertices[ii++] = (short) ((-(width >> 1)) + offsetX);
			vertices[ii++] = (short) ((-(height >> 1)) + offsetY);
			
			texCoords[ti++] = (short) (texLeft * scaleX);
	  	texCoords[ti++] = (short) ((texTop + texHeight) * scaleY);
	  	
	  	return (ii / 3);
  }

  /**
   * Nine vertices, with no constructor offsets applied. depthOffset moves the two centre points
   * and the inner top along z, and the tail sits at x = -10.
   */
  public int buildWheel() {
  	
  		short z = 0;
  		
  		if (cropWidth > 0 && cropHeight > 0) {
          
  			scaleX = scale / cropWidth;
			  scaleY = scale / cropHeight;
  		}
  		else {
  			
  			scaleX = 0;
  			scaleY = 0;
  		}
  		
  		z = this.depthOffset;
  	
  		// Try to free old memory
		  vertices = null;
		  texCoords = null;
	  	
	  	// Build vertex buffer
			vertices = new short[10 * 3];
			texCoords = new short[10 * 2];
			
			int ii = 0, ti = 0;
			
			// Top left
			vertices[ii++] = 0;
			vertices[ii++] = (short) (((width >> 1)));
			vertices[ii++] = (short) (((height >> 1)));
		
	  	texCoords[ti++] = (short) ((texLeft + texWidth) * scaleX);
	  	texCoords[ti++] = (short) (texTop * scaleY);
	  	
	  	// Top right
			vertices[ii++] = 0;
			vertices[ii++] = (short) (((width >> 1)));
			vertices[ii++] = (short) (-(height >> 1));
			
	    texCoords[ti++] = (short) ((texLeft + texWidth) * scaleX);
	  	texCoords[ti++] = (short) ((texTop + texHeight) * scaleY);
	  	
	  	// Bottom left
		 	vertices[ii++] = 0;
		 	vertices[ii++] = (short) ((-(width >> 1)));
			vertices[ii++] = (short) (((height >> 1)));
			
		  texCoords[ti++] = (short) (texLeft * scaleX);
	  	texCoords[ti++] = (short) (texTop * scaleY);
	  	
	  	// Bottom right
		 	vertices[ii++] = 0;
		 	vertices[ii++] = (short) ((-(width >> 1)));
			vertices[ii++] = (short) ((-(height >> 1)));
			
			texCoords[ti++] = (short) (texLeft * scaleX);
	  	texCoords[ti++] = (short) ((texTop + texHeight) * scaleY);
	  	
	  	// Bottom right (repeated)
		 	vertices[ii++] = 0;
		 	vertices[ii++] = (short) ((-(width >> 1)));
			vertices[ii++] = (short) ((-(height >> 1)));
			
			texCoords[ti++] = (short) (texLeft * scaleX);
	  	texCoords[ti++] = (short) ((texTop + texHeight) * scaleY);
	  	
	  	// Top center
		 	vertices[ii++] = 0;
		 	vertices[ii++] = 0;
			vertices[ii++] = (short) ((-(height >> 1) + z));
			
			texCoords[ti++] = (short) ((texLeft + (texWidth >> 1)) * scaleX);
	  	texCoords[ti++] = (short) ((texTop + texHeight) * scaleY);
	  	
	  	// Bottom center
	  	vertices[ii++] = 0;
		 	vertices[ii++] = 0;
			vertices[ii++] = (short) ((-(height >> 1) + z));
			
			texCoords[ti++] = (short) (innerWidth * scaleX);
	  	texCoords[ti++] = (short) (innerHeight * scaleY);
	  	
	  	// Inner rim 
	  	
	  	// Top
	  	vertices[ii++] = 0;
		 	vertices[ii++] = 0;
			vertices[ii++] = (short) ((height >> 1) - z);
			
			texCoords[ti++] = (short) (innerLeft * scaleX);
	  	texCoords[ti++] = (short) (innerTop * scaleY);
	  	
	  	// Tail
	  	vertices[ii++] = (short) -10;
		 	vertices[ii++] = 0;
			vertices[ii++] = 0;
										
			texCoords[ti++] = (short) (tailWidth * scaleX);
	  	texCoords[ti++] = (short) (tailDepth * scaleY);
	  
	  	return (ii / 3);
  }
 
  /**
   * Six vertices, one of them placed at the animation offset converted from texture units to mesh
   * units. For width and height 40, an 80 by 80 texture and offset (20, 20), dx = -20 + 10 = -10
   * and dy = 20 - 10 = 10.
   */
  public int buildAnimated() {
     
      int dx, dy;
  		if (cropWidth > 0 && cropHeight > 0) {
          
  			scaleX = scale / cropWidth;
			  scaleY = scale / cropHeight;
  		}
  		else {
  			
  			scaleX = 0;
  			scaleY = 0;
  		}
  		
      dx  = -(width >> 1) + (int)((float)(animX * width) / (float)texWidth);
      dy  = (height >> 1) - (int)((float)(animY * height) / (float)texHeight); 
     
  	  vertices = null;
  	  texCoords = null;
	  	
	  	vertices = new short[10 * 3];
	  	texCoords = new short[10 * 2];
	  	int ii = 0, ti = 0;
			
			// Top left
			vertices[ii++] = 0;
			vertices[ii++] = (short) (((width >> 1)));
			vertices[ii++] = (short) (((height >> 1)));
		
	  	texCoords[ti++] = (short) ((texLeft + texWidth) * scaleX);
	  	texCoords[ti++] = (short) (texTop * scaleY);
	  	
	  	// Top right
			vertices[ii++] = 0;
			vertices[ii++] = (short) (((width >> 1)));
			vertices[ii++] = (short) (-(height >> 1));
			
	    texCoords[ti++] = (short) ((texLeft + texWidth) * scaleX);
	  	texCoords[ti++] = (short) ((texTop + texHeight) * scaleY);
	  	
	  	// Bottom left
		 	vertices[ii++] = 0;
		 	vertices[ii++] = (short) ((-(width >> 1)));
			vertices[ii++] = (short) (((height >> 1)));
			
		  texCoords[ti++] = (short) (texLeft * scaleX);
	  	texCoords[ti++] = (short) (texTop * scaleY);
	  	
	  	// Left center
		 	vertices[ii++] = (short) 0;
		 	vertices[ii++] = (short) (dx);
			vertices[ii++] = (short) (dy);
			
			texCoords[ti++] = (short) ((texLeft + animX) * scaleX);
	  	texCoords[ti++] = (short) ((texTop +  animY) * scaleY);
	  	
	  	// Bottom right
			vertices[ii++] = (short) -10;
		 	vertices[ii++] = (short) (-(width >> 1));
			vertices[ii++] = (short) (-(height >> 1));
			
			texCoords[ti++] = (short) (texLeft * scaleX);
	  	texCoords[ti++] = (short) ((texTop + texHeight) * scaleY);
	  	
	  	// Top right (repeated)
		 	vertices[ii++] = 0;
		 	vertices[ii++] = (short) (width >> 1);
			vertices[ii++] = (short) (-(height >> 1));
			
			texCoords[ti++] = (short) ((texLeft + texWidth) * scaleX);
	  	texCoords[ti++] = (short) ((texTop + texHeight) * scaleY);
	  	
	  	return ii / 3;
  }
  
  /**
   * Acts only when a texture exists, setting its position from FixedMath.primaryMatrix.
   */
  public void resetTransform() {
  		
  		if ((sprite!= null) && (sprite.texture != null))
  			sprite.texture.setPositionFrom(FixedMath.primaryMatrix);
  }
}
