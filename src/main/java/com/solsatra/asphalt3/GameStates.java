/*
 * Defines five static int state codes, 0x90 through 0x94, on a subclass of Transformable.
 */
package com.solsatra.asphalt3;

public class GameStates extends Transformable {
	
	public static int STATE_INTRO	 	 = 0x90;
    public static int STATE_RACE     = 0x91;
    public static int STATE_RESULT   = 0x92;
  	public static int STATE_PAUSED   = 0x93;
  	public static int STATE_EXIT   	 = 0x94;
}
