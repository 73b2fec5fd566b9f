package com.cydevia.lagucoldplay;

/**
 * How the audio player plays its tracks.
 */
public enum PlayerType {
	STREAM
}
