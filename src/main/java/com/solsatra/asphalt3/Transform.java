/*
 * Holds per-object state for a moving element: short positions, frame and life counters, direction
 * and up vectors, scales, a colour and an enabled flag. The constructor starts life at -1,
 * lifeStep at 1, each scale at 4096 and enabled at false, with every other field at zero.
 * setDirection and setUpVector turn angles into vectors by multiplying FixedMath cosine and sine
 * lookups by a length.
 */
package com.solsatra.asphalt3;

public class Transform {

	public static int counter = 0;
	
	public short anchorX;
	public short frame;
	public short posX;
	public short posY;
	public short posZ;
	public short x;
	public short y;
	public short z;
	
	public short life;
	
	public short lifeStep;
	
	
	public int dirX;
	public int dirY;
	public int dirZ;
	public int upX;
	public int upY;
	public int upZ;
	public int scaleX;
	public int scaleY;
	public int scaleZ;
	public int yaw;
	public int pitch;
	public int radius;
	public int color;

	
	public boolean enabled;
	
	
	
	
	public Transform() {
  	
		this.life    = -1;
		this.lifeStep = 1;
		this.x       = 0;
		this.y       = 0;
		this.z       = 0;
		this.posX    = 0;
		this.posY    = 0;
		this.posZ    = 0;
		this.yaw     = 0;
		this.pitch   = 0;
		this.radius  = 0;
		this.dirX    = 0;
		this.dirY    = 0;
		this.dirZ    = 0;
		this.upX     = 0;
		this.upY     = 0;
		this.upZ     = 0;
		this.anchorX = 0;
		this.frame   = 0;
		this.scaleX  = 4096;
		this.scaleY  = 4096;
		this.scaleZ  = 4096;
		this.color   = 0;
		this.enabled = false;
	}
	
	/**
	 * Writes x, y and z. posX, posY and posZ keep their values.
	 */
	public void setPosition(int x, int y, int z) {
		
		// Each value is cast to short, so anything outside -32768 to 32767 wraps around.
		this.x = (short)x;
		this.y = (short)y;
		this.z = (short)z;
	}
	
	public void setEnabled(boolean value) {
  	
		this.enabled = value;	
	}
	
	public boolean isEnabled() {
  	
		return this.enabled;	
	}
	
	/**
	 * dirX and dirY come from yaw alone and dirZ from pitch alone, each multiplied by radius; the
	 * horizontal parts are not reduced by the pitch.
	 */
	public void setDirection(int radius, int yaw, int pitch) {
  	
    this.radius = radius;
    this.yaw    = yaw;
    this.pitch  = pitch;
    
    this.dirX = FixedMath.cosLookup(yaw) * radius;
    this.dirY = FixedMath.sinLookup(yaw) * radius;
    this.dirZ = FixedMath.sinLookup(pitch) * radius;
  }

  /**
   * Same scheme as setDirection, but it stores no length or angles, only the three products.
   */
  public void setUpVector (int vectorLength, int directionY, int directionZ)
  {
      this.upX = FixedMath.cosLookup(directionY) * vectorLength;
      this.upY = FixedMath.sinLookup(directionY) * vectorLength;
      this.upZ = FixedMath.sinLookup(directionZ) * vectorLength;
  }
}
