/*
 * Main menu screen: on creation it slides the menu icon in, and each View handler opens another
 * screen or a share dialog.
 */
package com.evbetix.livefromrest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class MenuActivity extends BaseActivity
{
	ImageView skateboarder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_menu);

		//Slide the menu icon in
		skateboarder = findViewById(R.id.menu_icon);
		// Slides in from 500 px left of its layout position to its place, with 1.5 passed as the
		// duration.
		Utility.animateTranslation(skateboarder, -500f, 0, 1.5f);
	}
	
	public void share(View v)
	{
		// Sends a plain text share of the share_text string to whatever app the user picks.
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text));
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}
	
	public void intro(View v)
	{
		startActivity(SliderActivity.class);
	}
	
	public void begin(View v)
	{
		startActivity(SessionActivity.class);
	}
	
	public void about(View v)
	{
		startActivity(AboutActivity.class);
	}
	
	public void options(View v)
	{
		startActivity(OptionsActivity.class);
	}
	
	public void welcome(View v)
	{
		startActivity(WelcomeActivity.class);
	}
}
