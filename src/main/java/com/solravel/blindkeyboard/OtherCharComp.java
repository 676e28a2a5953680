package com.solravel.blindkeyboard;

public class OtherCharComp //Other char comparison
{
	/**
	 * Package-private fields; they stay zero until the caller assigns them.
	 */
	int OtherCharPos;
	float XDiff, YDiff; //Diff with other
}
