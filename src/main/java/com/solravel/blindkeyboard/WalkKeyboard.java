/*
 * Shows a two-button screen. One button sends the user to the system input-method settings to
 * enable the keyboard, and the other opens the system picker to choose it. Button labels switch to
 * French when the default locale's language is French.
 */
package com.solravel.blindkeyboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import java.util.Locale;

public class WalkKeyboard extends Activity 
{
	private Button EnableWalk;
	private Button SelectWalk;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_walkkeyboard);
		
		EnableWalk = findViewById(R.id.button1);
		SelectWalk = findViewById(R.id.button2);
		
		// Any other language keeps the labels set by the layout.
		if (GetSystemLanguage() == 1) //French
		{
			EnableWalk.setText("Activer WalkKeyboard");
			SelectWalk.setText("Choisir WalkKeyboard");
		}
		
		EnableWalk.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
					startActivityForResult(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS), 0);
			}
		});
		
		SelectWalk.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// getSystemService can return null, so the picker is shown only when the manager
				// exists.
				if (imeManager != null) 
				{
					imeManager.showInputMethodPicker();
				}
			}
		});
	}

	public int GetSystemLanguage()
	{
		String languageCode = Locale.getDefault().getLanguage();
		// matches tests the whole string, so only the exact code "fr" returns 1.
		if(languageCode.matches("fr"))
			return 1; //French
		else
			return 0; 
	}
	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
}
