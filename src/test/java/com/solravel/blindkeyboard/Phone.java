/*
 * Runs BlindIME under Robolectric against one EditText, the way a phone hosts a keyboard, so that
 * touches on the IME's keyboard view edit that field. A test builds a Phone, optionally calls
 * StartField for each new field, presses keys with Touch or Type, and reads results with Text,
 * Best or Settled. Every touch and view change idles the main looper, so work posted there runs
 * before the next step. Best and Settled poll with sleeps instead, because the best sentence
 * changes off the main thread. Tests call IntroDone before building a Phone.
 */
package com.solravel.blindkeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, as a phone does it: a screen with a field, BlindIME started on it, and its
 * keyboard view attached, touched as a user touches it.
 */
class Phone
{
	/**
	 * Built, resumed and given window focus, as a shown screen is, before the field asks for
	 * focus.
	 */
	Activity Screen = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
	LinearLayout Layout = new LinearLayout(Screen);
	EditText Field = new EditText(Screen);
	/**
	 * setupService creates the service and runs its onCreate, so it is ready before any field
	 * starts.
	 */
	BlindIME Ime = Robolectric.setupService(BlindIME.class);
	/**
	 * Null until the first StartField, which uses that null to decide whether to create the view.
	 */
	MyKeyboardView Kv;

	Phone()
	{
		Layout.setOrientation(LinearLayout.VERTICAL);
		Layout.addView(Field);
		Screen.setContentView(Layout);
		Field.requestFocus();
		// Multi-line, so Enter (-4) inserts a newline rather than acting on the editor.
		StartField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
	}

	/**
	 * Starts a new, empty field of that input type; the first one gets the keyboard view.
	 */
	void StartField( int inputType )
	{
		Field.setText("");
		Field.setInputType(inputType);
		EditorInfo info = new EditorInfo();
		InputConnection ic = Field.onCreateInputConnection(info);
		// onStartInput is called directly rather than by the framework, so the connection
		// InputMethodService hands out as current is set by reflection; without it, key presses
		// would have no field to write to.
		ReflectionHelpers.setField(InputMethodService.class, Ime, "mStartedInputConnection", ic);
		InputMethodManager imm = (InputMethodManager) Screen.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Set before onStartInput, so a subtype query made while input starts gets en_US rather
		// than nothing.
		shadowOf(imm).setCurrentInputMethodSubtype(new InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeLocale("en_US").build());
		Ime.onStartInput(info, false);
		if (Kv == null)
		{
			NewView();
			// The first onStartInput ran before any view existed, so it is repeated once the view
			// is attached.
			Ime.onStartInput(info, false);
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The keyboard view that the phone asks BlindIME for and shows.
	 */
	void NewView()
	{
		if (Kv != null)
		{
			// Keeps at most one keyboard view in the layout when a new one replaces it, for
			// example after a configuration change.
			Layout.removeView(Kv);
		}
		Kv = (MyKeyboardView) Ime.onCreateInputView();
		// Full width, so key positions scale to the layout; touches are computed from the same
		// keys.
		Layout.addView(Kv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ShadowLooper.idleMainLooper();
	}

	void TouchAt( float x, float y )
	{
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a tap, not a drag, and neither event
		// has any meta keys set.
		Kv.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		Kv.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	Keyboard.Key Key( int code )
	{
		for (Keyboard.Key key : Kv.getKeyboard().getKeys())
		{
			// The first key whose primary code matches wins; letters use their char, and action
			// keys use negative codes such as -1 for Shift and -5 for delete.
			if (key.codes[0] == code)
			{
				return key;
			}
		}
		// Fails the test and names the code when the current keyboard has no such key.
		throw new AssertionError("no key " + code);
	}

	/**
	 * Touches the key of code at its centre, moved by dx key widths.
	 */
	void Touch( int code, float dx )
	{
		Keyboard.Key key = Key(code);
		// Key coordinates sit inside the view's padding, so the padding is added. Example: with no
		// padding, key.x 100 and width 60, dx -0.4 gives 100 + 60 × 0.1 = 106.
		TouchAt(Kv.getPaddingLeft() + key.x + key.width * (0.5f + dx), Kv.getPaddingTop() + key.y + key.height / 2f);
	}

	void Touch( int code )
	{
		Touch(code, 0);
	}

	/**
	 * Types text: capitals with Shift, a space with the space key.
	 */
	void Type( String text )
	{
		for (char c : text.toCharArray())
		{
			if (Character.isUpperCase(c))
			{
				// Shift is pressed before each capital on its own, then the letter is touched by
				// its lowercase code; a space or punctuation mark is touched by its own char and
				// throws if the keyboard has no such key.
				Touch(-1);
			}
			Touch(Character.toLowerCase(c));
		}
	}

	void TapStrip()
	{
		// A fixed point near the view's top-left corner, where the strip is.
		TouchAt(10, 5);
	}

	String Text()
	{
		return Field.getText().toString();
	}

	/**
	 * Waits for the word thread to show that best sentence, and returns it.
	 */
	String Best( String expected ) throws InterruptedException
	{
		// Up to 200 polls of 20 ms, about 4 s. On timeout the current value is returned, so the
		// caller's assertEquals shows what was actually reached.
		for (int i = 0; i < 200 && !expected.equals(Kv.GetBestSentence()); i++)
		{
			Thread.sleep(20);
		}
		return Kv.GetBestSentence();
	}

	/**
	 * Waits until the best sentence stops changing, and returns it.
	 */
	String Settled() throws InterruptedException
	{
		String best = Kv.GetBestSentence();
		// still counts consecutive polls on which the value stayed the same and was non-empty, and
		// it resets to 0 on any change or on an empty value. The loop returns after 15 steady
		// polls, about 300 ms, and never returns while the sentence stays empty.
		for (int still = 0; still < 15; still = best.equals(Kv.GetBestSentence()) && !best.isEmpty() ? still + 1 : 0)
		{
			best = Kv.GetBestSentence();
			Thread.sleep(20);
		}
		return best;
	}

	/**
	 * A settings file with the intro done and that auto-complete value, as BlindIME writes it.
	 */
	static void IntroDone( int autoComplete ) throws Exception
	{
		// Written in the app's private files under the name BlindIME reads, replacing any earlier
		// content.
		java.io.FileOutputStream file = org.robolectric.RuntimeEnvironment.getApplication().openFileOutput("blindsettings.dat", Context.MODE_PRIVATE);
		// Only the last byte varies; it carries the auto-complete value, 0 or 1 in the tests.
		file.write(new byte[] { 80, 15, 0, 0, 0, 0, (byte) autoComplete });
		file.close();
	}
}
