package com.solsatra.asphalt3;

/**
 * The Class Base.
 */
public class Base {
    
    /**
     * Instantiates a new base.
     *
     * @param id the id
     */
    Base( int id ) {
	    // id is kept as a byte, so 200 becomes -56 and getId returns -56.
	    this.id = ( byte ) id;
	}

	/** The enabled. */
	boolean enabled = true;

	/**
	 * Update.
	 */
	public void update() {
	
	}
	
	/**
	 * Render.
	 *
	 * @param canvas the canvas
	 * @param matrix the matrix
	 * @param sx the sx
	 * @param sy the sy
	 * @param sw the sw
	 * @param sh the sh
	 * @param layer the layer
	 */
	public void render( int canvas, int matrix, int sx, int sy, int sw, int sh, int layer ) {
	
	}
	
	/**
	 * Load data.
	 *
	 * @param id the id
	 * @param data the data
	 */
	public void loadData( int id, byte[] data ) {
	
	}

	
	/**
	 * Sets the priority.
	 *
	 * @param priority the new priority
	 */
	public void setPriority( int priority ) {
	
	}

	
	/**
	 * Sets the listener.
	 *
	 * @param listener the new listener
	 */
	public void setListener(Graphics3D listener) {
	
	}

	/**
	 * Sets the volume.
	 *
	 * @param volume the new volume
	 */
	public void setVolume( int volume ) {
	
	}

	
	/**
	 * Gets the state.
	 *
	 * @return the state
	 */
	public int getState() {
	
		// State, count and readiness are fixed at 0, 0 and false here.
		return 0;
	}

	
	/**
	 * Gets the timeout.
	 *
	 * @return the timeout
	 */
	public int getTimeout() {
	
		// Returns 12000 when Config.longTimeout is set, otherwise 8500.
		return Config.longTimeout ? 12000 : 8500;
	}

	
	/**
	 * Checks if is ready.
	 *
	 * @return true, if is ready
	 */
	public boolean isReady() {
	
		return false;
	
	}

	
	/**
	 * Gets the count.
	 *
	 * @return the count
	 */
	public int getCount() {
	
		return 0;
	}

	private byte id = 0;
	int getId() {
	
		return id;
	}
}
