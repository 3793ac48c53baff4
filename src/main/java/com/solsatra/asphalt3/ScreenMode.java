package com.solsatra.asphalt3;

public class ScreenMode
{
	public static ScreenMode instance = new ScreenMode();
	public int orientation = 160;
	public int direction = 168;
	public int mode = 165;
	public boolean autoRotate = false;
	public boolean rotationLocked = false;
	public boolean enabled = false;
	public int rotationIndex = 0;
	// selects the nicest perspective correction hint
	public boolean debugOverlay = false;
	
	// Derives a rotation index 0..3 from orientation and direction.
	private void updateRotation()
	{
		// Only three results are possible: 162 gives 0; otherwise direction gives 1 or 2, swapped
		// when orientation is 161.
		if (orientation == 162)
		{
			rotationIndex = 0;
		} 
		else
		{
			if (direction == 169)
			{
				rotationIndex = 1;
			} else
			{
				rotationIndex = 2;
			}
			if ( orientation == 161)
			{
				rotationIndex = 3 - rotationIndex;
			}
		}
	}
	
	public int getOrientation()
	{
		return orientation;
	}	
	
	public void setOrientation(int p_orientation )
	{
		// rotationIndex is recomputed only here, so assigning direction directly takes effect at
		// the next setOrientation.
		orientation = p_orientation;
		updateRotation();
	}
	
	public void setDebugOverlay(boolean debugOverlay)
	{
		this.debugOverlay = debugOverlay;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
}
