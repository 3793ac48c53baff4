/*
 * Keeps a Matrix4 position created on first use by either setter, which then copies another matrix
 * or sets a translation.
 */
package com.solsatra.asphalt3;

public class Transformable {

	public Matrix4 position;

	public void setPositionFrom(Matrix4 other) {
		
		if(this.position == null)
		{
			this.position = new Matrix4();
		}
		
		this.position.copyFrom(other);
	}

	public void setPosition(float x, float y, float z) {
		
		if(this.position == null)
		{
			this.position = new Matrix4();
		}
		
		this.position.setTranslation(x, y, z);
	}

}
