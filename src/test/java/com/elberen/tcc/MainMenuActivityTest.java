/*
 * Checks the tabbed MainMenuActivity against a fresh TccServer: the first refresh, the questions
 * tab and the VoteFragment that replaces it, the messages and Decision Dollars tabs, and the menu.
 * Most tests start through startMainMenu, so the first refresh has already answered. Votes go
 * through the same tap, tap and dialog steps a person would make.
 */
package com.elberen.tcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public class MainMenuActivityTest extends TccTestCase
{
	private MainMenuActivity _activity;

	private TextView textLine()
	{
		return (TextView)_activity.findViewById( R.id.text );
	}

	private void start() throws InterruptedException
	{
		_activity = startMainMenu().get();
	}

	private void show( ActionBar.Tab tab )
	{
		_activity.getSupportActionBar().selectTab( tab );
		shadowOf( Looper.getMainLooper() ).idle();
	}

	private ListView list( Object fragment )
	{
		return ( (android.support.v4.app.ListFragment)fragment ).getListView();
	}

	/** Taps a question and an option, and answers the dialog with Vote or Cancel. */
	private void vote( int question, int option, int button ) throws InterruptedException
	{
		tap( list( _activity._questionListFragment ), question );
		// Tapping a question puts a VoteFragment into the container in place of the list, so it is
		// looked up there after the tap.
		VoteFragment vote = (VoteFragment)_activity.getSupportFragmentManager().findFragmentById( R.id.fragment_container );
		tap( vote.getListView(), option );
		answerDialog( button );
	}

	@Test
	public void firstStartMakesAUserAndStoresItsKey() throws Exception
	{
		start();
		// The server makes a new user for a refresh with no known key, so the first event is
		// refresh, not register.
		assertEquals( "refresh", server.events.get( 0 ) );
		assertNotNull( _activity.getSharedPreferences( "TCC", 0 ).getString( "key", null ) );
		assertEquals( _activity.getSharedPreferences( "TCC", 0 ).getString( "key", null ), MainMenuActivity.getKey() );
	}

	@Test
	public void withNoReplyTheTextLineSaysSo() throws Exception
	{
		// Stopping the server before the activity is built makes its very first refresh fail, so
		// no key is ever stored.
		server.stop();
		_activity = Robolectric.buildActivity( MainMenuActivity.class ).setup().get();
		waitFor( "the error", () -> textLine().getText().toString().equals( "There was a problem communicating with the server." ) );
		assertNull( _activity.getSharedPreferences( "TCC", 0 ).getString( "key", null ) );
	}

	@Test
	public void questionsTabListsEachQuestionAndGreysVotedOnes() throws Exception
	{
		start();
		ListView questions = list( _activity._questionListFragment );
		assertEquals( 2, questions.getAdapter().getCount() );
		assertEquals( "What should we have for lunch?\nYou have not yet voted on this decision.\n", text( row( questions, 0 ) ) );

		// The test votes twice for option 1 of question 0; the row's second line must move from
		// "once" to "2 times".
		vote( 0, 1, AlertDialog.BUTTON_POSITIVE );
		waitFor( "the vote", () -> text( row( questions, 0 ) ).contains( "You have voted once" ) );
		vote( 0, 1, AlertDialog.BUTTON_POSITIVE );
		waitFor( "the second vote", () -> text( row( questions, 0 ) ).contains( "You have voted 2 times on this decision." ) );
		TextView name = (TextView)( (LinearLayout)row( questions, 0 ) ).getChildAt( 0 );
		assertEquals( Color.GRAY, name.getCurrentTextColor() );
	}

	@Test
	public void voteIsCountedAndTheListComesBack() throws Exception
	{
		start();
		tap( list( _activity._questionListFragment ), 0 );
		VoteFragment vote = (VoteFragment)_activity.getSupportFragmentManager().findFragmentById( R.id.fragment_container );
		assertTrue( text( vote.getView() ).startsWith( "The team lunch is on Friday.\nOptions:\n" ) );
		// Each option row reads the name, then the counts; with no votes yet both counts are 0 and
		// plural.
		assertEquals( "Sushi\n0 votes by 0 voters\n", text( row( vote.getListView(), 1 ) ) );

		tap( vote.getListView(), 1 );
		// Cancel comes first and must send nothing, so the vote count below is exactly one.
		answerDialog( AlertDialog.BUTTON_NEGATIVE );
		tap( vote.getListView(), 1 );
		answerDialog( AlertDialog.BUTTON_POSITIVE );
		waitFor( "the vote", () -> "Your vote has been counted.".equals( ShadowToast.getTextOfLatestToast() ) );
		assertEquals( 1, sent( "vote" ) );
		waitFor( "the list", () -> text( row( list( _activity._questionListFragment ), 0 ) ).contains( "voted once" ) );
		// Once the vote is counted, the question list is back in the container.
		assertEquals( _activity._questionListFragment, _activity.getSupportFragmentManager().findFragmentById( R.id.fragment_container ) );

		tap( list( _activity._questionListFragment ), 0 );
		vote = (VoteFragment)_activity.getSupportFragmentManager().findFragmentById( R.id.fragment_container );
		// One vote by this user gives votes 1, voters 1 and you 1 on Sushi, and the row uses the
		// singular forms.
		assertEquals( "Sushi\n1 vote by 1 voter including 1 vote by you\n", text( row( vote.getListView(), 1 ) ) );
	}

	@Test
	public void refusedVoteShowsTheErrorAndStays() throws Exception
	{
		start();
		// A new user has 5 Decision Dollars, and each vote spends one.
		for( int k = 1; k <= 6; k++ )
		{
			// The lambda needs an effectively final copy of k; toast k appears once vote k is
			// answered, so vote 6, cast at a balance of 0, gives the error.
			int toasts = k;
			vote( 1, 0, AlertDialog.BUTTON_POSITIVE );
			waitFor( "vote " + k, () -> ShadowToast.shownToastCount() == toasts );
		}
		assertEquals( "There was an error processing your vote.  Please try again later.", ShadowToast.getTextOfLatestToast() );
		// A refused vote keeps the VoteFragment open.
		assertTrue( _activity.getSupportFragmentManager().findFragmentById( R.id.fragment_container ) instanceof VoteFragment );
	}

	@Test
	public void messagesTabCountsUnreadAndTappingMarksRead() throws Exception
	{
		start();
		// Both messages a new user gets start unread, so the title counts 2.
		assertEquals( "Messages (2)", _activity._messageListTab.getText() );
		show( _activity._messageListTab );
		ListView messages = list( _activity._messageListFragment );
		TextView text = (TextView)( (LinearLayout)row( messages, 0 ) ).getChildAt( 0 );
		assertEquals( "Welcome! You start with 5 Decision Dollars.", text.getText().toString() );
		// Unread rows are bold; after setRead the row has no typeface set at all.
		assertEquals( Typeface.BOLD, text.getTypeface().getStyle() );

		tap( messages, 0 );
		// The tap sends setRead, and the title drops to 1 once that reply is handled.
		waitFor( "setRead", () -> "Messages (1)".equals( _activity._messageListTab.getText() ) );
		assertTrue( MainMenuActivity.getMessages().optJSONObject( 0 ).optBoolean( "read" ) );
		assertEquals( null, ( (TextView)( (LinearLayout)row( messages, 0 ) ).getChildAt( 0 ) ).getTypeface() );
	}

	@Test
	public void decisionDollarsTabShowsCurrencyAndTransactions() throws Exception
	{
		// Only create runs at first, so the tab can be read before any refresh: its title is "?
		// DD" until the balance is known.
		ActivityController<MainMenuActivity> controller = Robolectric.buildActivity( MainMenuActivity.class ).create();
		_activity = controller.get();
		_activity.getSupportActionBar().selectTab( _activity._transactionListTab );
		assertEquals( "? DD", _activity._transactionListTab.getText() );
		controller.start().postCreate( null ).resume().visible();
		waitFor( "refresh", () -> "5 DD".equals( _activity._transactionListTab.getText() ) );
		ListView transactions = list( _activity._transactionListFragment );
		assertEquals( 1, transactions.getCount() );
		// A new user's only transaction is its starting balance; the first line of the row is its
		// reason.
		assertEquals( "Starting balance", text( transactions.getChildAt( 0 ) ).split( "\n" )[ 0 ] );

		show( _activity._questionListTab );
		// Voting on question 0, option 0 costs one dollar, taking the balance from 5 to 4 and
		// adding a second transaction.
		vote( 0, 0, AlertDialog.BUTTON_POSITIVE );
		waitFor( "the vote", () -> "4 DD".equals( _activity._transactionListTab.getText() ) );
		show( _activity._transactionListTab );
		LinearLayout spent = (LinearLayout)row( list( _activity._transactionListFragment ), 1 );
		assertTrue( text( spent ).startsWith( "Voted on \"What should we have for lunch?\"\n" ) );
		assertEquals( "-1", ( (TextView)spent.getChildAt( 1 ) ).getText().toString() );
		// The delta column shows -1 in red for the spent dollar.
		assertEquals( Color.RED, ( (TextView)spent.getChildAt( 1 ) ).getCurrentTextColor() );

		// A refresh while the list is open shows the new transaction in it.
		Server.queryServer( "vote", MainMenuActivity.getKey(), "2", "4" );
		// That vote went straight to the server, so only this refresh can show it: the balance
		// falls to 3 and three transactions are listed.
		shadowOf( _activity ).clickMenuItem( _activity.OPTIONS_REFRESH );
		waitFor( "the refresh", () -> "3 DD".equals( _activity._transactionListTab.getText() ) );
		assertEquals( 3, list( _activity._transactionListFragment ).getCount() );
	}

	@Test
	public void menuRefreshReloadsAndSettingsOpensPreferences() throws Exception
	{
		start();
		shadowOf( _activity ).clickMenuItem( _activity.OPTIONS_REFRESH );
		// The text line changes before any reply arrives.
		assertEquals( "Communicating with the server...", textLine().getText().toString() );
		waitFor( "refresh", () -> textLine().getText().toString().startsWith( "Last updated at " ) );
		// There are two refreshes: the one at start and the one from the menu.
		assertEquals( 2, sent( "refresh" ) );

		shadowOf( _activity ).clickMenuItem( _activity.OPTIONS_SETTINGS );
		Intent settings = shadowOf( _activity ).getNextStartedActivity();
		assertEquals( PreferenceActivity.class.getName(), settings.getComponent().getClassName() );
		// Building PreferenceActivity from the menu's intent shows notifications checked by
		// default.
		PreferenceActivity preferences = Robolectric.buildActivity( PreferenceActivity.class, settings ).setup().get();
		assertTrue( ( (CheckBoxPreference)preferences.findPreference( "notifications" ) ).isChecked() );
	}
}
