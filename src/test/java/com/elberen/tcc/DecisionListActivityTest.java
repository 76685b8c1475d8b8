/*
 * Checks DecisionListActivity and VoteActivity against a fresh TccServer. The helpers are used in
 * order: startDecisionList waits for both questions, startVote opens the first question's vote
 * screen with a key the caller chooses, and vote taps the third option and confirms.
 */
package com.elberen.tcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class DecisionListActivityTest extends TccTestCase
{
	private DecisionListActivity startDecisionList() throws InterruptedException
	{
		DecisionListActivity activity = Robolectric.buildActivity( DecisionListActivity.class ).setup().get();
		// Two rows means both questions from the data file have arrived.
		waitFor( "the questions", () -> activity.getListView().getAdapter().getCount() == 2 );
		return activity;
	}

	private VoteActivity startVote( DecisionListActivity list, String key ) throws InterruptedException
	{
		list.getListView().performItemClick( row( list.getListView(), 0 ), 0, 0 );
		// The started intent is only recorded, so it is built into a VoteActivity here with the
		// caller's key; a key the server never issued makes it refuse the vote.
		Intent intent = shadowOf( list ).getNextStartedActivity();
		return Robolectric.buildActivity( VoteActivity.class, intent.putExtra( "key", key ) ).setup().get();
	}

	private void vote( VoteActivity activity )
	{
		tap( activity.getListView(), 2 );
		answerDialog( AlertDialog.BUTTON_POSITIVE );
	}

	@Test
	public void registersThenShowsStatusAndQuestions() throws Exception
	{
		DecisionListActivity activity = startDecisionList();
		// This screen's first request must be register, unlike MainMenuActivity, whose first
		// request is refresh.
		assertEquals( "register", server.events.get( 0 ) );
		String key = activity.getSharedPreferences( "DecisionListActivity", 0 ).getString( "key", null );
		assertNotNull( key );
		ViewGroup main = (ViewGroup)activity.getListView().getParent();
		TextView motd = (TextView)main.getChildAt( 0 );
		assertTrue( motd.getText().toString().startsWith( "Welcome to TCC!" ) );
		// One link span means the motd is shown as linked text.
		assertEquals( 1, ( (Spanned)motd.getText() ).getSpans( 0, motd.length(), URLSpan.class ).length );
		assertEquals( "You have 5 units of currency.", ( (TextView)main.getChildAt( 1 ) ).getText().toString() );
		assertEquals( "What should we have for lunch?\nYou have not yet voted on this decision.\n", text( row( activity.getListView(), 0 ) ) );

		runStartedServices();
		// The server holds the id only after runStartedServices has run the registration intent,
		// so these two lines must stay in this order.
		assertEquals( GCMRegistrar.getRegistrationId( activity ), server.registrationId( key ) );

		shadowOf( activity ).clickMenuItem( activity.OPTIONS_REFRESH );
		// Status was sent once at start, so the refresh brings the count to two.
		waitFor( "status", () -> sent( "status" ) == 2 );
		shadowOf( activity ).clickMenuItem( activity.OPTIONS_SETTINGS );
		assertEquals( PreferenceActivity.class.getName(), shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );

		// The next version takes over this key, and the server knows its user.
		Robolectric.buildActivity( MainMenuActivity.class ).setup();
		waitFor( "refresh", () -> MainMenuActivity.getQuestions() != null );
		assertEquals( key, MainMenuActivity.getKey() );
		// register stays the only first-position event, so MainMenuActivity reused the stored key
		// instead of asking for a new user.
		assertEquals( 0, server.events.lastIndexOf( "register" ) );
	}

	@Test
	public void withNoReplyTheListEmptiesAndNoKeyIsStored() throws Exception
	{
		DecisionListActivity activity = startDecisionList();
		// Each task runs at once here, so the server can go between the status and the questions.
		ShadowPausedAsyncTask.overrideExecutor( Runnable::run );
		shadowOf( activity ).clickMenuItem( activity.OPTIONS_REFRESH );
		server.stop();
		shadowOf( Looper.getMainLooper() ).idle();
		// A refresh that gets no reply must leave the list empty rather than keep the two old
		// rows.
		assertEquals( 0, activity.getListView().getAdapter().getCount() );

		// With null, tasks run on threads again, so the next activity has to be waited on with
		// waitFor.
		ShadowPausedAsyncTask.overrideExecutor( null );
		// Clearing the file drops the key, so the new activity must register while the server is
		// down.
		activity.getSharedPreferences( "DecisionListActivity", 0 ).edit().clear().commit();
		DecisionListActivity unregistered = Robolectric.buildActivity( DecisionListActivity.class ).setup().get();
		// Child 1 held the currency line in the first test; here it must carry the error.
		TextView text = (TextView)( (ViewGroup)unregistered.getListView().getParent() ).getChildAt( 1 );
		waitFor( "the error", () -> "There was a problem communicating with the server.".equals( text.getText().toString() ) );
		assertFalse( unregistered.getSharedPreferences( "DecisionListActivity", 0 ).contains( "key" ) );
	}

	@Test
	public void voteIsCountedAndTheScreenCloses() throws Exception
	{
		DecisionListActivity list = startDecisionList();
		VoteActivity activity = startVote( list, list.getSharedPreferences( "DecisionListActivity", 0 ).getString( "key", null ) );
		assertEquals( "What should we have for lunch?", activity.getTitle().toString() );
		assertTrue( text( (ViewGroup)activity.getListView().getParent() ).startsWith( "The team lunch is on Friday.\nOptions:\n" ) );
		// Each test has a fresh server, so the option shows no votes.
		assertEquals( "Tacos\n0 votes by 0 voters\n", text( row( activity.getListView(), 2 ) ) );

		vote( activity );
		// Finishing is the sign that the vote was accepted.
		waitFor( "the vote", () -> activity.isFinishing() );
		assertEquals( "Your vote has been counted.", ShadowToast.getTextOfLatestToast() );
		assertEquals( 1, sent( "vote" ) );
	}

	@Test
	public void refusedVoteShowsTheErrorAndStays() throws Exception
	{
		// The server answers a vote from an unknown key with an error, so the screen must stay
		// open.
		VoteActivity activity = startVote( startDecisionList(), "a key the server does not know" );
		vote( activity );
		waitFor( "the error", () -> ShadowToast.shownToastCount() == 1 );
		assertEquals( "There was an error processing your vote.  Please try again later.", ShadowToast.getTextOfLatestToast() );
		assertFalse( activity.isFinishing() );

		// With no server the vote gets no reply, which must still give a second toast and keep the
		// screen open.
		server.stop();
		vote( activity );
		waitFor( "no reply", () -> ShadowToast.shownToastCount() == 2 );
		assertFalse( activity.isFinishing() );
	}
}
