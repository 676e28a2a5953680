package com.solravel.blindkeyboard;

import java.util.ArrayList;
import java.util.List;

public class NewWordInfo 
{
	public List<TouchCharInfo> TouchesCharInfo = new ArrayList<TouchCharInfo>();
	
	/**
	 * Word and the touch list start empty rather than null; the special-char strings start null.
	 */
	public String Word = new String();
	public boolean ReCheckAround = false; //Used to check if we need to compare with previous / next touches Errors
	public boolean AfterPoint;
	public String FirstSpecialChars;
	public String LastSpecialChars;
}
