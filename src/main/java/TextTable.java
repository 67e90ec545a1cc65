import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Loads a text table whose entries are addressed by line number. Nothing is trimmed, so trailing
 * spaces in an entry stay.
 */
public final class TextTable
{
	/**
	 * Reads a UTF-8 text file, one entry a line in id order; the two characters "\n" inside an
	 * entry stand for a line break. Both tables are the same array of ids.
	 */
	public static void load( String fileName ) throws IOException
	{
		InputStream inputStream = TextTable.class.getResourceAsStream( fileName );
		if( inputStream == null )
			throw new IOException( fileName );

		InputStreamReader reader = new InputStreamReader( inputStream, "UTF-8" );
		Vector entries = new Vector();
		StringBuffer entry = new StringBuffer();

		// A backslash followed by 'n' becomes one line-break character. A '\r' is dropped, so
		// files with CRLF endings read the same as LF ones.
		for( int c; ( c = reader.read() ) != -1; )
		{
			if( c == '\n' )
			{
				entries.addElement( entry.toString() );
				entry.setLength( 0 );
			}
			else
			if( c == 'n' && entry.length() > 0 && entry.charAt( entry.length() - 1 ) == '\\' )
				entry.setCharAt( entry.length() - 1, '\n' );
			else
			if( c != '\r' )
				entry.append( (char) c );
		}
		reader.close();

		// A last line without a newline still counts as an entry. A file ending in a newline adds
		// no empty entry.
		if( entry.length() > 0 )
			entries.addElement( entry.toString() );

		strings = new String[ entries.size() ];
		entries.copyInto( strings );
		// Both fields refer to the same array.
		texts = strings;
	}

	public static String[] strings;
	public static String[] texts;
}
