/*
 * Drives the launcher activity, the keyboard's start-up and its preference screen under
 * Robolectric, mostly through Phone instances. Tests write the preferences or the settings file
 * first and then build a new Phone to see them read.
 */
package com.solravel.blindkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import com.android.internal.view.IInputMethodManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;

/**
 * The launcher screen, the keyboard's start and its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardStartTest
{
	@Test
	public void LauncherEnablesAndSelectsTheKeyboard() throws Exception
	{
		// setup() runs the activity through create, start and resume, so its buttons exist.
		Activity launcher = Robolectric.buildActivity(WalkKeyboard.class).setup().get();
		Button enable = launcher.findViewById(R.id.button1);
		Button select = launcher.findViewById(R.id.button2);
		assertEquals("Enable WalkKeyboard", enable.getText().toString());
		assertEquals("Select WalkKeyboard", select.getText().toString());
		enable.performClick();
		// Enable only opens the system's input method settings.
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
		List<String> asked = new ArrayList<String>();
		// Replaces the cached input method service with a proxy that records each called method's
		// name, so the Select click can be checked without a real system service.
		ReflectionHelpers.setStaticField(Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker"), "sServiceCache", Proxy.newProxyInstance(
			IInputMethodManager.class.getClassLoader(), new Class<?>[] { IInputMethodManager.class }, (service, method, args) ->
			{
				asked.add(method.getName());
				// Primitive return types get false or 0, since returning null for them would throw
				// a NullPointerException on unboxing.
				return method.getReturnType() == boolean.class ? (Object) false : method.getReturnType() == int.class ? (Object) 0 : null;
			}));
		select.performClick();
		// Reset so later code fetches the service again.
		ReflectionHelpers.setStaticField(Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker"), "sServiceCache", null);
		assertTrue(asked.toString(), asked.contains("showInputMethodPickerFromClient"));
	}

	@Test
	@Config(qualifiers = "fr")
	public void LauncherSpeaksFrench()
	{
		Activity launcher = Robolectric.buildActivity(WalkKeyboard.class).setup().get();
		assertEquals("Activer WalkKeyboard", ((Button) launcher.findViewById(R.id.button1)).getText().toString());
		assertEquals("Choisir WalkKeyboard", ((Button) launcher.findViewById(R.id.button2)).getText().toString());
	}

	private static String LayoutLetters( Phone phone )
	{
		StringBuilder row = new StringBuilder();
		// The first ten keys are the top letter row.
		for (int i = 0; i < 10; i++)
		{
			row.append((char) phone.Kv.getKeyboard().getKeys().get(i).codes[0]);
		}
		return row.toString();
	}

	@Test
	public void KeyboardShowsTheLayoutOfTheKeyboardType()
	{
		assertEquals("qwertyuiop", LayoutLetters(new Phone()));
		// commit() writes at once, so the next Phone sees the new keyboard type.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("keyboardtype_preference", "fr-CH").commit();
		assertEquals("qwertzuiop", LayoutLetters(new Phone()));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("keyboardtype_preference", "fr-FR").commit();
		assertEquals("azertyuiop", LayoutLetters(new Phone()));
	}

	@Test
	public void FirstStartWritesTheSettingsAndALaterOneReadsThem() throws Exception
	{
		File settings = new File(RuntimeEnvironment.getApplication().getFilesDir(), "blindsettings.dat");
		Phone first = new Phone();
		byte[] written = Files.readAllBytes(settings.toPath());
		assertEquals(80, written[0]);
		assertEquals(1, written[2]);
		assertTrue(first.Ime.IntroMode);

		Phone.IntroDone(0);
		assertTrue(!new Phone().Ime.IntroMode);

		// A settings file whose first byte is 79 is read as older: the start flags a new
		// dictionary, shows the intro again and rewrites that byte as 80.
		Files.write(settings.toPath(), new byte[] { 79, 3, 0, 0, 0, 0, 0 });
		Phone old = new Phone();
		assertTrue(old.Ime.NewDicoVersion);
		assertTrue(old.Ime.IntroMode);
		assertEquals(80, Files.readAllBytes(settings.toPath())[0]);
	}

	@Test
	public void SpecialCharsKeySwapsLayouts() throws Exception
	{
		Phone.IntroDone(0);
		Phone phone = new Phone();
		phone.Touch(-19);
		phone.Key('?');
		phone.Touch(-19);
		phone.Key('q');
	}

	@Test
	public void SettingsKeyOpensPrefsAndChangesTakeEffectAtTheNextField() throws Exception
	{
		Phone.IntroDone(0);
		Phone phone = new Phone();
		phone.Touch(-25);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BlindPrefs.class.getName(), started.getComponent().getClassName());
		BlindPrefs prefs = Robolectric.buildActivity(BlindPrefs.class, started).setup().get();
		// Vibration, suggestion language and keyboard type.
		assertEquals(3, prefs.getPreferenceScreen().getPreferenceCount());

		android.preference.ListPreference type = (android.preference.ListPreference) prefs.findPreference("keyboardtype_preference");
		type.setValue("fr-FR");
		((android.preference.ListPreference) prefs.findPreference("suggestionlanguage_preference")).setValue("fr-sugg");
		((android.preference.CheckBoxPreference) prefs.findPreference("vibration_checkkey")).setChecked(true);
		// The changed preferences take effect only once a new field starts.
		phone.StartField(android.text.InputType.TYPE_CLASS_TEXT);
		assertEquals("azertyuiop", LayoutLetters(phone));
		assertEquals(2, phone.Kv.GetLangTypeMode());
		// The field is private, so it is read by reflection.
		assertTrue((Boolean) ReflectionHelpers.getField(phone.Ime, "VibrateWhileTyping"));
	}
}
