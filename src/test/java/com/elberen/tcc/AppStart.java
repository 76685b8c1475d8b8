/*
 * Prints and saves a picture of the app's opening state, and asserts nothing. It waits for the
 * first server answer, runs the queued GCMIntentService intents, prints every tab's rows, then
 * draws the window into a PNG. It needs TccTestCase's setup to have set tcc.server first, and the
 * target folder must exist for the file.
 */
package com.elberen.tcc;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: Robolectric hosts the app as a device would. The stand-in server runs on
 * loopback with stubs/server/data.json, MainMenuActivity is launched against it, each tab's
 * contents are printed, and the screen is saved as target/tcc-start.png.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class AppStart extends TccTestCase
{
	@Test
	public void start() throws Exception
	{
		MainMenuActivity activity = Robolectric.buildActivity( MainMenuActivity.class ).setup().get();
		TextView text = (TextView)activity.findViewById( R.id.text );
		// The wait ends on any reply, an error included, because it only waits for the
		// "Communicating" text to go.
		waitFor( "the server", () -> !text.getText().toString().startsWith( "Communicating" ) );
		runStartedServices();
		System.out.println( text.getText() );

		ActionBar bar = activity.getSupportActionBar();
		// Walking from the last tab down to 0 leaves the first tab selected, so the picture shows
		// it.
		for( int k = bar.getTabCount() - 1; k >= 0; k-- )
		{
			bar.selectTab( bar.getTabAt( k ) );
			shadowOf( Looper.getMainLooper() ).idle();
			// The cast holds only while each tab's tag is its support ListFragment.
			ListView list = ( (ListFragment)bar.getTabAt( k ).getTag() ).getListView();
			System.out.println( "\n== " + bar.getTabAt( k ).getText() + " ==" );
			for( int position = 0; position < list.getAdapter().getCount(); position++ )
			{
				System.out.print( text( row( list, position ) ).replace( "\n", " | " ) + "\n" );
			}
		}

		View screen = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so this relies on setup having laid the
		// window out.
		Bitmap bitmap = Bitmap.createBitmap( screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888 );
		screen.draw( new Canvas( bitmap ) );
		try( OutputStream png = new FileOutputStream( "target/tcc-start.png" ) )
		{
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, png );
		}
		System.out.println( "\nThe screen is saved as target/tcc-start.png" );
	}
}
