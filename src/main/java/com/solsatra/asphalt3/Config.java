package com.solsatra.asphalt3;

/**
 * Static settings read across the game. worldScale divides world units into GL units; road,
 * objects, sprites and ribbons share one world.
 */
class Config
{
	static float worldScale = 256.0f;

	// sprite sheets keep TextureImages, which GL mode draws through SpriteBatch
	static boolean useArgb = false;
	// the 2D background; the 3D path ends in Graphics3D.renderNode, which draws nothing
	static boolean use3DBackground = false;
	static boolean longDrawDistance = true;
	static boolean useAltBlend = false;
	static boolean longRange = false;
	static boolean highDetail = true;
	static boolean highRes = true;
	static boolean useOffscreen = false;
	static boolean fixedCamera = false;
	static boolean extraEffects = true;
	// track objects whose detail byte is above this are skipped
	static int objectDetailLevel = 2;
}
