/*
 * Plain holder for one sprite's polygon mode, compositing mode, texture, listener and callback,
 * set and read with no checks. getTexture and setTexture ignore their unit argument, so every unit
 * shares one texture slot. Setters accept null and store it as given.
 */
package com.solsatra.asphalt3;

public class SpriteState {
	public int index;
	public ScreenMode polygonMode;
	public DisplayState compositingMode;
	public GlTexture texture;
	public IntHolder listener;
	public Marker callback;

	/**
	 * Starts with index 0, ScreenMode.instance and DisplayState.INSTANCE. The getters return null
	 * for texture, listener and callback until their setters run.
	 */
	public SpriteState() {
		index = 0;
		polygonMode = ScreenMode.instance;
		compositingMode = DisplayState.INSTANCE;
		texture = null;
		listener = null;
		callback = null;
	}

	public final GlTexture getTexture(int unit) {
		return texture;
	}

	public final DisplayState getCompositingMode() {
		return compositingMode;
	}

	public final void setTexture(int unit, GlTexture target) {
		texture = target;
	}

	public final void setCompositingMode(DisplayState mode) {
		compositingMode = mode;
	}

	public final void setCallback(Marker target) {
		callback = target;
	}

	public final void setListener(IntHolder target) {
		listener = target;
	}

	public final void setPolygonMode(ScreenMode mode) {
		polygonMode = mode;
	}

	public final ScreenMode getPolygonMode() {
		return polygonMode;
	}

}
