package com.elberen.tcc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts an event as the form field "r", holding a JSON array [event, [params...]]. The reply is
 * parsed as a JSON object, and null is returned on any failure.
 */
public class Server
{
	// this is the basename of the URL we use to communicate with the TCC server; the system
	// property "tcc.server" points the app at another server
	private static final String SERVER_URL = "https://www.tcc-server.example/tcc/";

	// A complex event is one which has parameters referring to other JSON
	// objects
	public static JSONObject queryServer( JSONArray complexEvent )
	{
		// this is where we will store the result of the operation
		JSONObject response = null;

		try
		{
			// connect to the server and pass our query
			URL server = new URL( System.getProperty( "tcc.server", SERVER_URL ) );

			// open the connection to the server
			HttpURLConnection http = (HttpURLConnection)server.openConnection();
			// Enabling output makes HttpURLConnection send a POST.
			http.setDoOutput( true );

			// at this point we have a connection, so we must write our JSON
			// data to the server as an argument
			OutputStream os = new BufferedOutputStream( http.getOutputStream() );
			// The JSON is URL-encoded as UTF-8. For example, ["refresh",["k"]] is sent as
			// r=%5B%22refresh%22%2C%5B%22k%22%5D%5D.
			os.write( ( "r=" + URLEncoder.encode( complexEvent.toString(), "UTF-8" ) ).getBytes() );
			os.flush();
			os.close();

			// and we can now fetch the response and pass it into a JSONObject
			ByteArrayOutputStream tmp = new ByteArrayOutputStream();
			byte[] buf = new byte[ 1024 ];
			InputStream is = new BufferedInputStream( http.getInputStream() );

			// now we must fetch the server's response
			int len = 0;
			// read returns -1 at end of stream, which ends the loop. Chunks are appended in
			// arrival order, and the whole reply is decoded as UTF-8 once it is in.
			while( ( len = is.read( buf, 0, buf.length ) ) > 0 )
			{
				// now we have to loop until there is nothing left to read
				tmp.write( buf, 0, len );
			}
			// closing the stream lets the connection go back to be reused
			is.close();

			// now we can actually read in the server response as a JSON object
			response = new JSONObject( tmp.toString( "UTF-8" ) );
		}
		catch( MalformedURLException e )
		{
			e.printStackTrace();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
		return ( response );
	}

	// A simple event is one which only has strings as parameters, limiting the
	// amount of customisability
	public static JSONObject queryServer( String event, String... parameters )
	{
		// this is where we will store the result of the operation
		JSONObject response = null;

		// Builds the same [event, [params]] shape from strings. With no parameters the result is
		// [event, []].
		try
		{
			// first we will build our JSON request
			JSONArray eventJ = new JSONArray();
			eventJ.put( 0, event );

			// now we will loop through the parameters and store them in JSON so
			// we can transfer all of the event data in our event argument
			JSONArray parametersJ = new JSONArray();
			for( int k = 0; k < parameters.length; k++ )
			{
				parametersJ.put( k, parameters[ k ] );
			}

			// definitely grab the parameters since they have something we want
			eventJ.put( 1, parametersJ );

			// now that everything is all constructed, we will pass it to the
			// server to solve our problems and give us the response
			response = queryServer( eventJ );
		}
		catch( JSONException e )
		{
			e.printStackTrace();
		}
		return ( response );
	}

}
