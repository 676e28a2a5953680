/*
 * Turns rough typing into corrected sentences off the UI thread. MyKeyPressed records each letter
 * with the spot onTouchEvent saw touched; FindSuggestedWord pairs the field text from ProcessFrom
 * to the cursor with those spots, measures each touch against every letter key and hands the words
 * to the AnalyseRunnable thread. That thread corrects each word against WordLenList, shared under
 * WordLock, and publishes the sentence through volatile fields before asking for a redraw. SetIME
 * must come before drawing or key handling, and CreateFindWordsThread before any search is
 * corrected. onDraw paints the theme, the keys and a top strip with a message or the sentence.
 */
package com.solravel.blindkeyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The keyboard view of BlindIME: it records where each key was touched, draws the chosen theme,
 * the intro and the best sentence in its top strip, and runs the word engine that turns what
 * was typed roughly into the nearest dictionary words.
 */
public class MyKeyboardView extends KeyboardView 
{
	/**
	 * Set by SetIME; onDraw, StripText, SetAccentMode and FindSuggestedWord with middle use it
	 * without a null check, and only onTouchEvent checks it.
	 */
	public BlindIME MyActivity;
	public boolean MyDebugOn = BuildConfig.DEBUG;
	public int Langi = 0; //0 English, 1 French
	
	public boolean Flinged = false;
	public int LangChosen = 0;
	public int LangCounter = 0;
	public int SetFromAfterCommit = 0;
	public String LastBestSentence = "";
	public boolean WasEndOfSentence = false;
	/**
	 * The code of the key held down, or -1000 once MyKeyUnPressed lets it go.
	 */
	public int LastPressedKey = -1000;
	
	/**
	 * Set the first time onDraw tries to load the background image, so a failed load is not
	 * retried on every draw.
	 */
	public boolean BackgroundImageSet = false;
	/**
	 * Both messages stay in the strip until the next key press clears them; StripText checks
	 * DisplayLightLimit before DisplayLightLimitTheme.
	 */
	public boolean DisplayLightLimit = false;
	public boolean DisplayLightLimitTheme = false;
	/**
	 * Zero-based page of the themes layout; the strip shows it plus one, out of 2.
	 */
	public int ThemeScreenNumber = 0;
	
	/**
	 * Set by the word thread: BestSentenceNWords holds the last N corrected words and
	 * BestClosenessWordN their summed closeness, 1000000.0f when there are fewer words.
	 */
	public volatile String BestSentence1Word = "";
	public volatile String BestSentence2Words = "";
	public volatile String BestSentence3Words = "";
	public volatile String BestSentence4Words = "";
	public volatile float BestClosenessWord1 = 1000000.0f;
	public volatile float BestClosenessWord2 = 1000000.0f;
	public volatile float BestClosenessWord3 = 1000000.0f;
	public volatile float BestClosenessWord4 = 1000000.0f;
	/**
	 * True while the best sentence differs from the typed part; the strip then draws it in yellow,
	 * and NewInput clears it.
	 */
	public volatile boolean CommitPending = false;
	/**
	 * -1 once four words and a space are corrected: BlindIME's next key moves on from there.
	 */
	public volatile int SetFromAfterSpace = 0;
	public volatile String ThisCorrectionToCommit = "";
	/**
	 * Null until CreateFindWordsThread runs; FindSuggestedWord hands nothing over while it is
	 * null.
	 */
	public AnalyseRunnable TheAnalyseRunnable;
	
	/**
	 * BestSentence is what IncFreq counts; BestSentenceToDraw is drawn right after
	 * BestSentenceBacked in the strip. Analyse sets the first two and NewInput empties all three.
	 */
	private volatile String BestSentence = "";
	private volatile String BestSentenceToDraw = "";
	volatile String BestSentenceBacked = "";
	/**
	 * Index in EditString where the analysed part begins; FindSuggestedWord clamps it to between 0
	 * and the cursor.
	 */
	private int ProcessFrom = 0;
	private volatile byte LangTypeMode = 1; //1 English, 2 French, 3 both
	private boolean AccentMode = false;
	private String EditString = "";
	/**
	 * How many words the last Analyse corrected; four or more with a trailing space mark the
	 * correction for commit.
	 */
	private int NumberOfProcessedWords = 0;
	
	/**
	 * Where the last touch went down, less the padding, so it is in the same frame as each Key's x
	 * and y.
	 */
	private float LastTouchX, LastTouchY;
	/**
	 * One entry per letter key press, in typing order; Delete pops the newest.
	 */
	private List<TouchCharPos> TouchList = new ArrayList<TouchCharPos>();
	/**
	 * What AddNewSentence and RemoveSentenceAndWords take their words from.
	 */
	private List<TouchCharPos> LastGeneratedTouchCharPos = new ArrayList<TouchCharPos>();
	
	/**
	 * Indexed by theme, clamped into range; a colour missing from the resource becomes black.
	 */
	private int[] ThemeColors;
	private Paint StripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * One word per line in UTF-8, in the app's private files; the bundled lists are never written.
	 */
	private static final String USER_WORDS_FILE = "blindwords.dat";
	/**
	 * Used as the distance for a letter whose key and base-letter key are both missing from the
	 * layout.
	 */
	private static final float NO_KEY_DISTANCE = 1000.0f;
	/**
	 * A doubled letter typed once ("helo" for "hello") costs this much more than a word of the
	 * typed length, so an exact-length word wins a tie.
	 */
	private static final float DOUBLED_LETTER_COST = 1.0f;
	
	/**
	 * The listed words grouped by length (index = length), shared by the view and its thread.
	 * LoadedLangMode is the language mode they were loaded for, 0 when not loaded.
	 */
	private final Object WordLock = new Object();
	private final List<List<ListedWord>> WordLenList = new ArrayList<List<ListedWord>>();
	private byte LoadedLangMode = 0;
	
	/**
	 * One word of a list. A tie in closeness goes to the higher Count, then the lower Rank.
	 */
	private static class ListedWord
	{
		String Word;
		/**
		 * Raised by IncFreq and never saved, so reloading the lists resets it to 0.
		 */
		int Count = 0;
		int Rank; //Line in its list: lower is more common
		/**
		 * Only words with this set can be removed by RemoveSentenceAndWords.
		 */
		boolean UserWord;
	}
	
	/**
	 * Rows follow Langi, columns IntroPoint 0 to 8. Steps 4 and 5 wait for typing and Add, so
	 * onTouchEvent does not advance them on a tap.
	 */
	private static final String[][] IntroTexts = 
	{
		{
			"Type roughly: it finds the nearest words. Tap to go on",
			"Fix puts the best sentence in the field. Tap to go on",
			"Add learns your words, Cancel removes them. Tap to go on",
			"Now try it yourself. Tap to go on",
			"Type a sentence, then press Add",
			"Type with accents (Acc after a letter), then press Add",
			"Opt: themes, and this intro again. Tap to go on",
			"Set: vibration, language, keyboard type. Tap to go on",
			"You are ready. Tap to start typing"
		},
		{
			"Tapez sans viser, il trouve les mots. Touchez pour continuer",
			"Fix met la meilleure phrase. Touchez pour continuer",
			"Add apprend vos mots, Cancel les retire. Touchez pour continuer",
			"Essayez maintenant. Touchez pour continuer",
			"Tapez une phrase, puis appuyez sur Add",
			"Tapez avec accents (Acc apr\u00e8s la lettre), puis Add",
			"Opt : th\u00e8mes, et cette intro. Touchez pour continuer",
			"Set : vibration, langue, clavier. Touchez pour continuer",
			"Vous \u00eates pr\u00eat. Touchez pour commencer"
		}
	};
	
	/**
	 * Langi follows the device language once, at creation: French for fr, English otherwise.
	 */
	public MyKeyboardView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		if (Locale.getDefault().getLanguage().equals("fr"))
		{
			Langi = 1;
		}
		TypedArray colors = getResources().obtainTypedArray(R.array.theme_colors);
		ThemeColors = new int[colors.length()];
		for (int i = 0; i < ThemeColors.length; i++)
		{
			ThemeColors[i] = colors.getColor(i, Color.BLACK);
		}
		colors.recycle();
	}
	
	public void SetIME( BlindIME ime )
	{
		MyActivity = ime;
	}
	
	/**
	 * Prints only when MyDebugOn, which starts as the build's debug flag.
	 */
	void MyDebug( String message )
	{
		if (MyDebugOn)
		{
			System.out.println(message);
		}
	}
	
	public void SetProcessFrom( int from )
	{
		ProcessFrom = from;
	}
	
	public int GetProcessFrom()
	{
		return ProcessFrom;
	}
	
	public void SetBestSentence( String sentence )
	{
		BestSentence = sentence;
	}
	
	public String GetBestSentence()
	{
		return BestSentence;
	}
	
	public void SetBestSentenceToDraw( String sentence )
	{
		BestSentenceToDraw = sentence;
	}
	
	public String GetBestSentenceToDraw()
	{
		return BestSentenceToDraw;
	}
	
	public void SetBestSentenceBacked( String sentence )
	{
		BestSentenceBacked = sentence;
	}
	
	public void SetLangTypeMode( byte mode )
	{
		LangTypeMode = mode;
	}
	
	public byte GetLangTypeMode()
	{
		return LangTypeMode;
	}
	
	public void ResetNumberOfProcessedWords()
	{
		NumberOfProcessedWords = 0;
	}
	
	/**
	 * A new field: the touches and sentences of the last one are dropped.
	 */
	public void NewInput()
	{
		TouchList.clear();
		// A new list instead of clear(): it may be the fixed-size list GenerateTouchCharPos
		// returns, whose clear() throws UnsupportedOperationException when it is not empty.
		LastGeneratedTouchCharPos = new ArrayList<TouchCharPos>();
		BestSentence = "";
		BestSentenceToDraw = "";
		BestSentenceBacked = "";
		CommitPending = false;
	}
	
	public void SetAccentMode( boolean mode )
	{
		AccentMode = mode;
		// Every change also switches BlindIME to its WriteRegular mode.
		MyActivity.SetKeybMode(BlindIME.WriteRegular);
	}
	
	public boolean GetAccentMode()
	{
		return AccentMode;
	}
	
	public void SetEditString( String text )
	{
		EditString = text;
	}
	
	public void AddDrawElem( int code )
	{
		// The code is not used; the call only redraws.
		invalidate();
	}
	
	/**
	 * Keeps where the finger went down, for MyKeyPressed. During the intro, a tap at a step that
	 * only explains moves to the next step once the key has been handled.
	 */
	@Override
	public boolean onTouchEvent( MotionEvent me )
	{
		if (me.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			LastTouchX = me.getX() - getPaddingLeft();
			LastTouchY = me.getY() - getPaddingTop();
		}
		// Worked out before the key is handled, because handling it can move IntroPoint: Add at
		// step 4 moves to 5 itself, and that same tap must not count as a second step.
		boolean introTap = MyActivity != null && MyActivity.IntroMode && MyActivity.IntroPoint != 4 && MyActivity.IntroPoint != 5;
		boolean handled = super.onTouchEvent(me);
		if (introTap && me.getActionMasked() == MotionEvent.ACTION_UP)
		{
			// A tap on the last step ends the intro and saves the settings, so a later start skips
			// it.
			if (MyActivity.IntroPoint >= 8)
			{
				MyActivity.IntroMode = false;
				MyActivity.WriteSettings();
			}
			else
			{
				MyActivity.IntroPoint++;
			}
			invalidate();
		}
		return handled;
	}
	
	public void MyKeyPressed( int code )
	{
		LastPressedKey = code;
		DisplayLightLimit = false;
		DisplayLightLimitTheme = false;
		// Only letters are recorded, lower-cased; codes of 0 or below never are.
		if (code > 0 && Character.isLetter((char) code))
		{
			TouchCharPos touch = new TouchCharPos();
			touch.Char = Character.toLowerCase((char) code);
			touch.X = LastTouchX;
			touch.Y = LastTouchY;
			TouchList.add(touch);
		}
		else if (code == Keyboard.KEYCODE_DELETE && !TouchList.isEmpty())
		{
			// Pops the newest touch whatever char is deleted; GenerateTouchCharPos stops using
			// touches at the first letter that disagrees.
			TouchList.remove(TouchList.size() - 1);
		}
	}
	
	public void MyKeyUnPressed( int code )
	{
		LastPressedKey = -1000;
	}
	
	private static char BaseLetter( char c )
	{
		// NFD splits an accented letter into its base and a combining mark, so the first char is
		// the base: 'É' becomes 'é', then e plus the mark, then 'e'. A letter with no
		// decomposition comes back lower-cased.
		return Normalizer.normalize(String.valueOf(Character.toLowerCase(c)), Normalizer.Form.NFD).charAt(0);
	}
	
	/**
	 * The key of c on the shown layout, or for an accented letter with no key of its own, the key
	 * of its base letter; null when there is none.
	 */
	private Keyboard.Key KeyOf( char c )
	{
		char lower = Character.toLowerCase(c);
		char base = BaseLetter(lower);
		Keyboard.Key baseKey = null;
		for (Keyboard.Key key : getKeyboard().getKeys())
		{
			// An exact key wins at once; a base-letter key is only kept in case no exact one
			// follows, so 'é' uses the e key on a layout without é.
			if (key.codes[0] == lower)
			{
				return key;
			}
			if (key.codes[0] == base)
			{
				baseKey = key;
			}
		}
		return baseKey;
	}
	
	/**
	 * One TouchCharPos per char of text. From the end, each letter takes the touch list's last
	 * unused touch while their letters agree; any other char gets the centre of its key.
	 */
	public List<TouchCharPos> GenerateTouchCharPos( String text )
	{
		TouchCharPos[] result = new TouchCharPos[text.length()];
		int touchIndex = TouchList.size() - 1;
		boolean agree = true;
		for (int i = text.length() - 1; i >= 0; i--)
		{
			char c = text.charAt(i);
			TouchCharPos pos = new TouchCharPos();
			pos.Char = c;
			boolean letter = Character.isLetter(c);
			// Agreement is only checked while it still holds: once a letter disagrees, every
			// earlier char gets its key centre. Non-letters neither use a touch nor break
			// agreement.
			if (agree && letter)
			{
				// With touches h, e, l, o and the text "Helo!", '!' takes its key centre, then o,
				// l, e and H match the touches from the end; for "hxlo" the x meets the touch e,
				// so x and h both get key centres.
				agree = touchIndex >= 0 && BaseLetter(TouchList.get(touchIndex).Char) == BaseLetter(c);
			}
			if (agree && letter)
			{
				pos.X = TouchList.get(touchIndex).X;
				pos.Y = TouchList.get(touchIndex).Y;
				touchIndex--;
			}
			else
			{
				Keyboard.Key key = KeyOf(c);
				if (key != null)
				{
					pos.X = key.x + key.width / 2.0f;
					pos.Y = key.y + key.height / 2.0f;
				}
			}
			result[i] = pos;
		}
		// Kept for AddNewSentence and RemoveSentenceAndWords; Arrays.asList gives a fixed-size
		// list.
		LastGeneratedTouchCharPos = Arrays.asList(result);
		return LastGeneratedTouchCharPos;
	}
	
	/**
	 * Hands the words from the process start to the cursor to the word thread: the cursor is the
	 * end of the text, or when middle, the one the field reports.
	 */
	public void FindSuggestedWord( boolean middle )
	{
		String text = EditString;
		int cursor = text.length();
		if (middle)
		{
			InputConnection ic = MyActivity.getCurrentInputConnection();
			// No field or no extracted text leaves the cursor at the end of EditString.
			ExtractedText et = ic == null ? null : ic.getExtractedText(new ExtractedTextRequest(), 0);
			if (et != null)
			{
				// Clamped so the substring below stays inside EditString.
				cursor = Math.min(et.selectionStart, text.length());
			}
		}
		// ProcessFrom past the cursor gives an empty part: with ProcessFrom 12 and cursor 8, from
		// is 8.
		int from = Math.max(0, Math.min(ProcessFrom, cursor));
		String part = text.substring(from, cursor);
		// positions is indexed by offset in part, one per char.
		List<TouchCharPos> positions = GenerateTouchCharPos(part);
		List<NewWordInfo> words = new ArrayList<NewWordInfo>();
		int i = 0;
		while (i < part.length())
		{
			if (Character.isWhitespace(part.charAt(i)))
			{
				i++;
				continue;
			}
			int start = i;
			while (i < part.length() && !Character.isWhitespace(part.charAt(i)))
			{
				i++;
			}
			// Splits at whitespace only; punctuation stays with the word for MakeWordInfo to
			// strip. Analyse splits the part the same way, so its words line up with this list.
			words.add(MakeWordInfo(text, from, start, i, positions));
		}
		// Hands over only the latest request; one the thread has not yet taken is replaced.
		if (TheAnalyseRunnable != null)
		{
			TheAnalyseRunnable.Search(part, words);
		}
	}
	
	/**
	 * The word at [start, end) of the part that begins at from in text.
	 */
	private NewWordInfo MakeWordInfo( String text, int from, int start, int end, List<TouchCharPos> positions )
	{
		NewWordInfo info = new NewWordInfo();
		int first = from + start, last = from + end;
		// Leading and trailing non-letters become the special chars: "(Hello," gives "(", "Hello"
		// and ",". A non-letter inside stays in Word.
		while (first < last && !Character.isLetter(text.charAt(first)))
		{
			first++;
		}
		while (last > first && !Character.isLetter(text.charAt(last - 1)))
		{
			last--;
		}
		info.FirstSpecialChars = text.substring(from + start, first);
		info.LastSpecialChars = text.substring(last, from + end);
		info.Word = text.substring(first, last);
		// AfterPoint is true when the nearest non-space char before the word is . ! or ?, as for
		// yes in "ok. yes"; at the start of the text it is false.
		int before = from + start - 1;
		while (before >= 0 && Character.isWhitespace(text.charAt(before)))
		{
			before--;
		}
		info.AfterPoint = before >= 0 && ".!?".indexOf(text.charAt(before)) >= 0;
		for (int p = first; p < last; p++)
		{
			// Inner non-letters get no touch, so "don't" has 4 touches for 5 chars, and
			// CorrectWord then keeps it as typed.
			if (!Character.isLetter(text.charAt(p)))
			{
				continue;
			}
			TouchCharInfo touch = new TouchCharInfo();
			touch.CharPos = p;
			// positions covers only part, so the text index is shifted back by from.
			touch.XPos = positions.get(p - from).X;
			touch.YPos = positions.get(p - from).Y;
			// Offsets to the centre of every letter key, which Distance later looks up by letter.
			for (Keyboard.Key key : getKeyboard().getKeys())
			{
				if (key.codes[0] > 0 && Character.isLetter((char) key.codes[0]))
				{
					OtherCharComp other = new OtherCharComp();
					other.OtherCharPos = key.codes[0];
					other.XDiff = touch.XPos - (key.x + key.width / 2.0f);
					other.YDiff = touch.YPos - (key.y + key.height / 2.0f);
					touch.OtherCharsComp.add(other);
				}
			}
			info.TouchesCharInfo.add(touch);
		}
		return info;
	}
	
	public void CreateFindWordsThread()
	{
		TheAnalyseRunnable = new AnalyseRunnable();
		Thread thread = new Thread(TheAnalyseRunnable, "FindWords");
		// A daemon thread does not keep the process alive; the loop ends when SetFinished(true) or
		// an interrupt wakes it.
		thread.setDaemon(true);
		thread.start();
	}
	
	public void ClearWordLenList()
	{
		synchronized (WordLock)
		{
			WordLenList.clear();
			// 0 makes the next LoadWordLenList reload, which also resets every Count.
			LoadedLangMode = 0;
		}
	}
	
	/**
	 * Loads the word lists of the language mode, then the user's words, unless they are loaded
	 * for that mode already.
	 */
	private void LoadWordLenList()
	{
		synchronized (WordLock)
		{
			// Read once, since the field can change on another thread while loading.
			byte mode = LangTypeMode;
			// Same mode keeps the lists, so the thread can call this before every analysis
			// cheaply.
			if (LoadedLangMode == mode)
			{
				return;
			}
			WordLenList.clear();
			// Mode 1 loads English, 2 French, 3 both with English first; a word already listed is
			// skipped, so in mode 3 a shared word keeps its English rank.
			if (mode != 2)
			{
				LoadWords(getResources().openRawResource(R.raw.en), false);
			}
			if (mode == 2 || mode == 3)
			{
				LoadWords(getResources().openRawResource(R.raw.fr), false);
			}
			try
			{
				// User words load last, so those a bundled list already holds are skipped; no file
				// means no user words.
				LoadWords(getContext().openFileInput(USER_WORDS_FILE), true);
			}
			catch (FileNotFoundException e)
			{
			}
			LoadedLangMode = mode;
		}
	}
	
	private void LoadWords( InputStream in, boolean userWords )
	{
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			int rank = 0;
			while ((line = reader.readLine()) != null)
			{
				String word = line.trim();
				if (!word.isEmpty() && FindListed(word) == null)
				{
					// Rank is the line number, blank and duplicate lines included; user words add
					// 100000, so at equal Count a bundled word from its first 100000 lines wins a
					// tie.
					AddListed(word, userWords ? 100000 + rank : rank, userWords);
				}
				rank++;
			}
			reader.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private ListedWord FindListed( String word )
	{
		// Linear search of the word's length bucket; every caller holds WordLock.
		if (word.length() < WordLenList.size())
		{
			for (ListedWord listed : WordLenList.get(word.length()))
			{
				if (listed.Word.equals(word))
				{
					return listed;
				}
			}
		}
		return null;
	}
	
	private void AddListed( String word, int rank, boolean userWord )
	{
		// Grows the buckets up to the word's length; no duplicate check here, callers call
		// FindListed first.
		while (WordLenList.size() <= word.length())
		{
			WordLenList.add(new ArrayList<ListedWord>());
		}
		ListedWord listed = new ListedWord();
		listed.Word = word;
		listed.Rank = rank;
		listed.UserWord = userWord;
		WordLenList.get(word.length()).add(listed);
	}
	
	/**
	 * The lower-case runs of letters of text.
	 */
	private static List<String> LettersWords( String text )
	{
		List<String> words = new ArrayList<String>();
		// Any run of non-letters splits: "Don't go!" gives don, t and go.
		for (String word : text.toLowerCase().split("[^\\p{L}]+"))
		{
			if (!word.isEmpty())
			{
				words.add(word);
			}
		}
		return words;
	}
	
	private static String CharsOf( List<TouchCharPos> positions )
	{
		StringBuilder text = new StringBuilder();
		for (TouchCharPos pos : positions)
		{
			text.append(pos.Char);
		}
		return text.toString();
	}
	
	/**
	 * Each listed word of the best sentence counts once more.
	 */
	public void IncFreq()
	{
		synchronized (WordLock)
		{
			// A word met twice in the sentence counts twice; words not listed are skipped.
			for (String word : LettersWords(BestSentence))
			{
				ListedWord listed = FindListed(word);
				if (listed != null)
				{
					listed.Count++;
				}
			}
		}
	}
	
	/**
	 * Lists the words of the last GenerateTouchCharPos text that are not listed yet, and appends
	 * them to the user's words file.
	 */
	public void AddNewSentence()
	{
		// Loaded first so a word already listed is not appended to the file again.
		LoadWordLenList();
		synchronized (WordLock)
		{
			try
			{
				// MODE_APPEND keeps the words written before.
				FileOutputStream file = getContext().openFileOutput(USER_WORDS_FILE, Context.MODE_APPEND);
				for (String word : LettersWords(CharsOf(LastGeneratedTouchCharPos)))
				{
					// A word twice in the sentence is found the second time, so it is written
					// once.
					if (FindListed(word) == null)
					{
						AddListed(word, 100000, true);
						file.write((word + "\n").getBytes(StandardCharsets.UTF_8));
					}
				}
				file.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The words of the last GenerateTouchCharPos text that the user's words file holds leave it
	 * and the list; the bundled lists are never changed.
	 */
	public void RemoveSentenceAndWords()
	{
		LoadWordLenList();
		List<String> removed = LettersWords(CharsOf(LastGeneratedTouchCharPos));
		synchronized (WordLock)
		{
			try
			{
				List<String> kept = new ArrayList<String>();
				BufferedReader reader = new BufferedReader(new InputStreamReader(getContext().openFileInput(USER_WORDS_FILE), StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null)
				{
					// Lines are compared trimmed; matching ones leave the file, and their entry
					// leaves the list only when it is a user word.
					if (removed.contains(line.trim()))
					{
						ListedWord listed = FindListed(line.trim());
						if (listed != null && listed.UserWord)
						{
							WordLenList.get(listed.Word.length()).remove(listed);
						}
					}
					else
					{
						kept.add(line);
					}
				}
				reader.close();
				// MODE_PRIVATE truncates, so the file is rewritten with only the kept lines.
				FileOutputStream file = getContext().openFileOutput(USER_WORDS_FILE, Context.MODE_PRIVATE);
				for (String word : kept)
				{
					file.write((word + "\n").getBytes(StandardCharsets.UTF_8));
				}
				file.close();
			}
			catch (FileNotFoundException e)
			{
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The distance between a touch and the key of c, or of its base letter.
	 */
	private float Distance( TouchCharInfo touch, char c )
	{
		// The exact letter first, then its base, so é without its own key is measured to the e
		// key; offsets 3 and 4 give 5.
		for (char letter : new char[] { c, BaseLetter(c) })
		{
			for (OtherCharComp other : touch.OtherCharsComp)
			{
				if (other.OtherCharPos == letter)
				{
					return (float) Math.sqrt(other.XDiff * other.XDiff + other.YDiff * other.YDiff);
				}
			}
		}
		return NO_KEY_DISTANCE;
	}
	
	/**
	 * The sum of the distances between the touches and the letters of word, or -1 when word
	 * can't stand for them. A word one letter longer stands for them with one of its doubled
	 * letters typed once.
	 */
	private float Closeness( String word, List<TouchCharInfo> touches )
	{
		if (word.length() == touches.size())
		{
			float closeness = 0;
			for (int i = 0; i < touches.size(); i++)
			{
				closeness += Distance(touches.get(i), word.charAt(i));
			}
			return closeness;
		}
		float best = -1;
		// Only a word exactly one longer is tried, by dropping one letter of each doubled pair:
		// for the touches of helo, hello drops its second l at i 3 and scores as helo plus
		// DOUBLED_LETTER_COST. Other lengths return -1.
		for (int i = 1; i < word.length() && word.length() == touches.size() + 1; i++)
		{
			if (word.charAt(i) == word.charAt(i - 1))
			{
				// The shortened word has the touch count, so the recursion goes one level deep.
				float closeness = Closeness(word.substring(0, i) + word.substring(i + 1), touches) + DOUBLED_LETTER_COST;
				if (best < 0 || closeness < best)
				{
					best = closeness;
				}
			}
		}
		return best;
	}
	
	/**
	 * The corrected word with its special chars; closeness[0] gets its closeness.
	 */
	private String CorrectWord( NewWordInfo info, float[] closeness )
	{
		int length = info.TouchesCharInfo.size();
		ListedWord best = null;
		float bestCloseness = 0;
		// A word with a non-letter inside, or with no letters, is kept as typed with closeness 0.
		if (length > 0 && length == info.Word.length())
		{
			synchronized (WordLock)
			{
				// Only the buckets of the touch count and one more are searched.
				for (int len = length; len <= length + 1 && len < WordLenList.size(); len++)
				{
					for (ListedWord listed : WordLenList.get(len))
					{
						float c = Closeness(listed.Word, info.TouchesCharInfo);
						if (c >= 0 && (best == null || c < bestCloseness || (c == bestCloseness && 
							(listed.Count > best.Count || (listed.Count == best.Count && listed.Rank < best.Rank)))))
						{
							best = listed;
							bestCloseness = c;
						}
					}
				}
			}
		}
		closeness[0] = bestCloseness;
		String word = info.Word;
		// No word found, as when no bucket is that long, keeps the typed word with closeness 0.
		if (best != null)
		{
			word = best.Word;
			// A typed capital, or a word after . ! or ?, capitalises the first letter; the rest
			// keeps the listed word's case.
			if (Character.isUpperCase(info.Word.charAt(0)) || info.AfterPoint)
			{
				word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
			}
		}
		return info.FirstSpecialChars + word + info.LastSpecialChars;
	}
	
	/**
	 * Corrects each word of part, keeping its spacing, and sets the best sentence.
	 */
	private void Analyse( String part, List<NewWordInfo> words )
	{
		StringBuilder sentence = new StringBuilder();
		List<String> corrected = new ArrayList<String>();
		List<Float> closenesses = new ArrayList<Float>();
		float[] closeness = new float[1];
		int wordIndex = 0;
		int i = 0;
		// Whitespace is copied as typed; each run of other chars takes the next NewWordInfo, in
		// the order FindSuggestedWord made them.
		while (i < part.length())
		{
			if (Character.isWhitespace(part.charAt(i)))
			{
				sentence.append(part.charAt(i++));
				continue;
			}
			while (i < part.length() && !Character.isWhitespace(part.charAt(i)))
			{
				i++;
			}
			String word = CorrectWord(words.get(wordIndex++), closeness);
			corrected.add(word);
			closenesses.add(closeness[0]);
			sentence.append(word);
		}
		String best = sentence.toString();
		String[] lastWords = new String[4];
		float[] lastCloseness = new float[4];
		String joined = "";
		float sum = 0;
		// Builds the last one to four words from the end: corrected a, b, c gives c, b c, a b c
		// and "", with the sums of their closenesses and 1000000 where words run out.
		for (int n = 0; n < 4; n++)
		{
			int index = corrected.size() - 1 - n;
			if (index >= 0)
			{
				joined = n == 0 ? corrected.get(index) : corrected.get(index) + " " + joined;
				sum += closenesses.get(index);
				lastWords[n] = joined;
				lastCloseness[n] = sum;
			}
			else
			{
				lastWords[n] = "";
				lastCloseness[n] = 1000000.0f;
			}
		}
		BestSentence1Word = lastWords[0];
		BestSentence2Words = lastWords[1];
		BestSentence3Words = lastWords[2];
		BestSentence4Words = lastWords[3];
		BestClosenessWord1 = lastCloseness[0];
		BestClosenessWord2 = lastCloseness[1];
		BestClosenessWord3 = lastCloseness[2];
		BestClosenessWord4 = lastCloseness[3];
		NumberOfProcessedWords = corrected.size();
		CommitPending = !best.equals(part);
		// A trailing space after four or more words marks the whole correction for commit; nothing
		// here clears these two fields otherwise.
		if (part.endsWith(" ") && NumberOfProcessedWords >= 4)
		{
			ThisCorrectionToCommit = best;
			SetFromAfterSpace = -1;
		}
		BestSentence = best;
		BestSentenceToDraw = best;
		MyDebug("Best sentence: " + best);
		// postInvalidate, because this runs on the word thread.
		postInvalidate();
	}
	
	/**
	 * The word thread: loads the lists, then corrects the last words handed to it until it is
	 * finished.
	 */
	public class AnalyseRunnable implements Runnable
	{
		private boolean Finished = false;
		private String PendingPart;
		private List<NewWordInfo> PendingWords;
		
		/**
		 * Wakes the thread; true makes it return even with a request pending.
		 */
		public synchronized void SetFinished( boolean finished )
		{
			Finished = finished;
			notifyAll();
		}
		
		synchronized void Search( String part, List<NewWordInfo> words )
		{
			// A newer request replaces one not yet taken, so only the latest is corrected.
			PendingPart = part;
			PendingWords = words;
			notifyAll();
		}
		
		@Override
		public void run()
		{
			// Loads at start, then again before each analysis in case the language mode changed.
			LoadWordLenList();
			while (true)
			{
				String part;
				List<NewWordInfo> words;
				synchronized (this)
				{
					// Waits in a loop so a wake-up without work waits again; an interrupt ends the
					// thread.
					while (!Finished && PendingWords == null)
					{
						try
						{
							wait();
						}
						catch (InterruptedException e)
						{
							return;
						}
					}
					if (Finished)
					{
						return;
					}
					part = PendingPart;
					words = PendingWords;
					// Taken under the lock, then analysed outside it, so Search never waits for a
					// correction to finish.
					PendingWords = null;
				}
				LoadWordLenList();
				Analyse(part, words);
			}
		}
	}
	
	/**
	 * The one text the strip shows instead of the sentences, or null.
	 */
	String StripText()
	{
		// The order sets priority: intro, then the two light-version messages, then the themes
		// page; IntroPoint past 8 shows the last step.
		if (MyActivity.IntroMode)
		{
			return IntroTexts[Langi][Math.min(MyActivity.IntroPoint, 8)];
		}
		if (DisplayLightLimit)
		{
			return Langi == 1 ? "Version light : 20 phrases ajout\u00e9es au plus" : "Light version: at most 20 sentences can be added";
		}
		if (DisplayLightLimitTheme)
		{
			return Langi == 1 ? "Ce th\u00e8me n'est pas dans la version light" : "This theme is not in the light version";
		}
		if (getKeyboard() == MyActivity.GetSettingKeyboard())
		{
			return (Langi == 1 ? "Th\u00e8mes " : "Themes ") + (ThemeScreenNumber + 1) + "/2 - More";
		}
		return null;
	}
	
	/**
	 * The theme's colour or, for theme 9, the background image; then the keys, then the strip.
	 */
	@Override
	public void onDraw( Canvas canvas )
	{
		int theme = MyActivity.GetChosenTheme();
		// Theme 9 tries to load the image once; without an image it falls back to the colour list,
		// clamped.
		if (theme == 9 && MyActivity.MyBackgroundImage == null && !BackgroundImageSet)
		{
			BackgroundImageSet = true;
			try
			{
				MyActivity.LoadChosenFile();
			}
			catch (Exception e)
			{
				MyDebug("No background image: " + e);
			}
		}
		if (theme == 9 && MyActivity.MyBackgroundImage != null)
		{
			MyActivity.MyBackgroundImage.setBounds(0, 0, getWidth(), getHeight());
			MyActivity.MyBackgroundImage.draw(canvas);
		}
		else
		{
			canvas.drawColor(ThemeColors[Math.max(0, Math.min(ThemeColors.length - 1, theme))]);
		}
		// The keys are drawn over the background.
		super.onDraw(canvas);
		
		float density = getResources().getDisplayMetrics().density;
		float x = 8 * density;
		// The baseline sits at 65% of the top padding, putting the strip above the keys.
		float y = getPaddingTop() * 0.65f;
		String text = StripText();
		// The strip's text shrinks to fit its width
		String whole = text != null ? text : BestSentenceBacked + BestSentenceToDraw;
		StripPaint.setTextSize(14 * density);
		float room = getWidth() - 2 * x;
		if (StripPaint.measureText(whole) > room)
		{
			// Text width grows in step with size, so this fits it exactly: 600 px of text at 14 dp
			// in 300 px of room drops to 7 dp.
			StripPaint.setTextSize(14 * density * room / StripPaint.measureText(whole));
		}
		if (text != null)
		{
			StripPaint.setColor(Color.WHITE);
			canvas.drawText(text, x, y, StripPaint);
			return;
		}
		StripPaint.setColor(Color.LTGRAY);
		// The backed part in grey, then the best sentence right after it, yellow while a commit is
		// pending.
		canvas.drawText(BestSentenceBacked, x, y, StripPaint);
		x += StripPaint.measureText(BestSentenceBacked);
		StripPaint.setColor(CommitPending ? Color.YELLOW : Color.WHITE);
		canvas.drawText(BestSentenceToDraw, x, y, StripPaint);
	}
}
