/*
 * Stores a rectangle as four public float edges, which set() writes together, beside three static
 * ints holding digit character codes.
 */
package com.solsatra.asphalt3;

public class FloatRect {

	public float left;
  public float top;
  public float right;
  public float bottom;
  
  public static int DIGIT_0 = '0';
	public static int DIGIT_1 = '1';
	public static int DIGIT_2 = '2';
  
  public final void set(float left, float top, float right, float bottom) {
    
  	this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }
}
