/*
 * Pairs one character with its X and Y coordinates.
 */
package com.solravel.blindkeyboard;

public class TouchCharPos 
{
	char Char;
	float X, Y;
}
