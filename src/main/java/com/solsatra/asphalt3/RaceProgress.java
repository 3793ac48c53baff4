package com.solsatra.asphalt3;

/**
 * The player's progress along TrackRenderer's nodes.
 */
class RaceProgress
{
	int lapIndex;
	int currentNode;
	int currentSegment;
}
