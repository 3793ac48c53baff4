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
	 * Releases what the object holds.
	 */
	public void release() {
	
	}
	
	/**
	 * Places the object at x, y, z, turned by angle about the axis.
	 */
	public void setTransform( int x, int y, int z, int angle, int axisX, int axisY, int axisZ ) {
	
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
	 * Sets the yaw.
	 *
	 * @param yaw the new yaw
	 */
	public void setYaw( int yaw ) {
	
	}

	
	/**
	 * Draws the object.
	 *
	 * @param graphics the graphics
	 */
	public void draw(Graphics3D graphics) {
	
	}

	/**
	 * Loads the type.
	 *
	 * @param typeIndex the type index
	 */
	public void loadType( int typeIndex ) {
	
	}

	
	/**
	 * Gets how far behind a node the object stays in its view list.
	 *
	 * @return the range behind
	 */
	public int getRangeBehind() {
	
		// Range behind, count and facing are fixed at 0, 0 and false here.
		return 0;
	}

	
	/**
	 * Gets how far ahead of a node the object stays in its view list.
	 *
	 * @return the range ahead
	 */
	public int getRangeAhead() {
	
		// Returns 12000 when Config.longRange is set, otherwise 8500.
		return Config.longRange ? 12000 : 8500;
	}

	
	/**
	 * Checks if the object turns to face the view direction.
	 *
	 * @return true, if it faces the view
	 */
	public boolean facesView() {
	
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
