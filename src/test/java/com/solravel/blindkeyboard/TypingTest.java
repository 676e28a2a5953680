/*
 * Each test writes settings with the intro done and auto-complete 0, builds a Phone, and presses
 * keys through real touches. It then asserts the field's text or what the keyboard view reports:
 * letters with Shift, delete and Enter; punctuation spacing per suggestion language and in URI
 * fields; accent cycling; the cursor key; and where a touch was recorded.
 */
package com.solravel.blindkeyboard;

import static org.junit.Assert.assertEquals;

import android.inputmethodservice.Keyboard;
import android.preference.PreferenceManager;
import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * Keys touched as a user touches them, and what reaches the field.
 */
@RunWith(RobolectricTestRunner.class)
public class TypingTest
{
	@Test
	public void LettersShiftDelSpaceAndEnterReachTheField() throws Exception
	{
		Phone.IntroDone(0);
		Phone phone = new Phone();
		phone.Type("Hi");
		phone.Touch(' ');
		phone.Type("yoz");
		assertEquals("Hi yoz", phone.Text());
		phone.Touch(-5);
		assertEquals("Hi yo", phone.Text());
		// The emoji is a surrogate pair of two chars, and one delete must remove both, leaving "Hi
		// yo".
		phone.Field.append("\uD83D\uDE00");
		// The cursor is put at the end, so the delete acts just after the appended text.
		phone.Field.setSelection(phone.Field.length());
		phone.Touch(-5);
		assertEquals("Hi yo", phone.Text());
		// The em dash is a single char, and one delete removes it.
		phone.Field.append("\u2014");
		phone.Field.setSelection(phone.Field.length());
		phone.Touch(-5);
		assertEquals("Hi yo", phone.Text());
		phone.Touch(-4);
		assertEquals("Hi yo\n", phone.Text());
	}

	@Test
	public void PunctuationFollowsTheSpacingRules() throws Exception
	{
		Phone.IntroDone(0);
		Phone phone = new Phone();
		phone.Type("hi");
		phone.Touch(' ');
		// The space typed before the comma is dropped and one is added after it, giving "hi, ";
		// "." and "?" likewise gain a trailing space.
		phone.Touch(',');
		phone.Type("yo");
		phone.Touch('.');
		phone.Type("ok");
		phone.Touch(-19);
		phone.Touch('?');
		assertEquals("hi, yo. ok? ", phone.Text());
		phone.Touch(-19);

		// The preference is saved before StartField, so the new field uses French spacing, which
		// puts a space before "!" as well as after.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("suggestionlanguage_preference", "fr-sugg").commit();
		phone.StartField(InputType.TYPE_CLASS_TEXT);
		phone.Type("oui");
		phone.Touch(-19);
		phone.Touch('!');
		assertEquals("oui ! ", phone.Text());
		phone.Touch(-19);

		// In a URI field no spaces are added around ".", giving "a.b".
		phone.StartField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		phone.Type("a");
		phone.Touch('.');
		phone.Type("b");
		assertEquals("a.b", phone.Text());
	}

	@Test
	public void AccentKeyCyclesTheLetterBeforeIt() throws Exception
	{
		Phone.IntroDone(0);
		Phone phone = new Phone();
		phone.Touch(-23);
		// Pressing the accent key with no letter before it shows a message instead of changing the
		// field.
		assertEquals("Type first the character", phone.Kv.GetBestSentenceToDraw());
		phone.Type("e");
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < 5; i++)
		{
			phone.Touch(-23);
			seen.append(phone.Text());
		}
		// Each reading is the whole one-char field: five presses on "e" cycle é, è, ê, ë and back
		// to e.
		assertEquals("\u00e9\u00e8\u00ea\u00ebe", seen.toString());

		// Only a Phone built after the default locale changes shows the French message.
		Locale.setDefault(Locale.FRANCE);
		Phone french = new Phone();
		french.Touch(-23);
		assertEquals("Tapez d'abord le caract\u00e8re", french.Kv.GetBestSentenceToDraw());
	}

	@Test
	public void CursorKeyProcessesFromTheCursor() throws Exception
	{
		Phone.IntroDone(0);
		Phone phone = new Phone();
		phone.Type("hello world");
		// Puts the cursor after "hello", at index 5, which the cursor key then reports as the
		// processing start.
		phone.Field.setSelection(5);
		phone.Touch(-24);
		assertEquals(5, phone.Kv.GetProcessFrom());
		assertEquals("Process from current cursor position", phone.Kv.GetBestSentenceToDraw());
	}

	@Test
	public void KeyPressesRecordWhereTheFingerTouched() throws Exception
	{
		Phone.IntroDone(0);
		Phone phone = new Phone();
		Keyboard.Key d = phone.Key('d');
		phone.Touch('d', -0.4f);
		// The touch lands 0.4 widths left of the centre, which is 0.1 width from the key's left
		// edge; the recorded X equals that value with the padding removed.
		assertEquals(d.x + 0.1f * d.width, phone.Kv.GenerateTouchCharPos("d").get(0).X, 0.01f);
		phone.Touch(-5);
		// Once that touch is deleted, "d" is placed back at its key centre.
		assertEquals(d.x + 0.5f * d.width, phone.Kv.GenerateTouchCharPos("d").get(0).X, 0.01f);
	}
}
