/*
 * Stand-in for the TCC server, which can't be had here: a small working server on loopback that
 * speaks the protocol of com.elberen.tcc.Server (a POST with the form field "r" holding
 * [event, [args...]], answered with one JSON object). It keeps users, votes, transactions and
 * messages in memory; the questions, the motd and a new user's starting currency and messages are
 * read from a data file (stubs/server/data.json).
 */
package com.elberen.tccserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TccServer
{
	private static class User
	{
		int currency;
		JSONArray transactions = new JSONArray();
		JSONArray messages = new JSONArray();
		String registrationId;
	}

	private final JSONObject _data;
	private final Map<String, User> _users = new HashMap<>();
	/** Each recorded vote as { key, question id, option id }. */
	private final List<Object[]> _votes = new ArrayList<>();
	/** Every request's event name, in arrival order. */
	public final List<String> events = new ArrayList<>();
	private HttpServer _http;
	private int _nextMessageId = 1;

	public TccServer( Path dataFile ) throws IOException, JSONException
	{
		_data = new JSONObject( new String( Files.readAllBytes( dataFile ), StandardCharsets.UTF_8 ) );
	}

	/** Listens on loopback; port 0 takes any free port. Returns the URL to post to. */
	public String start( int port ) throws IOException
	{
		_http = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		_http.createContext( "/", this::handle );
		_http.start();
		return "http://127.0.0.1:" + _http.getAddress().getPort() + "/tcc/";
	}

	public void stop()
	{
		_http.stop( 0 );
	}

	/** The registration id the user gave with gcmRegister, or null. */
	public synchronized String registrationId( String key )
	{
		User user = _users.get( key );
		return ( user != null ) ? user.registrationId : null;
	}

	private void handle( HttpExchange exchange ) throws IOException
	{
		byte[] reply;
		int status = 200;
		try
		{
			String body = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
			if( !body.startsWith( "r=" ) )
			{
				throw new JSONException( "no form field r" );
			}
			JSONArray request = new JSONArray( URLDecoder.decode( body.substring( 2 ), "UTF-8" ) );
			JSONArray args = request.optJSONArray( 1 );
			reply = answer( request.getString( 0 ), ( args != null ) ? args : new JSONArray() ).toString().getBytes( StandardCharsets.UTF_8 );
		}
		catch( JSONException e )
		{
			status = 400;
			reply = ( "{\"error\":" + JSONObject.quote( e.getMessage() ) + "}" ).getBytes( StandardCharsets.UTF_8 );
		}
		exchange.getResponseHeaders().set( "Content-Type", "application/json" );
		exchange.sendResponseHeaders( status, reply.length );
		try( OutputStream os = exchange.getResponseBody() )
		{
			os.write( reply );
		}
	}

	synchronized JSONObject answer( String event, JSONArray args ) throws JSONException
	{
		events.add( event );
		JSONObject reply = new JSONObject();
		String key = args.isNull( 0 ) ? null : args.getString( 0 );
		User user = _users.get( key );
		if( event.equals( "register" ) || ( event.equals( "refresh" ) && user == null ) )
		{
			key = UUID.randomUUID().toString();
			user = newUser( key );
		}
		else if( user == null )
		{
			return reply.put( "error", "unknown key" );
		}
		switch( event )
		{
			case "register":
				return reply.put( "key", key );
			case "status":
				return reply.put( "motd", _data.getString( "motd" ) ).put( "currency", user.currency );
			case "listQuestions":
				return reply.put( "questions", questions( key ) );
			case "refresh":
				return reply.put( "key", key ).put( "currency", user.currency ).put( "transactions", user.transactions )
					.put( "moreTransactions", false ).put( "questions", questions( key ) ).put( "messages", user.messages );
			case "vote":
				return reply.put( "voted", vote( key, user, args.getInt( 1 ), args.getInt( 2 ) ) );
			case "setRead":
				JSONObject message = find( user.messages, args.getInt( 1 ) );
				if( message == null )
				{
					return reply.put( "error", "unknown message" );
				}
				message.put( "read", args.getBoolean( 2 ) );
				return reply.put( "message", message.getInt( "id" ) ).put( "read", message.getBoolean( "read" ) );
			case "gcmRegister":
				user.registrationId = args.getString( 1 );
				return reply.put( "result", true );
			case "gcmUnregister":
				user.registrationId = null;
				return reply.put( "result", true );
			default:
				return reply.put( "error", "unknown event " + event );
		}
	}

	private User newUser( String key ) throws JSONException
	{
		User user = new User();
		user.currency = _data.getInt( "currency" );
		addTransaction( user, "Starting balance", user.currency );
		JSONArray messages = _data.getJSONArray( "messages" );
		for( int k = 0; k < messages.length(); k++ )
		{
			user.messages.put( new JSONObject().put( "id", _nextMessageId++ ).put( "text", messages.getString( k ) )
				.put( "timestamp", now() ).put( "read", false ) );
		}
		_users.put( key, user );
		return user;
	}

	/** One vote costs one Decision Dollar; it is refused with none left or an unknown option. */
	private boolean vote( String key, User user, int questionId, int optionId ) throws JSONException
	{
		JSONObject question = find( _data.getJSONArray( "questions" ), questionId );
		if( user.currency < 1 || question == null || find( question.getJSONArray( "options" ), optionId ) == null )
		{
			return false;
		}
		_votes.add( new Object[] { key, questionId, optionId } );
		user.currency--;
		addTransaction( user, "Voted on \"" + question.getString( "name" ) + "\"", -1 );
		return true;
	}

	/** The questions with votes, voters and this user's votes counted on each option. */
	private JSONArray questions( String key ) throws JSONException
	{
		JSONArray questions = new JSONArray( _data.getJSONArray( "questions" ).toString() );
		for( int q = 0; q < questions.length(); q++ )
		{
			int questionId = questions.getJSONObject( q ).getInt( "id" );
			JSONArray options = questions.getJSONObject( q ).getJSONArray( "options" );
			for( int o = 0; o < options.length(); o++ )
			{
				JSONObject option = options.getJSONObject( o );
				int votes = 0, you = 0;
				Set<Object> voters = new HashSet<>();
				for( Object[] vote : _votes )
				{
					if( vote[ 1 ].equals( questionId ) && vote[ 2 ].equals( option.getInt( "id" ) ) )
					{
						votes++;
						you += vote[ 0 ].equals( key ) ? 1 : 0;
						voters.add( vote[ 0 ] );
					}
				}
				option.put( "votes", votes ).put( "voters", voters.size() ).put( "you", you );
			}
		}
		return questions;
	}

	private static JSONObject find( JSONArray items, int id ) throws JSONException
	{
		for( int k = 0; k < items.length(); k++ )
		{
			if( items.getJSONObject( k ).getInt( "id" ) == id )
			{
				return items.getJSONObject( k );
			}
		}
		return null;
	}

	private static void addTransaction( User user, String reason, int delta ) throws JSONException
	{
		user.transactions.put( new JSONObject().put( "reason", reason ).put( "timestamp", now() ).put( "delta", delta ) );
	}

	private static String now()
	{
		return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date() );
	}
}
