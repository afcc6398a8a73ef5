package com.brideno.core;

public class LVAMusicListTab
{
	/** The filename of the track that is playing, if any. */
	public static String	trackCurrentlyPlaying;
}
