package com.solsatra.asphalt3;

public class SpriteState {
	public int index;
	public ScreenMode state;
	public DisplayState mode;
	public GlTexture handler;
	public IntHolder listener;
	public Marker callback;

	/**
	 * Starts with index 0, ScreenMode.instance and DisplayState.INSTANCE. The getters return null
	 * for handler, listener and callback until their setters run.
	 */
	public SpriteState() {
		index = 0;
		state = ScreenMode.instance;
		mode = DisplayState.INSTANCE;
		handler = null;
		listener = null;
		callback = null;
	}

	public final GlTexture getHandler(int direction) {
		return handler;
	}

	public final DisplayState getMode() {
		return mode;
	}

	public final void setHandler(int direction, GlTexture target) {
		handler = target;
	}

	public final void setMode(DisplayState state) {
		mode = state;
	}

	public final void setCallback(Marker target) {
		callback = target;
	}

	public final void setListener(IntHolder target) {
		listener = target;
	}

	public final void setState(ScreenMode state) {
		this.state = state;
	}

	public final ScreenMode getState() {
		return state;
	}

}
