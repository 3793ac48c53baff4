package com.solsatra.asphalt3;

/**
 * The player's settings: autoRepeat keeps the accelerator held while its button is pressed, and
 * the option bits hold the rest.
 */
class GameOptions
{
	boolean autoRepeat;
	int bits;

	boolean hasOption(int option)
	{
		return (bits & option) != 0;
	}
}
