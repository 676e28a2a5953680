/*
 * Records one touch: its coordinates, character position and comparisons with other characters.
 */
package com.solravel.blindkeyboard;

import java.util.ArrayList;
import java.util.List;

public class TouchCharInfo 
{
	int CharPos;
	List<OtherCharComp> OtherCharsComp = new ArrayList<OtherCharComp>();
	float XPos, YPos; //Where the user touch
}
