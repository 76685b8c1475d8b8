package com.elberen.tcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class MainMenuActivityTest extends TccTestCase
{
	@Test
	public void firstStartMakesAUserAndStoresItsKey() throws Exception
	{
		MainMenuActivity activity = Robolectric.buildActivity( MainMenuActivity.class ).setup().get();
		TextView text = (TextView)activity.findViewById( R.id.text );
		waitFor( "refresh", () -> text.getText().toString().startsWith( "Last updated at " ) );
		assertTrue( activity.getSharedPreferences( "TCC", 0 ).getString( "key", null ) != null );
	}
}
