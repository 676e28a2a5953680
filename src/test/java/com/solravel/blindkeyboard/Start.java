/*
 * Drives the keyboard by hand from the command line, as a single JUnit test. Each
 * whitespace-separated word of -Dkeys is checked in order: tap, then space, then a signed integer,
 * and anything else is typed. So "-5" becomes a key code and "tap" is never typed as letters. A
 * one-second wait lets the word thread catch up before both results are printed.
 */
package com.solravel.blindkeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program under Robolectric, the host standing in for the phone: opens WalkKeyboard,
 * gives BlindIME a field, touches the keys of -Dkeys on its keyboard and prints the field's text
 * and the best sentence. A key is "tap" (a tap on the strip, for the intro), "space", a number
 * (a key code such as -22 for Add) or letters typed one by one.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void Run() throws Exception
	{
		Robolectric.buildActivity(WalkKeyboard.class).setup();
		Phone phone = new Phone();
		// An absent or blank property splits to one empty string; it is neither a name nor a
		// number, so Type receives it and touches nothing.
		for (String key : System.getProperty("keys", "").trim().split("\\s+"))
		{
			if (key.equals("tap"))
			{
				phone.TapStrip();
			}
			else if (key.equals("space"))
			{
				phone.Touch(' ');
			}
			else if (key.matches("-?\\d+"))
			{
				phone.Touch(Integer.parseInt(key));
			}
			else
			{
				phone.Type(key);
			}
		}
		// Gives the word thread time to produce a best sentence before it is printed.
		Thread.sleep(1000);
		System.out.println("Field: " + phone.Text());
		System.out.println("Keyboard best sentence: " + phone.Kv.GetBestSentence());
	}
}
