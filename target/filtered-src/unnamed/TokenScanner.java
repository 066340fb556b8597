package unnamed;

import java.io.IOException;
import java.io.Reader;

public final class TokenScanner 
{

	public TokenScanner (Reader input)
    {
        reader = input;
    }

	private static final int[] INITIAL_STATES = 
	{ 
		0, 0, 1, 1 
	};

	private static final char[] CHARMAP;
	private static final int[] TOKENMAP;
	private static final int[] TRANSITION_OFFSETS;
	private static final int[] TRANSITIONS;
	private static final String[] TEXTMAP;
	/** Per-state flags: bit 1 marks an accepting state, bit 8 ends the scan at that state. */
	private static final int[] ACCEPTED;

	// The tables are stored as run-length encoded (count, value) pairs, except the offsets.
	static 
	{
		final String DATA = "";
		CHARMAP = new char[0x10000];
		int i = 0, j = 0;
		while (i < 0x78) 
		{
			int count = DATA.charAt(i++);
			char value = DATA.charAt(i++);
			do 
			{
				CHARMAP[j++] = value;
			}
			while (--count > 0);
		}

		final String TOKEN_DATA = "";
		TOKENMAP = new int[53];
		int length = TOKEN_DATA.length();
		i = 0;
		j = 0;
		while (i < length) 
		{
			int count = TOKEN_DATA.charAt(i++);
			char value = TOKEN_DATA.charAt(i++);
			do 
			{
				TOKENMAP[j++] = value;
			}
			while (--count > 0);
		}

		final String OFFSET_DATA = "";
		TRANSITION_OFFSETS = new int[53];
		length = OFFSET_DATA.length();
		i = 0;
		j = 0;
		while (i < length) 
		{
			int high = OFFSET_DATA.charAt(i++) << 16;
			TRANSITION_OFFSETS[j++] = OFFSET_DATA.charAt(i++) | high;
		}

		final String TRANSITION_DATA = "";
		TRANSITIONS = new int[936];
		length = TRANSITION_DATA.length();
		i = 0;
		j = 0;
		while (i < length) 
		{
			int count = TRANSITION_DATA.charAt(i++);
			int value = TRANSITION_DATA.charAt(i++) - 1;
			do 
			{
				TRANSITIONS[j++] = value;
			}
			while (--count > 0);
		}

		TEXTMAP = new String[]
		{
			"", "", ""
		};

		final String ACCEPTED_DATA = "";
		ACCEPTED = new int[53];
		length = ACCEPTED_DATA.length();
		i = 0;
		j = 0;
		while (i < length) 
		{
			int count = ACCEPTED_DATA.charAt(i++);
			char value = ACCEPTED_DATA.charAt(i++);
			do 
			{
				ACCEPTED[j++] = value;
			}
			while (--count > 0);
		}
	}

	private char[] buffer = new char[16384];
	private int bufferPos;
	private int limit;
	private Reader reader;

	private int mode = 0;
	private boolean atStart = true;
	
	public int number;
	public StringBuilder text = new StringBuilder();
	
	public final String currentText ()
	{
		return new String(buffer, tokenStart, bufferPos - tokenStart );
	}

	public final int nextToken () throws IOException 
	{
		int llimit = limit;
		char[] buf = buffer;
		char[] charmap = CHARMAP;
		int[] trans = TRANSITIONS, trans_off = TRANSITION_OFFSETS, accepted = ACCEPTED;
		while (true) 
		{
			int matchEnd = bufferPos;
			int action = -1;
			tokenStart = tokenEnd = matchEnd;
			state = INITIAL_STATES[mode];
			int pos = matchEnd;
			int c;
			while (true) 
			{
				if (pos >= llimit) 
				{
					if (eof) 
					{
						c = -1;
						break;
					}
					tokenEnd = pos;
					bufferPos = matchEnd;
					if (tokenStart > 0) 
					{
						System.arraycopy( buffer, tokenStart, buffer, 0, limit - tokenStart );
						limit -= tokenStart;
						tokenEnd -= tokenStart;
						bufferPos -= tokenStart;
						tokenStart = 0;
					}
					if (tokenEnd >= buffer.length) 
					{
						char[] tmp = new char[tokenEnd * 2];
						System.arraycopy( buffer, 0, tmp, 0, buffer.length );
						buffer = tmp;
					}
					int n = reader.read( buffer, limit, buffer.length - limit );
					boolean atEnd;
					if (n > 0) 
					{
						limit += n;
						atEnd = false;
					}
					else if (n == 0) 
					{
						if ((n = reader.read()) != -1) 
						{
							buffer[limit++] = (char) n;
							atEnd = false;
						}
						else 
						{
							atEnd = true;
						}
					}
					else 
					{
						atEnd = true;
					}
					pos = tokenEnd;
					matchEnd = bufferPos;
					buf = buffer;
					llimit = limit;
					if (atEnd) 
					{
						c = -1;
						break;
					}
				}
				c = buf[pos++];
				int next = trans[trans_off[state] + charmap[c]];
				if (next == -1) 
				{
					break;
				}
				state = next;
				int flags = accepted[state];
				if ((flags & 1) == 1) 
				{
					action = state;
					if ((flags & 8) == 8) 
					{
						matchEnd = pos;
						break;
					}
					matchEnd = pos;
				}
			}
			bufferPos = matchEnd;
			if (action >= 0) 
			{
				action = TOKENMAP[action];
			}
			switch (action) 
			{
				case 1 : 
				{
					try 
					{
						this.number = Integer.parseInt( currentText() );
					}
					catch (NumberFormatException e) 
					{
						this.number = 0;
					}
					return 9;
				}
				case 2 : 
				{
					return 7;
				}
				case 3 : 
				{
					return 11;
				}
				case 4 : 
				case 18 : 
				case 19 : 
				case 20 : 
				case 21 : 
				case 22 : 
				case 23 : 
				case 24 : 
				case 25 : 
				case 26 : 
				case 27 : 
				case 28 : 
				case 29 : 
				case 30 : 
				case 31 : 
				case 32 : 
				case 33 : 
				case 34 : 
					continue;
				case 5 : 
				{
					return 10;
				}
				case 6 : 
				{
					this.mode = 2;
					text.setLength(0);
					continue;
				}
				case 7 : 
				{
					text.append(currentText());
					continue;
				}
				case 8 : 
				{
					this.mode = 0;
					return 11;
				}
				case 9 : 
				{
					this.mode = 0;
					return 8;
				}
				case 10 : 
				{
					return 1;
				}
				case 11 : 
				{
					return 13;
				}
				case 12 : 
				{
					return 4;
				}
				case 13 : 
				{
					return 5;
				}
				case 14 : 
				{
					return 3;
				}
				case 15 : 
				{
					return 12;
				}
				case 16 : 
				{
					return 6;
				}
				case 17 : 
				{
					return 2;
				}
				default : 
				{
					if (c == -1 && tokenStart == tokenEnd) 
					{
						this.eof = true;
						if (!closed) 
						{
							closed = true;
							this.eof = true;
							limit = tokenStart;
							if (reader != null) 
							{
								reader.close();
							}
						}
						return -1;
					}
					String msg;
					try 
					{
						msg = TEXTMAP[1];
					}
					catch (ArrayIndexOutOfBoundsException ignore) 
					{
						msg = TEXTMAP[0];
					}
					throw new Error(msg);
				}
			}
		}
	}

	private int state;
	private int tokenStart;
	private int tokenEnd;
	private boolean closed;
	private boolean eof;
}
