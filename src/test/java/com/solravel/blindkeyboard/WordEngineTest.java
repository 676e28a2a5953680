/*
 * Each test writes intro-done settings, builds a Phone, and types misspelled words, then waits on
 * the best sentence the keyboard view computes on its word thread. Suggest saves the
 * suggestion-language preference, which takes effect at the next StartField or new Phone.
 * UserWords reads the user's added words from blindwords.dat as UTF-8.
 */
package com.solravel.blindkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The word engine, reached through keys touched on the keyboard.
 */
@RunWith(RobolectricTestRunner.class)
public class WordEngineTest
{
	private static Phone Started() throws Exception
	{
		Phone.IntroDone(0);
		return new Phone();
	}

	private static void Suggest( String language )
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("suggestionlanguage_preference", language).commit();
	}

	private static String UserWords() throws Exception
	{
		File words = new File(RuntimeEnvironment.getApplication().getFilesDir(), "blindwords.dat");
		// An absent file reads as "", so the no-words assertions hold whether the file is removed
		// or emptied.
		return words.exists() ? new String(Files.readAllBytes(words.toPath()), "UTF-8") : "";
	}

	@Test
	public void TypedWordsBecomeTheNearestListedWords() throws Exception
	{
		Phone phone = Started();
		phone.Type("helo wprld");
		assertEquals("hello world", phone.Best("hello world"));
		// True while a best sentence is waiting to go into the field; the Fix test shows -20
		// clears it.
		assertTrue(phone.Kv.CommitPending);
		phone.Type(" i");
		// The touch lands 0.45 widths left of d's centre, toward s, so the word becomes "is".
		// After the delete, the same offset to the right, toward f, gives "if".
		phone.Touch('d', -0.45f);
		assertEquals("hello world is", phone.Best("hello world is"));
		phone.Touch(-5);
		phone.Touch('d', 0.45f);
		assertEquals("hello world if", phone.Best("hello world if"));
	}

	@Test
	public void SuggestionLanguagePicksTheLists() throws Exception
	{
		Phone phone = Started();
		phone.Type("nerci");
		// The default lists do not turn "nerci" into "merci"; "fr-sugg" does, and "enfr-sugg"
		// corrects English and French words in one sentence.
		assertNotEquals("merci", phone.Settled());
		Suggest("fr-sugg");
		phone.StartField(InputType.TYPE_CLASS_TEXT);
		phone.Type("nerci");
		assertEquals("merci", phone.Best("merci"));
		Suggest("enfr-sugg");
		phone.StartField(InputType.TYPE_CLASS_TEXT);
		phone.Type("helo nerci");
		assertEquals("hello merci", phone.Best("hello merci"));
	}

	@Test
	public void CapitalsAndSpecialCharsStay() throws Exception
	{
		Phone phone = Started();
		phone.Type("helo");
		phone.Touch('.');
		phone.Type("wprld");
		// A word typed after "." is capitalized in the best sentence, while the parenthesis, comma
		// and typed capital in the second field are kept.
		assertEquals("hello. World", phone.Best("hello. World"));
		phone.StartField(InputType.TYPE_CLASS_TEXT);
		phone.Touch(-19);
		phone.Touch('(');
		phone.Touch(-19);
		phone.Type("Helo");
		phone.Touch(',');
		phone.Type("wprld");
		assertEquals("(Hello, world", phone.Best("(Hello, world"));
	}

	@Test
	public void FixPutsTheBestSentenceInTheFieldAndCountsItsWords() throws Exception
	{
		Phone phone = Started();
		phone.Type("helo wprld");
		phone.Best("hello world");
		// -20 puts the best sentence into the field.
		phone.Touch(-20);
		assertEquals("hello world", phone.Text());
		assertFalse(phone.Kv.CommitPending);

		phone.Type(" id");
		// After a fix, the best sentence covers only the text typed since, here " is".
		assertEquals(" is", phone.Best(" is"));
		phone.Touch(-5);
		phone.Touch(-5);
		phone.Type("if");
		phone.Best(" if");
		phone.Touch(-20);
		assertEquals("hello world if", phone.Text());
		phone.Type(" id");
		// Once "if" has been fixed, "id" is now read as "if" rather than "is", because fixed words
		// are counted.
		assertEquals("if if", phone.Best("if if"));
	}

	@Test
	public void FourWordsAndASpaceMoveOn() throws Exception
	{
		Phone phone = Started();
		phone.Type("helo wprld helo wprld ");
		phone.Best("hello world hello world ");
		phone.Type("h");
		// 22 is the length of "helo wprld helo wprld ", 4+1+5+1+4+1+5+1, so processing restarts at
		// the "h". With auto-complete 0 the field keeps the raw text, and with 1 the kept sentence
		// replaces it.
		assertEquals(22, phone.Kv.GetProcessFrom());
		assertEquals("hello world hello world ", phone.Kv.BestSentenceBacked);
		assertEquals("helo wprld helo wprld h", phone.Text());

		Phone.IntroDone(1);
		Phone auto = new Phone();
		auto.Type("helo wprld helo wprld ");
		auto.Best("hello world hello world ");
		auto.Type("h");
		assertEquals("hello world hello world h", auto.Text());
	}

	@Test
	public void AddedWordsAreSuggestedAndKept() throws Exception
	{
		Phone phone = Started();
		phone.Type("zorblat");
		assertNotEquals("zorblat", phone.Settled());
		phone.Touch(-22);
		// -22 appends the current word and a newline to the user's words; a new Phone reads them
		// back, so they last across a restart.
		assertEquals("zorblat\n", UserWords());
		phone.Type(" zorblat");
		assertEquals("zorblat zorblat", phone.Best("zorblat zorblat"));
		Phone restarted = new Phone();
		restarted.Type("zorblat");
		assertEquals("zorblat", restarted.Best("zorblat"));
	}

	@Test
	public void TwentyFirstSentenceIsRefused() throws Exception
	{
		Phone phone = Started();
		// Twenty presses with nothing typed leave the file empty, yet they count toward the limit
		// of 20, so the press after "zorblat" is refused.
		for (int i = 0; i < 20; i++)
		{
			phone.Touch(-22);
		}
		phone.Type("zorblat");
		phone.Touch(-22);
		assertTrue(phone.Kv.DisplayLightLimit);
		assertEquals("Light version: at most 20 sentences can be added", phone.Kv.StripText());
		assertEquals("", UserWords());
	}

	@Test
	public void CancelRemovesOnlyTheUsersWords() throws Exception
	{
		Phone phone = Started();
		phone.Type("zorblat hello");
		phone.Touch(-22);
		// -21 empties the user's words, but listed words such as "hello" are still suggested.
		phone.Touch(-21);
		assertEquals("", UserWords());
		phone.StartField(InputType.TYPE_CLASS_TEXT);
		phone.Type("zorblat helo");
		String best = phone.Settled();
		assertTrue(best, best.endsWith(" hello"));
		assertFalse(best.startsWith("zorblat"));
	}

	@Test
	public void TurnOfThePhoneReloadsTheWords() throws Exception
	{
		Phone phone = Started();
		MyKeyboardView before = phone.Kv;
		Configuration turned = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// On turning, the old view's analysis runnable is dropped, so a new view is made, as the
		// phone would make one, and the words must reload into it.
		phone.Ime.onConfigurationChanged(turned);
		assertNull(before.TheAnalyseRunnable);
		phone.NewView();
		phone.Type("helo");
		assertEquals("hello", phone.Best("hello"));
	}
}
