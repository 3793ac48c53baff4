package com.solsatra.asphalt3;

public class ScreenMode
{
	public static ScreenMode instance = new ScreenMode();
	public int culling = 160;
	public int winding = 168;
	public int mode = 165;
	public boolean autoRotate = false;
	public boolean rotationLocked = false;
	public boolean enabled = false;
	public int cullMode = 0;
	// selects the nicest perspective correction hint
	public boolean perspectiveCorrection = false;
	
	// Derives a cull mode 0..3 from culling and winding.
	private void updateCullMode()
	{
		// Only three results are possible: 162 gives 0; otherwise winding gives 1 or 2, swapped
		// when culling is 161.
		if (culling == 162)
		{
			cullMode = 0;
		} 
		else
		{
			if (winding == 169)
			{
				cullMode = 1;
			} else
			{
				cullMode = 2;
			}
			if ( culling == 161)
			{
				cullMode = 3 - cullMode;
			}
		}
	}
	
	public int getCulling()
	{
		return culling;
	}	
	
	public void setCulling(int p_culling )
	{
		// cullMode is recomputed only here, so assigning winding directly takes effect at
		// the next setCulling.
		culling = p_culling;
		updateCullMode();
	}
	
	public void setPerspectiveCorrection(boolean perspectiveCorrection)
	{
		this.perspectiveCorrection = perspectiveCorrection;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
}
