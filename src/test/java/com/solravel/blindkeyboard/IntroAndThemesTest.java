package com.solravel.blindkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The intro, the options layout with its themes, and the background image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroAndThemesTest
{
	private static int Pixel( Phone phone )
	{
		Bitmap picture = Bitmap.createBitmap(phone.Kv.getWidth(), phone.Kv.getHeight(), Bitmap.Config.ARGB_8888);
		phone.Kv.draw(new Canvas(picture));
		return picture.getPixel(1, 1);
	}

	private static byte[] Settings() throws Exception
	{
		return Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "blindsettings.dat").toPath());
	}

	@Test
	public void IntroLeadsThroughItsStepsOnce() throws Exception
	{
		Phone phone = new Phone();
		String shown = "";
		for (int step = 0; step < 4; step++)
		{
			assertEquals(step, phone.Ime.IntroPoint);
			assertNotEquals(shown, shown = phone.Kv.StripText());
			phone.Touch('a');
		}
		assertEquals("", phone.Text());
		phone.Type("hi");
		phone.Touch(-22);
		assertEquals(5, phone.Ime.IntroPoint);
		phone.Key('\u00e9');
		phone.Type("e");
		phone.Touch(-22);
		assertEquals(6, phone.Ime.IntroPoint);
		assertTrue(phone.Kv.getKeyboard().getKeys().stream().noneMatch(key -> key.codes[0] == '\u00e9'));
		for (int step = 6; step <= 8; step++)
		{
			assertNotEquals(shown, shown = phone.Kv.StripText());
			phone.TapStrip();
		}
		assertFalse(phone.Ime.IntroMode);
		assertEquals("hie", phone.Text());
		assertFalse(new Phone().Ime.IntroMode);

		phone.Touch(-27);
		phone.Touch(-110);
		assertTrue(phone.Ime.IntroMode);
		assertEquals(0, phone.Ime.IntroPoint);
	}

	@Test
	public void ThemesAreChosenSavedAndDrawn() throws Exception
	{
		Phone.IntroDone(0);
		Phone phone = new Phone();
		phone.Touch(-27);
		assertEquals(phone.Ime.GetSettingKeyboard(), phone.Kv.getKeyboard());
		assertEquals("Themes 1/2 - More", phone.Kv.StripText());
		phone.Touch(-111);
		assertEquals("Themes 2/2 - More", phone.Kv.StripText());
		phone.Touch(-100);
		assertEquals(2, Settings()[1]);

		Phone later = new Phone();
		assertEquals(2, later.Ime.GetChosenTheme());
		int[] colors = RuntimeEnvironment.getApplication().getResources().getIntArray(R.array.theme_colors);
		assertEquals(colors[2], Pixel(later));

		phone.Touch(-27);
		phone.Touch(-104);
		assertEquals("This theme is not in the light version", phone.Kv.StripText());
		assertEquals(2, phone.Ime.GetChosenTheme());
	}

	private static void Pick( Phone phone, String name )
	{
		phone.Touch(-27);
		phone.Touch(-109);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf("\u00e9t\u00e9"));
		dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(Arrays.asList(dialog.getItems()).contains("notes.txt"));
		dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(name));
	}

	@Test
	public void BackgroundImageIsPickedFromStorageAndKept() throws Exception
	{
		Phone.IntroDone(0);
		File folder = new File(Environment.getExternalStorageDirectory(), "\u00e9t\u00e9");
		folder.mkdirs();
		Bitmap red = Bitmap.createBitmap(40, 400, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		FileOutputStream file = new FileOutputStream(new File(folder, "red.png"));
		red.compress(Bitmap.CompressFormat.PNG, 100, file);
		file.close();
		new File(folder, "notes.txt").createNewFile();
		new File(folder, "notes.png.txt").createNewFile();

		Phone phone = new Phone();
		Pick(phone, "notes.png.txt");
		assertEquals(null, phone.Ime.MyBackgroundImage);
		Pick(phone, "red.png");
		assertEquals(phone.Kv.getWidth(), phone.Ime.MyBackgroundImage.getBitmap().getWidth());

		assertTrue(new String(Settings(), "UTF-8").contains("\u0007\u00e9t\u00e9//\u0007red.png"));
		Phone later = new Phone();
		assertEquals(Color.RED, Pixel(later));
	}
}
