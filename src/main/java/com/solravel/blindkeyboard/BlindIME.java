/*
 * An Android input method that connects a custom keyboard view (Kv) to the focused text field and
 * keeps a suggestion engine in step with what is typed. onCreateInputView builds the view and
 * every layout, reads saved settings and starts Kv's word-finding thread; onStartInput then resets
 * per-field state for each new field. onKey gates keys during the intro, detects cursor jumps so
 * Kv knows where analysis starts, performs the key's action, and finally asks Kv for new
 * suggestions. The Commit* methods replace the text between Kv's process-from position and the
 * cursor with a chosen sentence, then clear Kv's candidates. Theme, intro flag, word count,
 * background image path and auto-complete setting persist in the private file blindsettings.dat in
 * a fixed byte order.
 */
package com.solravel.blindkeyboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.charset.Charset;

/**
 * Registered as the listener of Kv in onCreateInputView, so Kv delivers key presses, releases and
 * key codes to onPress, onRelease and onKey here; most methods dereference Kv and so expect
 * onCreateInputView to have run first.
 */
public class BlindIME extends InputMethodService  implements KeyboardView.OnKeyboardActionListener{

	/**
	 * This boolean indicates the state of the keyboard when it is in caps lock
	 * mode.
	 */
	private boolean caps = false;
	private boolean Alt = false;
	private Vibrator myVib;
	/**
	 * Values accepted by SetKeybMode; WriteMode records the last one applied, and the
	 * special-chars key (-19) switches between WriteAlt and WriteRegular based on it.
	 */
	public static final int WriteFast = 0;     
	public static final int WriteRegular = 1;
	public static final int WriteAlt = 2;
	private int WriteMode = WriteRegular;
	/**
	 * Layouts are built once in onCreateInputView and handed to Kv by the Set*Keyboard methods;
	 * the shift key and one-shot caps update every layout except SettingKeyboard.
	 */
	private Keyboard SettingKeyboard;
	private Keyboard TheKeyboard;
	private Keyboard FastKeyboard;
	private Keyboard AccentKeyboard;
	private Keyboard TheKeyboardCH;
	private Keyboard AccentKeyboardCH;
	private Keyboard TheKeyboardFR;
	private Keyboard AccentKeyboardFR;
	private Keyboard SpecialKeyboard;
	private LinearLayout mInputView;
	
	/**
	 * True after a space key, or after punctuation that appended its own space; the next
	 * punctuation key may delete that space, and the next ordinary key runs the after-space
	 * handling.
	 */
	private boolean LastCharSpace = false;
	/**
	 * Starts true and is set true again by onStartInput, then false after any ordinary character;
	 * while true, punctuation never deletes the preceding space.
	 */
	private boolean LastCharWasOther = true;
	/**
	 * Selection start seen at the previous key; if the next key finds the cursor anywhere other
	 * than one past it, the cursor is treated as moved and the analysis start is recomputed.
	 */
	private int LastCursorPosition;
	private boolean LastKeyWasDone = false;
	/**
	 * Set by delete so the following key does not treat the cursor moving backwards as a jump.
	 */
	private boolean LastKeyWasDelete = false;
	/**
	 * inputType of the current field; punctuation appends a space only when the 0xf0 bits of it
	 * are all zero.
	 */
	private int MyInputType;
	
	/**
	 * First byte of the settings file; a stored first byte below 80 makes ReadOrCreateSettingsFile
	 * rewrite the file from the current fields.
	 */
	private byte Version = 80;
	/**
	 * Set true whenever the settings file is created afresh, either because it was missing or
	 * because its first byte was below 80.
	 */
	public boolean NewDicoVersion = false;
	/**
	 * Theme number, 15 at start and after BackToIntroMode; the theme keys -100 to -109 change it
	 * and save, and Kv reads it through GetChosenTheme.
	 */
	private byte ChosenTheme = 15;
	/**
	 * Counts accepted submissions of the check key; it is stored as one byte and submissions stop
	 * once it reaches 20.
	 */
	private byte NumberOfWordAdded = 0;
	public int LastPressedKey = -1000;
	/**
	 * Set back to -1024 at the end of every onKey.
	 */
	public int AnimY = -1024;
	public MyKeyboardView Kv;
	
	public BitmapDrawable MyBackgroundImage = null;
	public boolean IntroMode = true;
	public int IntroPoint = 0;
	public boolean LongPressIntroDone = false;
	public boolean AddedFirstSentence = false;
	public boolean AddedSecondSentence = false;
	
	/**
	 * Last key code other than the accent key (-23); the accent key cycles the variants of this
	 * character. The start value -100000 matches no letter case, so an accent press before any
	 * letter only shows a prompt.
	 */
	private int PreviousPrimaryCode = -100000;
	/**
	 * Position in the current accent cycle; any key other than the accent key resets it to 0.
	 */
	private int  AlternateCharIndex = 0;
	/**
	 * The accent key deletes one character and commits one, which leaves the cursor where it was
	 * rather than one step on, so this flag stops the next key from treating that as a cursor
	 * jump.
	 */
	private boolean AccentKeyTyped = false;
	private boolean VibrateWhileTyping = false;

	/**
	 * The filter uses contains, so any name that holds either extension anywhere passes, as do all
	 * directories.
	 */
	private static final String FTYPE = ".png";
	private static final String FTYPE2 = ".jpg";
	private static final int DIALOG_LOAD_FILE = 1000;
	private File mPath = new File(Environment.getExternalStorageDirectory() + "//");
	private String mChosenFile;
	/**
	 * Image folder relative to external storage; each directory picked in the dialog appends its
	 * name plus "//", and the theme key -109 resets it to "".
	 */
	private String ChosenPath = "";
	private String[] mFileList;
	/**
	 * Only the value 1 makes a letter typed after a space commit Kv's pending correction; stored
	 * as the last byte of the settings file.
	 */
	public int AutoCompleteOn = 0;
	
	Keyboard GetSettingKeyboard() 
	{
		return SettingKeyboard;
	}
	


    /**
     * Prints only once Kv exists and its debug flag is on, so messages sent before
     * onCreateInputView are dropped.
     */
    void MyDebug( String message )
    {
    	if (Kv != null && Kv.MyDebugOn )
    	{
    		System.out.println(message);
    	}
    }
    
    /**
     * Restarts the intro from point 0 and returns to the plain layout through CloseSettings, which
     * needs Kv; the theme goes back to 15 in memory only, as nothing is written here.
     */
    public void BackToIntroMode()
    {
    	IntroMode = true;
    	IntroPoint = 0;
    	LongPressIntroDone = false;
    	AddedFirstSentence = false;
    	AddedSecondSentence = false;
    	CloseSettings();
    	ChosenTheme = 15;
    }


    /**
     * Stops and drops Kv's analysis runnable and clears its word length list before passing the
     * change on; the orientation branches that follow do nothing.
     */
    @Override public void onConfigurationChanged(final Configuration newConfig)
    {
    	if (Kv != null)
    	{
    		if (Kv.TheAnalyseRunnable != null)
    		{
    			Kv.TheAnalyseRunnable.SetFinished(true);
    			Kv.TheAnalyseRunnable = null;
    			Kv.ClearWordLenList();
    		}
    	}
    	MyDebug("Orienta cahnged");
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			
		}
		else
		{
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				
			}
		}
        
    }
    /**
     * Returns false for landscape and also for any orientation the configuration reports as
     * undefined.
     */
    public boolean IsPortrait()
    {
    	if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }

	/**
	 * Rebuilds mPath from ChosenPath each call, so the listing always follows the folder the user
	 * has navigated into; a missing folder yields an empty list instead of null.
	 */
	private void loadFileList() {
		mPath = new File(Environment.getExternalStorageDirectory() + "//" + ChosenPath);
		if (mPath.exists()) {
			FilenameFilter filter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					boolean showReadableFile = (filename.contains(FTYPE) || filename.contains(FTYPE2) || sel.isDirectory());
					return showReadableFile;
				}
			};

			mFileList = mPath.list(filter);
		}
		else {
			mFileList= new String[0];
		}
	}

	/**
	 * For DIALOG_LOAD_FILE with no list loaded yet, an empty dialog is created and returned
	 * without being shown; otherwise the builder is shown, and for any other id it has no content.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch(id) {
		case DIALOG_LOAD_FILE:
			builder.setTitle("Choose your file");
			if(mFileList == null) {
				System.out.println("Showing file picker before loading the file list");
				dialog = builder.create();
				return dialog;
			}
			builder.setItems(mFileList, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mChosenFile = mFileList[which];
				}
			});
			break;
		}
		dialog = builder.show();
		return dialog;
	}


	/**
	 * Per-field reset runs only when the view already exists, because every step goes through Kv;
	 * the inputType is recorded first so punctuation handling sees the new field's type.
	 */
	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
		InputConnection ic = null;
		ExtractedText et = null;
		MyInputType = attribute.inputType;
		if (Kv != null)
		{
			Kv.NewInput();
			Kv.ResetNumberOfProcessedWords();
			SetProcessFromEnd();
			LastCharWasOther = true;
			LastKeyWasDone = false;
			LastKeyWasDelete = false;
			Kv.WasEndOfSentence = false;
			Kv.LastBestSentence = "";
			Kv.SetBestSentenceBacked("");
			Kv.BackgroundImageSet = false;
			Kv.SetFromAfterSpace = 0;


			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			InputMethodSubtype ims = imm.getCurrentInputMethodSubtype();

			// The subtype locale is only passed to debug output and does not choose a layout.
			final String locale = ims.getLocale();
			
			MyDebug(locale);
			// Preferences are re-read on each new field, so a change made in the settings activity
			// takes effect on the next field without rebuilding the view.
			GetOtherSharedPref();
			SetNormalKeyboard();
			AlternateCharIndex = 0;
			PreviousPrimaryCode = -100000;
			AccentKeyTyped = false;
			ic = getCurrentInputConnection();
			if (ic != null)
			{
				et = ic.getExtractedText(new ExtractedTextRequest(),0);
				// When extracted text is available this overrides the SetProcessFromEnd call above
				// with the cursor position saved by the last key, so whichever of the two runs
				// last sets Kv's start.
				if (et != null)
				{
					Kv.SetProcessFrom(LastCursorPosition);
					Kv.MyDebug("Hered!!!!!!!!!!");
				}
			}
		}
	}





	/**
	 * Writes blindsettings.dat in this byte order: version, theme, intro flag (1 or 0), words
	 * added, path length then path bytes, file name length then its bytes (UTF-8, lengths in
	 * bytes), AutoCompleteOn.
	 * ReadOrCreateSettingsFile reads this order back and WriteSettings repeats it, so all three
	 * must change together. write(int) keeps only the low 8 bits, so each length field holds
	 * 0-255. Errors are ignored.
	 */
	public void CreateSettingFile() 
	{
		try
		{

			FileOutputStream file =  getApplicationContext().openFileOutput("blindsettings.dat", Context.MODE_PRIVATE);
			file.write(Version);
			file.write(ChosenTheme);
			if (IntroMode)
			{
				file.write(1);  //To indicate we have to use intro
			}
			else
			{
				file.write(0);
			}

			file.write(NumberOfWordAdded);
			if (ChosenPath != null)
			{
				file.write(ChosenPath.getBytes(Charset.forName("UTF-8")).length);
				file.write(ChosenPath.getBytes(Charset.forName("UTF-8")));
			}
			else
			{
				file.write(0);  //To indicate that no image path is selected
			}
			if (mChosenFile != null)
			{
				file.write(mChosenFile.getBytes(Charset.forName("UTF-8")).length);
				file.write(mChosenFile.getBytes(Charset.forName("UTF-8")));

			}
			else
			{
				file.write(0);  //To indicate that no image file is selected
			}
			file.write(AutoCompleteOn);
			file.close();
		}
		catch(Exception e )
		{
		}
	}



	/**
	 * Reads fields in the same order CreateSettingFile writes them. A missing file is created and
	 * marks NewDicoVersion; any other exception is swallowed, leaving whatever fields were read
	 * before it.
	 */
	public void ReadOrCreateSettingsFile() 
	{
		try
		{
			FileInputStream file =  getApplicationContext().openFileInput("blindsettings.dat"); 
			int numofchar;
			byte[] bytes;
			byte versioncheck = (byte) file.read();
			// The byte cast is signed, so a stored first byte between 128 and 255 reads back
			// negative and also triggers a rewrite.
			if (versioncheck < 80)
			{
				MyDebug("New Version!!!!!!!!!!!! " + Version);
				file.close();
				CreateSettingFile();
				NewDicoVersion = true;
			}
			else
			{
				Version = versioncheck;
				ChosenTheme = (byte) file.read();
				int intromode = file.read();
				if (intromode == 1)
				{
					IntroMode = true;
				}
				else
				{
					IntroMode = false;
				}
				NumberOfWordAdded = (byte) file.read();
				// Each string is a one-byte length followed by that many bytes; at end of file
				// read returns -1, the array size becomes negative, and the exception lands in the
				// generic catch with the remaining fields unset.
				numofchar = file.read();
				bytes = new byte[numofchar];
				file.read(bytes, 0, numofchar);
				// The path and the file name are stored as UTF-8 bytes.
				ChosenPath = new String(bytes, Charset.forName("UTF-8"));  
				numofchar = file.read();
				bytes = new byte[numofchar];
				file.read(bytes, 0, numofchar);
				mChosenFile = new String(bytes, Charset.forName("UTF-8"));  
				AutoCompleteOn = file.read();
				file.close();
				// The background image is decoded only after both the path and file name have been
				// read.
				LoadChosenFile();
			} 

		}	
		catch( FileNotFoundException e )
		{
			CreateSettingFile();
			NewDicoVersion = true;
		}
		catch(Exception e )
		{
		}

		
	}

	/**
	 * Writes the same byte layout as CreateSettingFile; the only difference is that failures are
	 * printed instead of being ignored.
	 */
	public void WriteSettings() 
	{
		try
		{
			FileOutputStream file =  getApplicationContext().openFileOutput("blindsettings.dat", Context.MODE_PRIVATE); 
			file.write(Version);
			file.write(ChosenTheme);
			if (IntroMode)
			{
				file.write(1);  //To indicate we have to use intro
			}
			else
			{
				file.write(0);
			}
			file.write(NumberOfWordAdded);
			if (ChosenPath != null)
			{
				file.write(ChosenPath.getBytes(Charset.forName("UTF-8")).length);
				file.write(ChosenPath.getBytes(Charset.forName("UTF-8")));
			}
			else
			{
				file.write(0);  //To indicate that no image path is selected
			}
			if (mChosenFile != null)
			{
				file.write(mChosenFile.getBytes(Charset.forName("UTF-8")).length);
				file.write(mChosenFile.getBytes(Charset.forName("UTF-8")));

			}
			else
			{
				file.write(0);  //To indicate that no image file is selected
			}
			file.write(AutoCompleteOn);
			file.close();
		}
		catch(Exception e )
		{		
			e.printStackTrace();
		} 
	}

	
	public void SubmitNewSentence()
	{
		Kv.AddNewSentence();
	}	
	
	public void RemoveNewSentenceAndWords()
	{
		Kv.RemoveSentenceAndWords();
	}	
	
	
	
	/**
	 * Modes other than WriteFast, WriteRegular and WriteAlt change nothing.
	 * Regular mode picks the accent or plain layout according to Kv.GetAccentMode().
	 */
	public void SetKeybMode( int mode )
	{
		switch( mode)
		{
			case WriteFast:
				WriteMode = WriteFast;
				Kv.setKeyboard(FastKeyboard);
				break;
			case WriteRegular:
				if (Kv.GetAccentMode() == true)
				{
					WriteMode = WriteRegular;
					SetAccentKeyboard();
				}
				else
				{
					WriteMode = WriteRegular;
					SetNormalKeyboard();
				}
				break;
			case WriteAlt:
				WriteMode = WriteAlt;
				Kv.setKeyboard(SpecialKeyboard);
				break;
		}
	}
	/**
	 * Reads the typing-vibration flag and the suggestion language. The default language depends on
	 * Kv.Langi: 0 gives "en-sugg", anything else "fr-sugg". Mapping: en to 1, fr to 2, enfr to 3,
	 * any other value to 1; for example a stored "enfr-sugg" gives mode 3.
	 */
	public void GetOtherSharedPref()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String language;
		
		if (sp.getBoolean("vibration_checkkey", false) ==  true)
		{
			VibrateWhileTyping = true;
		}
		else
		{
			VibrateWhileTyping = false;
		}

		if ( Kv.Langi == 0)
		{
		    language = sp.getString("suggestionlanguage_preference", "en-sugg");
		}
		else
		{
			language = sp.getString("suggestionlanguage_preference", "fr-sugg");
		}
	    MyDebug("---Suggggggg langggggg---" + language);
		if (language.equals("en-sugg") )
		{
			Kv.SetLangTypeMode((byte) 1);
		}
		else
		{
			if (language.equals("fr-sugg") )
			{
				Kv.SetLangTypeMode((byte) 2);
			}
			else
			{
				if (language.equals("enfr-sugg") )
				{
					Kv.SetLangTypeMode((byte) 3);
				}
				else	
				{
					Kv.SetLangTypeMode((byte) 1);
				}
			}	
		}
	}
	
	/**
	 * Picks the accent layout matching the "keyboardtype_preference" value; an unrecognised or
	 * default value falls back to the US accent layout.
	 */
	public void SetAccentKeyboard()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    String  keyboardType = sp.getString("keyboardtype_preference", "en-US");
	    MyDebug("-------" + keyboardType);
	    if (keyboardType.equals("en-US") || keyboardType.equals("en-CN") || keyboardType.equals("en-GB") )	
	    {
	    	Kv.setKeyboard(AccentKeyboard);
	    }
	    else if (keyboardType.equals("fr-CH") || keyboardType.equals("fr-LX") )	
	    {
	    	Kv.setKeyboard(AccentKeyboardCH);
	    }
	    else if (keyboardType.equals("fr-FR") || keyboardType.equals("fr-BL") )	
	    {
	    	Kv.setKeyboard(AccentKeyboardFR);
	   	}
	    else
	    {
	    	Kv.setKeyboard(AccentKeyboard);
	    }
	}

	/**
	 * Same mapping as SetAccentKeyboard but with the plain layouts; for example "fr-BL" selects
	 * the AZERTY layout and "de-DE" falls back to QWERTY.
	 */
	public void SetNormalKeyboard()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    String  keyboardType = sp.getString("keyboardtype_preference", "en-US");
	    MyDebug("------" + keyboardType);
	    if (keyboardType.equals("en-US") || keyboardType.equals("en-CN") || keyboardType.equals("en-GB") )	
	    {
	    	Kv.setKeyboard(TheKeyboard);
	    }
	    else if (keyboardType.equals("fr-CH") || keyboardType.equals("fr-LX") )	
	    {
	    	Kv.setKeyboard(TheKeyboardCH);
	    }
	    else if (keyboardType.equals("fr-FR") || keyboardType.equals("fr-BL") )	
	    {
	    	Kv.setKeyboard(TheKeyboardFR);
	   	}
	    else
	    {
	    	Kv.setKeyboard(TheKeyboard);
	   	}
	}
     

     public void OpenSettings()
     {
    	 Kv.setKeyboard(SettingKeyboard);
     }
     
     /**
      * Always returns to the plain layout in regular mode, even when Kv is in accent mode.
      */
     public void CloseSettings()
     {
    	 WriteMode = WriteRegular;
    	 SetNormalKeyboard();
     }
	/**
	 * Order matters: the layouts must exist before SetNormalKeyboard hands one to Kv, and
	 * Kv.MyActivity is set before the preference and settings reads. Accent mode is switched
	 * several times and ends false. Settings are read after the layout is chosen, and the
	 * word-finding thread starts last.
	 */
	@Override 
	public View onCreateInputView() {
		
		Kv = (MyKeyboardView) getLayoutInflater().inflate(R.layout.keyboard, null);
		
		Kv.SetIME(this);

		FastKeyboard = new Keyboard(this, R.xml.fastqwerty);
		TheKeyboard = new Keyboard(this, R.xml.qwerty);
		AccentKeyboard = new Keyboard(this, R.xml.accentqwerty);
		TheKeyboardCH = new Keyboard(this, R.xml.qwertzch);
		AccentKeyboardCH = new Keyboard(this, R.xml.accentqwertych);
		
		TheKeyboardFR = new Keyboard(this, R.xml.azerty);
		AccentKeyboardFR = new Keyboard(this, R.xml.accentazerty);

		SettingKeyboard = new Keyboard(this, R.xml.settings);
		SpecialKeyboard = new Keyboard(this, R.xml.specialchars);
		
		Kv.MyActivity = this;
		
		SetNormalKeyboard();
		GetOtherSharedPref();
		Kv.setOnKeyboardActionListener(this);
		Kv.SetAccentMode(false);
		SetKeybMode(WriteRegular);
		Kv.SetAccentMode(true);
		Kv.SetAccentMode(false);
		Kv.ResetNumberOfProcessedWords();
		myVib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		ReadOrCreateSettingsFile();
		
		Kv.CreateFindWordsThread();
		return Kv;
	}
	
	/**
	 * Both KEYCODE_DONE (the Enter key) and 10 play the return sound; any code not listed plays
	 * the standard key sound.
	 */
	private void playClick(int keyCode){
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		switch(keyCode){
		case Keyboard.KEYCODE_DELETE:
			am.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE );
			break;
		case 32: //Space
			am.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR );
			break;
		case Keyboard.KEYCODE_DONE: //Enter
		case 10: //Enter
			am.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN );
			break;
		default: //Other keys
			am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD );
		}
	} 

	/**
	 * Does nothing when there is no connection or no extracted text, leaving Kv's previous start
	 * in place.
	 */
	public void SetProcessFromEnd()
	{
			MyDebug("Set process from!!!!!!!!");
			InputConnection ic = null;
			ExtractedText et;
			ic = getCurrentInputConnection();
			if (ic != null)
			{
				et = ic.getExtractedText(new ExtractedTextRequest(),0);
				if (et != null)
				{
					int selectionStart = et.selectionStart;
					Kv.SetProcessFrom(selectionStart);
				}
			}
	}


	/**
	 * Moves Kv's start back by minus characters from the cursor; for example a cursor at 20 with
	 * minus 3 sets the start to 17.
	 */
	public void SetProcessFromEndMinus( int minus )
	{
		MyDebug("Set process from!!!!!!!!");
		InputConnection ic = null;
		ExtractedText et;
		ic = getCurrentInputConnection();
		et = ic.getExtractedText(new ExtractedTextRequest(),0);
		int selectionStart = et.selectionStart;


		Kv.SetProcessFrom(selectionStart - minus);
	}

	/**
	 * Deletes the characters between Kv's start and the cursor, commits the best sentence in their
	 * place, resets all four candidate sentences and closeness values, counts the use through
	 * IncFreq, and re-reads the cursor so the next analysis starts after the inserted text.
	 * Example: start 10 and cursor 15 delete 5 characters.
	 */
	public void CommitCorrection( )
	{
		InputConnection ic = getCurrentInputConnection();
		ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(),0);
		int selectionStart = et.selectionStart;
		//Correction; Cursor once stop before space

		ic.deleteSurroundingText(selectionStart - Kv.GetProcessFrom(), 0);
		ic.commitText(Kv.GetBestSentence(), 1);
		Kv.BestSentence1Word = "";
		Kv.BestSentence2Words = "";
		Kv.BestSentence3Words = "";
		Kv.BestSentence4Words = "";
		Kv.BestClosenessWord1 = 1000000.0f;
		Kv.BestClosenessWord2 = 1000000.0f;
		Kv.BestClosenessWord3 = 1000000.0f;
		Kv.BestClosenessWord4 = 1000000.0f;
		Kv.IncFreq();
		Kv.LastBestSentence = "";
		Kv.SetBestSentence("");   
		Kv.SetBestSentenceBacked("");   
		Kv.SetBestSentenceToDraw("");   
		et = ic.getExtractedText(new ExtractedTextRequest(),0);
		selectionStart = et.selectionStart;
		Kv.SetProcessFrom(selectionStart);
	}

	/**
	 * Same steps as CommitCorrection but commits the caller's text instead of Kv's best sentence.
	 */
	public void CommitThisCorrection( String val )
	{
		InputConnection ic = getCurrentInputConnection();
		ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(),0);
		int selectionStart = et.selectionStart;
		//Correction; Cursor once stop before space

		ic.deleteSurroundingText(selectionStart - Kv.GetProcessFrom(), 0);
		ic.commitText(val, 1);
		Kv.BestSentence1Word = "";
		Kv.BestSentence2Words = "";
		Kv.BestSentence3Words = "";
		Kv.BestSentence4Words = "";
		Kv.BestClosenessWord1 = 1000000.0f;
		Kv.BestClosenessWord2 = 1000000.0f;
		Kv.BestClosenessWord3 = 1000000.0f;
		Kv.BestClosenessWord4 = 1000000.0f;
		Kv.IncFreq();
		Kv.LastBestSentence = "";
		Kv.SetBestSentence("");   
		Kv.SetBestSentenceToDraw("");   
		Kv.SetBestSentenceBacked(""); 
		et = ic.getExtractedText(new ExtractedTextRequest(),0);
		selectionStart = et.selectionStart;
		Kv.SetProcessFrom(selectionStart);
	}

	/**
	 * commitText with position 0 leaves the cursor before the inserted text, so the selection read
	 * afterwards is the start of val, and Kv's start is set minus characters before that.
	 */
	public void CommitThisCorrectionMinus( String val, int minus )
	{
		InputConnection ic = getCurrentInputConnection();
		ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(),0);
		int selectionStart = et.selectionStart;
		//Correction; Cursor once stop before space

		ic.deleteSurroundingText(selectionStart - Kv.GetProcessFrom(), 0);
		ic.commitText(val, 0);
		Kv.BestSentence1Word = "";
		Kv.BestSentence2Words = "";
		Kv.BestSentence3Words = "";
		Kv.BestSentence4Words = "";
		Kv.BestClosenessWord1 = 1000000.0f;
		Kv.BestClosenessWord2 = 1000000.0f;
		Kv.BestClosenessWord3 = 1000000.0f;
		Kv.BestClosenessWord4 = 1000000.0f;
		Kv.IncFreq();
		Kv.LastBestSentence = "";
		Kv.SetBestSentence("");   
		Kv.SetBestSentenceBacked("");  
		Kv.SetBestSentenceToDraw("");   

		et = ic.getExtractedText(new ExtractedTextRequest(),0);
		selectionStart = et.selectionStart;
		
		Kv.SetProcessFrom(selectionStart - minus);
	}

	/**
	 * Same body as CommitCorrection, except that afterwards Kv's start is set minus characters
	 * before the new cursor.
	 */
	public void CommitCorrection3Words( int minus )
	{
		InputConnection ic = getCurrentInputConnection();
		ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(),0);
		int selectionStart = et.selectionStart;
		//Correction; Cursor once stop before space
		
		ic.deleteSurroundingText(selectionStart - Kv.GetProcessFrom(), 0);
		ic.commitText(Kv.GetBestSentence(), 1);
		Kv.BestSentence1Word = "";
		Kv.BestSentence2Words = "";
		Kv.BestSentence3Words = "";
		Kv.BestSentence4Words = "";
		Kv.BestClosenessWord1 = 1000000.0f;
		Kv.BestClosenessWord2 = 1000000.0f;
		Kv.BestClosenessWord3 = 1000000.0f;
		Kv.BestClosenessWord4 = 1000000.0f;
		Kv.IncFreq();
		Kv.LastBestSentence = "";
		Kv.SetBestSentence("");   
		Kv.SetBestSentenceBacked(""); 
		Kv.SetBestSentenceToDraw("");   

		et = ic.getExtractedText(new ExtractedTextRequest(),0);
		selectionStart = et.selectionStart;
		Kv.SetProcessFrom(selectionStart - minus);
	}

	/**
	 * Identical to CommitCorrection3Words; the start ends minus characters before the cursor.
	 */
	public void CommitCorrection2Words( int minus )
	{
		InputConnection ic = getCurrentInputConnection();
		ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(),0);
		int selectionStart = et.selectionStart;
		//Correction; Cursor once stop before space
		
		ic.deleteSurroundingText(selectionStart - Kv.GetProcessFrom(), 0);
		ic.commitText(Kv.GetBestSentence(), 1);
		Kv.BestSentence1Word = "";
		Kv.BestSentence2Words = "";
		Kv.BestSentence3Words = "";
		Kv.BestSentence4Words = "";
		Kv.BestClosenessWord1 = 1000000.0f;
		Kv.BestClosenessWord2 = 1000000.0f;
		Kv.BestClosenessWord3 = 1000000.0f;
		Kv.BestClosenessWord4 = 1000000.0f;
		Kv.IncFreq();
		Kv.LastBestSentence = "";
		Kv.SetBestSentence("");   
		Kv.SetBestSentenceBacked(""); 
		Kv.SetBestSentenceToDraw("");   

		et = ic.getExtractedText(new ExtractedTextRequest(),0);
		selectionStart = et.selectionStart;
		Kv.SetProcessFrom(selectionStart - minus);
	}
	
	/**
	 * Identical to CommitCorrection3Words; the start ends minus characters before the cursor.
	 */
	public void CommitCorrection1Word( int minus )
	{
		InputConnection ic = getCurrentInputConnection();
		ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(),0);
		int selectionStart = et.selectionStart;
		//Correction; Cursor once stop before space
		
		ic.deleteSurroundingText(selectionStart - Kv.GetProcessFrom(), 0);
		ic.commitText(Kv.GetBestSentence(), 1);
		Kv.BestSentence1Word = "";
		Kv.BestSentence2Words = "";
		Kv.BestSentence3Words = "";
		Kv.BestSentence4Words = "";
		Kv.BestClosenessWord1 = 1000000.0f;
		Kv.BestClosenessWord2 = 1000000.0f;
		Kv.BestClosenessWord3 = 1000000.0f;
		Kv.BestClosenessWord4 = 1000000.0f;
		Kv.IncFreq();
		Kv.LastBestSentence = "";
		Kv.SetBestSentence("");   
		Kv.SetBestSentenceBacked(""); 
		Kv.SetBestSentenceToDraw("");   

		et = ic.getExtractedText(new ExtractedTextRequest(),0);
		selectionStart = et.selectionStart;
		Kv.SetProcessFrom(selectionStart - minus);
	}

	/**
	 * Commits and resets candidates like CommitCorrection but leaves Kv's start where it was, so
	 * the caller must set it.
	 */
	public void CommitCorrectionWithNoSetProcess( )
	{
		InputConnection ic = getCurrentInputConnection();
		ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(),0);
		int selectionStart = et.selectionStart;
		//Correction; Cursor once stop before space
		
		ic.deleteSurroundingText(selectionStart - Kv.GetProcessFrom(), 0);
		ic.commitText(Kv.GetBestSentence(), 1);
		Kv.BestSentence1Word = "";
		Kv.BestSentence2Words = "";
		Kv.BestSentence3Words = "";
		Kv.BestSentence4Words = "";
		Kv.BestClosenessWord1 = 1000000.0f;
		Kv.BestClosenessWord2 = 1000000.0f;
		Kv.BestClosenessWord3 = 1000000.0f;
		Kv.BestClosenessWord4 = 1000000.0f;
		Kv.IncFreq();
		Kv.LastBestSentence = "";
		Kv.SetBestSentence("");   
		Kv.SetBestSentenceBacked(""); 
		Kv.SetBestSentenceToDraw("");   
	}
	
	
	
	/**
	 * Commits the best sentence followed by addthis; unlike the other commits it leaves
	 * LastBestSentence and the sentence to draw untouched.
	 */
	public void CommitCorrection( String addthis )
	{
		InputConnection ic = getCurrentInputConnection();
		ExtractedText et = ic.getExtractedText(new ExtractedTextRequest(),0);
		int selectionStart = et.selectionStart;
		//Correction; Cursor once stop before space
		ic.deleteSurroundingText(selectionStart - Kv.GetProcessFrom(), 0);
		String addedstring = Kv.GetBestSentence() + addthis;
		ic.commitText(addedstring, 1);
		Kv.BestSentence1Word = "";
		Kv.BestSentence2Words = "";
		Kv.BestSentence3Words = "";
		Kv.BestSentence4Words = "";
		Kv.BestClosenessWord1 = 1000000.0f;
		Kv.BestClosenessWord2 = 1000000.0f;
		Kv.BestClosenessWord3 = 1000000.0f;
		Kv.BestClosenessWord4 = 1000000.0f;
		Kv.IncFreq();
		Kv.SetBestSentence("");   
		Kv.SetBestSentenceBacked("");   
		et = ic.getExtractedText(new ExtractedTextRequest(),0);
		selectionStart = et.selectionStart;
		Kv.SetProcessFrom(selectionStart);
	}

	/**
	 * Scales the image to the view width and centres it vertically. Example: a 1080x600 view and a
	 * 540x400 image give scale 2, a scaled height of 800 and a y offset of (600-800)/2 = -100, so
	 * 100 pixels are cut from the top and the bottom. preScale after postTranslate applies the
	 * scale first, then the shift.
	 */
	public void LoadChosenFile()
	{
		File image = new File( Environment.getExternalStorageDirectory() + "//" + ChosenPath, mChosenFile);
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	
		
		Bitmap bitmaporig = BitmapFactory.decodeFile(image.getAbsolutePath(),bmOptions);
		
		// A file that cannot be decoded leaves the background as it was.
		if (bitmaporig == null)
		{
			return;
		}
		
		Bitmap background = Bitmap.createBitmap(Kv.getWidth(), Kv.getHeight(), Bitmap.Config.ARGB_8888);
		  float originalWidth = bitmaporig.getWidth(), originalHeight = bitmaporig.getHeight();
		  Canvas canvas = new Canvas(background);
		  float scale = Kv.getWidth()/originalWidth;
		  float xTranslation = 0.0f;
		  float yTranslation= (Kv.getHeight() - originalHeight * scale) / 2.0f;
		  Matrix transformation = new Matrix();
		  transformation.postTranslate(xTranslation, yTranslation);
		  transformation.preScale(scale, scale);
		  Paint paint = new Paint();
		  paint.setFilterBitmap(true);
		  canvas.drawBitmap(bitmaporig, transformation, paint);

		

		MyBackgroundImage = new BitmapDrawable(getResources(), background);
	}
	
	/**
	 * Lists the current folder; tapping a directory appends it to ChosenPath and reopens the
	 * dialog one level down, while tapping a file decodes it and saves the settings.
	 */
	public void LoadChoseFileDialog()
	{

		loadFileList();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select a background image");

		builder.setItems(mFileList, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int item) {
				// Do something with the selection
				mChosenFile = mFileList[item];
				// ChosenPath is "" at the root or ends in "//", so plain concatenation with the
				// entry name forms the full path.
				File sel = new File(Environment.getExternalStorageDirectory() + "//" + ChosenPath + mChosenFile);
				if (sel.isDirectory())
				{
					ChosenPath = ChosenPath + mChosenFile + "//";
					LoadChoseFileDialog();
				}
				if (sel.isFile())
				{
					Kv.MyDebug(ChosenPath);
					Kv.MyDebug(mChosenFile);
					LoadChosenFile();
					WriteSettings();
				}

				
			}
		});
		AlertDialog alert = builder.create();

		// The service has no activity window, so the dialog borrows Kv's window token and an
		// attached-dialog type to appear over the keyboard.
		Window window = alert.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.token = Kv.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		
		alert.show();
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) 
	{
			
		MyDebug("VibrateWhileTyping:" + VibrateWhileTyping );
		// Vibrates for every key when the preference is on; the space key vibrates separately when
		// it is off.
		if (VibrateWhileTyping == true)
		{ 
			Kv.performHapticFeedback(
					HapticFeedbackConstants.VIRTUAL_KEY, 
		    		HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
	 			);
		}

		// During the intro, keys at points 0-3 and 6-8 are swallowed entirely, with no sound, text
		// or suggestion; points 4, 5 and anything above 8 fall through to normal handling.
		if (IntroMode)
		{
			switch(IntroPoint)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 6:
				case 7:
				case 8:
					return;
				case 4:
				case 5:
					break;
				default:
					break;
			}
		}
		MyDebug("ON KEY --------------------");
		InputConnection ic = getCurrentInputConnection();
		playClick(primaryCode);
		if (Kv.Flinged == true)
		{
			Kv.Flinged = false;
		}
		String punct = "";
		
		// The accent key keeps both values so that repeated presses keep cycling the same letter.
		if (primaryCode != -23)
		{
			AlternateCharIndex = 0;
			PreviousPrimaryCode = primaryCode;
		}			
	
		ExtractedText et;
		et = ic.getExtractedText(new ExtractedTextRequest(),0);
		
		if (et != null)
		{
			int selectionStart = et.selectionStart;
			String chkstr = et.text.toString();
			// A cursor jump resets the candidates and sets the start to the beginning of the word
			// under the cursor. Example: text "hello world" with the cursor at 8 walks back from
			// 'r' to the space at 5 and then steps forward to 6.
			if (selectionStart != LastCursorPosition + 1 && !LastKeyWasDelete && !AccentKeyTyped )
			{
				Kv.BestSentence1Word = "";
				Kv.BestSentence2Words = "";
				Kv.BestSentence3Words = "";
				Kv.BestSentence4Words = "";
				Kv.BestClosenessWord1 = 1000000.0f;
				Kv.BestClosenessWord2 = 1000000.0f;
				Kv.BestClosenessWord3 = 1000000.0f;
				Kv.BestClosenessWord4 = 1000000.0f;
		
				int begword = selectionStart;
				if (chkstr.length() > 0)
				{
					// With the cursor at the very end, the index equals the text length, so it
					// steps back one to stay within charAt's range.
					if ((chkstr.length() - 1) < begword)
					{
						begword--;
					}
					// The walk stops at a space, a newline (code 10) or index 0; only a stop on a
					// separator moves one step forward, so a word at the start of the text keeps
					// index 0.
					while (chkstr.charAt(begword) != ' ' &&  chkstr.codePointAt(begword) != 10 &&  begword > 0)
					{
						begword--;
					}
					if (chkstr.charAt(begword) == ' ' || chkstr.codePointAt(begword) == 10 )
					{
						begword++;
					}
				}
				Kv.SetProcessFrom(begword);
				MyDebug("Cursor changed set process from: " + selectionStart );
				Kv.SetFromAfterSpace = 0;
			}
			// Recorded before the key acts, so the next key expects to find the cursor exactly one
			// position further on.
			LastCursorPosition = selectionStart;
			MyDebug("Last Cursor pos: " + LastCursorPosition );
		}
		
		//We reset all the time definitively
		AccentKeyTyped = false;
		switch (primaryCode) 
		{
		case Keyboard.KEYCODE_DELETE:
			Kv.SetFromAfterSpace = 0;
			et = ic.getExtractedText(new ExtractedTextRequest(),0);
			if (et != null)
			{
				// A character stored as two chars before the cursor gets an extra delete
				int selectionStart = et.selectionStart;
				String checkunicode = et.text.toString();
				if (selectionStart	!= 0)
				{
					// A code point above 0xFFFF just before the cursor is a surrogate pair, so
					// one extra single-char delete removes both halves of the pair.
					if (checkunicode.codePointBefore(selectionStart) > 0xFFFF)
					{
						ic.deleteSurroundingText(1, 0);
					}
				}
			}
			// Always deletes one char, plus the extra one above when a surrogate pair sits before
			// the cursor.
			ic.deleteSurroundingText(1, 0);
			if (LastKeyWasDelete == false)
			{
				if (Kv.GetAccentMode())
				{
				}
			}
			LastKeyWasDelete = true;
			LastCharSpace = false;
			break;
			
		// Theme keys -100 to -109 choose their theme from the settings page Kv is showing
		// (ThemeScreenNumber 0 or 1), then save and return to the plain layout.
		case -106:
			switch ( Kv.ThemeScreenNumber )
			{
				case 0:
					ChosenTheme = 3;
					this.WriteSettings();
					this.CloseSettings();
					break;
				case 1:
					ChosenTheme = 16;
					this.WriteSettings();
					this.CloseSettings();
					break;
			}
			break;
		case -105:
			switch ( Kv.ThemeScreenNumber )
			{
				case 0:
					ChosenTheme = 1;
					this.WriteSettings();
					this.CloseSettings();
					break;
				case 1:
					ChosenTheme = 16;
					this.WriteSettings();
					this.CloseSettings();
					break;
			}
			break;
		case -100:
			switch ( Kv.ThemeScreenNumber )
			{
				case 0:
					ChosenTheme = 11;
					this.WriteSettings();
					this.CloseSettings();
					break;
				case 1:
					ChosenTheme = 2;
					this.WriteSettings();
					this.CloseSettings();
					break;
			}
			break;
		case -101:
			switch ( Kv.ThemeScreenNumber )
			{
				case 0:
					ChosenTheme = 12;
					this.WriteSettings();
					this.CloseSettings();
					break;
				case 1:
					ChosenTheme = 6;
					this.WriteSettings();
					this.CloseSettings();
					break;
			}
			break;
		case -102:
			switch ( Kv.ThemeScreenNumber )
			{
				case 0:
					ChosenTheme = 14;
					this.WriteSettings();
					this.CloseSettings();
					break;
				case 1:
					ChosenTheme = 7;
					this.WriteSettings();
					this.CloseSettings();
					break;
			}
			break;
		case -103:
			switch ( Kv.ThemeScreenNumber )
			{
				case 0:
					ChosenTheme = 13;
					this.WriteSettings();
					this.CloseSettings();
					break;
				case 1:
					ChosenTheme = 8;
					this.WriteSettings();
					this.CloseSettings();
					break;
			}
			break;
		case -104:
			switch ( Kv.ThemeScreenNumber )
			{
				case 0:
					ChosenTheme = 15;
					this.WriteSettings();
					this.CloseSettings();
					break;
				// On page 1 this key sets Kv's light-limit flag instead and leaves the settings
				// layout open.
				case 1:
					Kv.DisplayLightLimitTheme = true;
					break;
			}
			break;
		case -107:
			switch ( Kv.ThemeScreenNumber )
			{
				case 0:
					ChosenTheme = 5;
					this.WriteSettings();
					this.CloseSettings();
					break;
				case 1:
					ChosenTheme = 18;
					this.WriteSettings();
					this.CloseSettings();
					break;
			}
			break;
		case -108:
			switch ( Kv.ThemeScreenNumber )
			{
				case 0:
					ChosenTheme = 4;
					this.WriteSettings();
					this.CloseSettings();
					break;
				case 1:
					ChosenTheme = 19;
					this.WriteSettings();
					this.CloseSettings();
					break;
			}
			break;
		case -109:
			switch ( Kv.ThemeScreenNumber )
			{
				// The image theme restarts folder navigation from the storage root and opens the
				// picker; the file is saved only once a file is picked.
				case 0:
					ChosenTheme = 9;
					this.WriteSettings();
					this.CloseSettings();
					ChosenPath = "";
					LoadChoseFileDialog();	
					Kv.invalidate();
					break;
				case 1:
					ChosenTheme = 1;
					this.WriteSettings();
					this.CloseSettings();
					break;
			}
			break;
		case -110:
			this.BackToIntroMode();
			break;
		// Pages alternate 0, 1, 0 and so on.
		case -111:
			if (Kv.ThemeScreenNumber < 1)
			{
				Kv.ThemeScreenNumber++;
			}
			else
			{
				Kv.ThemeScreenNumber = 0;
			}
			break;
		case -27: //Option key
			OpenSettings();
			break;
		case -25: //Setting key
			Intent myIntent = new Intent(this.getApplicationContext(), BlindPrefs.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //so we can open this intent from a service
			this.getApplicationContext().startActivity(myIntent);
			break;
		// Rebuilds Kv's touch positions from the current text before removing the new sentence and
		// its words; accent mode always ends off.
		case -21: //char cancel key

				et = ic.getExtractedText(new ExtractedTextRequest(),0);
				if (et != null)
				{
					Kv.GenerateTouchCharPos(et.text.toString());
					RemoveNewSentenceAndWords();
				}
			Kv.SetAccentMode(false);
			break;
		case -22: //char check key
			MyDebug("Number of word added" + NumberOfWordAdded);
			// Submissions stop at 20 and Kv shows its limit flag. At intro points 4 and 5 the
			// break leaves before the count and the save, so intro submissions are not counted;
			// point 4 also turns accent mode on.
			if (NumberOfWordAdded < 20)
			{
				et = ic.getExtractedText(new ExtractedTextRequest(),0);
				if (et != null)
				{
					Kv.GenerateTouchCharPos(et.text.toString());
					SubmitNewSentence();
				}
				Kv.SetAccentMode(false);
				if (IntroMode)
				{
					if (IntroPoint == 4)
					{
						Kv.SetAccentMode(true);
						IntroPoint++;
						break;
					}
					else
					{
						if (IntroPoint == 5)
						{
							IntroPoint++;
							break;
						}
					}
						
				}
				NumberOfWordAdded++;
				WriteSettings();
			}
			else
			{
				Kv.DisplayLightLimit = true;
			}
			break;
		// Each press replaces the character before the cursor with the next variant of the last
		// key typed and wraps around. Example for 'e': e, é, è, ê, ë, then e again. Only i, a, u,
		// o, e and c have variants; any other last key only shows a prompt in the language given
		// by Kv.Langi.
		case -23: //accent key
			AccentKeyTyped = true;
			Kv.LangChosen = 2;
			Kv.LangCounter++;
			switch (PreviousPrimaryCode) 
			{
				case 105 : // 'i'
					AlternateCharIndex++;
					if (AlternateCharIndex > 2)
					{
						AlternateCharIndex = 0;
					}
					switch (AlternateCharIndex)
					{
						case 0:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "i", 1 );
							break;
						case 1:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "\u00EE", 1 );
							break;
						case 2:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "\u00EF", 1 );
							break;
					}
					break;
				case 97 : // 'a'
					AlternateCharIndex++;
					if (AlternateCharIndex > 2)
					{
						AlternateCharIndex = 0;
					}
					switch (AlternateCharIndex)
					{
						case 0:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "a", 1 );
							break;
						case 1:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "\u00E0", 1 );
							break;
						case 2:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "\u00E2", 1 );
							break;
					}
					break;
				case 117 : // 'u'
					AlternateCharIndex++;
					if (AlternateCharIndex > 2)
					{
						AlternateCharIndex = 0;
					}
					switch (AlternateCharIndex)
					{
						case 0:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "u", 1 );
							break;
						case 1:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "\u00F9", 1 );
							break;
						case 2:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "\u00FB", 1 );
							break;
					}
					break;
				case 111 : // 'o'
					AlternateCharIndex++;
					if (AlternateCharIndex > 2)
					{
						AlternateCharIndex = 0;
					}
					switch (AlternateCharIndex)
					{
						case 0:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "o", 1 );
							break;
						case 1:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "\u00F4", 1 );
							break;
						case 2:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "\u00F6", 1 );
							break;
					}
					break;
				case 101 : // 'e'
					AlternateCharIndex++;
					if (AlternateCharIndex > 4)
					{
						AlternateCharIndex = 0;
					}
					switch (AlternateCharIndex)
					{
						case 0:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "e", 1 );
							break;
						case 1:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "\u00E9", 1 );
							break;
						case 2:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "\u00E8", 1 );
							break;
						case 3:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "\u00EA", 1 );
							break;
						case 4:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "\u00EB", 1 );
							break;
					}
					break;
				case 99 : // 'c'
					AlternateCharIndex++;
					if (AlternateCharIndex > 1)
					{
						AlternateCharIndex = 0;
					}
					switch (AlternateCharIndex)
					{
						case 0:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "c", 1 );
							break;
						case 1:
							ic.deleteSurroundingText(1, 0);
							ic.commitText( "\u00E7", 1 );
							break;
					}
					break;
				default:
					if (Kv.Langi == 1)
					{
						Kv.SetBestSentenceToDraw("Tapez d'abord le caract\u00e8re");
					}
					else
					{
						Kv.SetBestSentenceToDraw("Type first the character");
					}
					
			}
			break;
			
		case -24: //process from cursor key
			Kv.LangChosen = 1;
			Kv.LangCounter++;
			SetProcessFromEnd();
			if (Kv.Langi == 1)
			{
				Kv.SetBestSentenceToDraw("Analyse depuis la position du curseur");
			}
			else
			{
				Kv.SetBestSentenceToDraw("Process from current cursor position");
			}
			break;
		// After committing, Kv's start is moved Kv.SetFromAfterCommit characters back from the
		// cursor, and Kv's pending-commit and end-of-sentence flags are cleared.
		case -20: //commit correction key
			CommitCorrection();
			SetProcessFromEndMinus(Kv.SetFromAfterCommit);
			Kv.CommitPending = false;
			Kv.WasEndOfSentence = false;
			break;
		case -19: //special chars key
			if (WriteMode == WriteAlt)
			{
				SetKeybMode(WriteRegular);
			}
			else
			{
				SetKeybMode(WriteAlt);
			}
			break;
		// Enter is sent as a key down and key up pair rather than as text, so the field handles it
		// itself; LastKeyWasDone then skips suggestion analysis until a space or character key
		// clears it.
		case Keyboard.KEYCODE_DONE: //Enter key
		    ic.sendKeyEvent(     
		      new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)
		     );     
		    ic.sendKeyEvent(     
		      new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)
		     );  
		    LastKeyWasDone = true;
			SetProcessFromEnd();
			break;
		case 32: //KEYCODE Space key
			
			LastCharSpace = true;
			if (VibrateWhileTyping == false)
			{
				Kv.performHapticFeedback(
						HapticFeedbackConstants.VIRTUAL_KEY, 
			    		HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
		 			);
			}


			char code2 = (char) primaryCode;
			// The space is committed only when Kv's own LastPressedKey differs from -1000;
			// otherwise this key inserts no text.
			if (Kv.LastPressedKey != -1000 ) //In this case we also need to commit what was typed..
			{
				ic.commitText(String.valueOf(code2), 1);
			}
			LastKeyWasDone = false;
			LastKeyWasDelete = false;
			break;
			
		// Toggles caps on every layout except the settings one; a letter typed while caps is on
		// clears it again.
		case Keyboard.KEYCODE_SHIFT:
			caps = !caps;
			FastKeyboard.setShifted(caps);
			TheKeyboard.setShifted(caps);
			AccentKeyboard.setShifted(caps);
			SpecialKeyboard.setShifted(caps);
			TheKeyboardCH.setShifted(caps);
			AccentKeyboardCH.setShifted(caps);
			
			TheKeyboardFR.setShifted(caps);
			AccentKeyboardFR.setShifted(caps);
			Kv.invalidateAllKeys();
			break;
		// The punctuation cases fall through in the order '?', '!', '.', ','. '?' and '!' get a
		// space before them in suggestion mode 2, and '?', '!' and '.' mark the end of a sentence;
		// all four share the commit code under the ',' label.
		case 63: // '?'
			if (punct.isEmpty())
			{
				punct = "? ";
			}
		case 33: // '!'
			Kv.LangChosen = 3;
			Kv.LangCounter++;
			if (Kv.GetLangTypeMode() == 2) //French
			{
				ic.commitText(String.valueOf(' '),1 );
			}
			if (punct.isEmpty())
			{
				punct = "! ";
			}
		case 46: // '.'
			Kv.WasEndOfSentence = true;
			if (punct.isEmpty())
			{
				punct = ". ";
			}
		case 44: // ','
			// A space left by the previous key is removed so the mark attaches to the word, but
			// only when a character has been typed since the field started.
			if (LastCharSpace  && !LastCharWasOther && et != null)
			{
				ic.deleteSurroundingText(1, 0);
			}

			char code3 = (char) primaryCode;
			ic.commitText(String.valueOf(code3),1);
			// For field types whose 0xf0 bits are zero, a space follows the mark and the best
			// sentence's trailing char is swapped for mark plus space; for example "hello "
			// becomes "hello. ".
			if ((MyInputType & 0xf0) == 0 )
			{
				if (Kv.GetBestSentence().length() > 1)
				{	
					Kv.SetBestSentence(Kv.GetBestSentence().substring(0,Kv.GetBestSentence().length() - 1) + code3 + ' ');   
					Kv.SetBestSentenceToDraw(Kv.GetBestSentenceToDraw().substring(0,Kv.GetBestSentenceToDraw().length() - 1) + code3 + ' ');   

				}
				ic.commitText(String.valueOf(' '), 1);
				LastCharSpace  = true;
				// Accounts for the added space. When no space was removed, a cursor at 10 before
				// '.' ends at 12 and this makes the saved position 11, so the next key's check 12
				// == 11 + 1 holds.
				LastCursorPosition++;
			}
			else
			{
				LastCharSpace  = false;
			}
			LastKeyWasDelete = false;
			break;
		default:
			// The first ordinary key after a space applies any pending after-space step from Kv:
			// -1 means at the cursor, any other non-zero value that many characters before it.
			// With auto-complete on, Kv's correction is committed; otherwise the best sentence is
			// backed up and only the start is moved.
			if ( LastCharSpace &&  Kv != null)
			{
				if (Kv.SetFromAfterSpace != 0) //Initialized automatically at 0 by default
				{
					MyDebug("Set Process after space:" + Kv.SetFromAfterSpace );
					if (AutoCompleteOn == 1 )
					{
						if (Kv.SetFromAfterSpace == -1)
						{
							CommitThisCorrection(Kv.ThisCorrectionToCommit);
						}
						else
						{
							CommitThisCorrectionMinus(Kv.ThisCorrectionToCommit,Kv.SetFromAfterSpace);
						}
					}
					else
					{
						if (Kv.SetFromAfterSpace == -1)
						{
							Kv.SetBestSentenceBacked(Kv.GetBestSentence()); 
							SetProcessFromEnd();
						}
						else
						{
							MyDebug("Set Process after space check2:" + Kv.SetFromAfterSpace );
							Kv.SetBestSentenceBacked(Kv.GetBestSentence()); 
							SetProcessFromEndMinus(Kv.SetFromAfterSpace);
						}
					}
					Kv.SetFromAfterSpace = 0;
				}
			}
			LastCharSpace  = false;
			
			char code = (char) primaryCode;
			// Caps is one-shot: the first letter is upper-cased and caps is turned off on every
			// layout at once.
			if(Character.isLetter(code) && caps){
				code = Character.toUpperCase(code);
				caps = !caps;
				TheKeyboard.setShifted(caps);
				FastKeyboard.setShifted(caps);
				AccentKeyboard.setShifted(caps);
				SpecialKeyboard.setShifted(caps);
				TheKeyboardCH.setShifted(caps);
				AccentKeyboardCH.setShifted(caps);
				TheKeyboardFR.setShifted(caps);
				AccentKeyboardFR.setShifted(caps);
				Kv.invalidateAllKeys();
			}
			if (ic != null)
			{
				ic.commitText(String.valueOf(code),1);
			}
			LastKeyWasDone = false;
			LastCharWasOther = false;
			LastKeyWasDelete = false;
		}
		
		char code = (char) primaryCode;
		// Enter, the check, cancel, accent and cursor keys and the four punctuation marks skip the
		// suggestion pass; the char cast lets the punctuation codes be compared as characters.
		if (LastKeyWasDone ||
				primaryCode == -21 || //ok and cancel key, in this case we dont analyse what we ve done
				primaryCode == -22  ||
				primaryCode == -23 || //accent key
				primaryCode == -24 || //process from cursor key
				code == '?' ||
				code == '!' ||
				code == '.' ||
				code == ',' ) // Punctuation keys
		{
			// No suggestion update for these keys
		}
		else
		{
			// Kv receives the whole text and whether the cursor sits at its end; without extracted
			// text it is told the cursor is mid-text.
			et = ic.getExtractedText(new ExtractedTextRequest(),0);
			if (et != null)
			{
				int selectionStart = et.selectionStart;
				Kv.SetEditString(et.text.toString());
				if ( selectionStart == et.text.toString().length() )
				{
					// Cursor is at the end of the text
					Kv.FindSuggestedWord(false);
				}
				else
				{
					//Means that the cursor is in the middle of the process string, so we ll need to add up the real string
					Kv.FindSuggestedWord(true);
				}
			}
			else
			{
				Kv.FindSuggestedWord(true);
			}
			
		}
		// Stored after all handling so that Kv's draw element and the animation reset reflect the
		// key just processed.
		LastPressedKey  = primaryCode;
		AnimY = -1024;
		Kv.AddDrawElem(primaryCode );
    }
	
	
	public int GetChosenTheme()
	{
		return ChosenTheme;
	}

	/**
	 * Only forwards the key to Kv and redraws; text is handled in onKey.
	 */
	@Override
	public void onPress(int primaryCode) 
	{
			Kv.MyKeyPressed( primaryCode );
			Kv.invalidate();
	}

	@Override
	public void onRelease(int primaryCode) 
	{
			Kv.MyKeyUnPressed( primaryCode );
			Kv.invalidate();
	}

	@Override
	public void onText(CharSequence text) 
	{
	}

	@Override
	public void swipeDown() 
	{
	}

	@Override
	public void swipeLeft() {
		
	}

	@Override
	public void swipeRight() {
		
	}

	@Override
	public void swipeUp() {
		
	}
}
