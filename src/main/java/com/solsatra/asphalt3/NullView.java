/*
 * Subclasses GameStates with a constructor, drawRegion and attach that all do nothing.
 */
package com.solsatra.asphalt3;

public class NullView extends GameStates {
	
	public NullView(boolean invert, PixelBuffer areaTex, SpriteState surfaceTex) {
		
	}
	
	public void drawRegion(int x, int y, int w, int h) {
		
	}
	
	public void attach(SpriteState surfaceTex) {
		
	}

}
