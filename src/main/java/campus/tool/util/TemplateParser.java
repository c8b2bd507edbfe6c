package campus.tool.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Works as a language independent template parser.
 * The tokens to be replaced can be displayed in a 
 * specific tag or a segment of text called 'block'. 
 * A 'block' of text containing a 'tag' will be 
 * iterated. The number of iteration depends on the 
 * maximum number of values a token in this block 
 * has. When the number of the values of current token
 * is less than the max number, empty string will be 
 * used. By default, a block without a 'tag' will not
 * be iterated.
 */

public class TemplateParser
{
	/** The default charset used by template parser. */
	public static final String DEFAULT_CHARSET = "ISO-8859-1";

	/** The size of buffer for reading templates. */
	private static final int BUFFER_SIZE = 1024;

	private class Token
	{
		String tagS = null;
		String tagE = null;
		Vector<String> values = new Vector<String>();

		Token(String value)
		{
			values.add(value);
		}

		Token(String[] values, String tagS, String tagE)
		{
			for(int i=0; i<values.length; i++)
				this.values.add(values[i]);
			this.tagS = (tagE != null ? tagS : null);
			this.tagE = (tagS != null ? tagE : null);
		}
	}
	
	private class TokenPos implements Comparable
	{
		String key = null;
		int pos = 0;
		int posS = 0;
		int posE = 0;
		
		TokenPos(String key, int pos)
		{
			this.key = key;
			this.pos = pos;
			this.posS = pos;
			this.posE = pos + key.length();
		}
		
		TokenPos(String key, int pos, int posS, int posE)
		{
			this.key = key;
			this.pos = pos;
			if(posS < 0 || posE <= posS)
			{
				this.posS = pos;
				this.posE = pos + key.length();
			}
			else
			{
				this.posS = posS;
				this.posE = posE;
			}
		}
		
		public int compareTo(Object obj){
			TokenPos tokenPos = (TokenPos)obj;
			return pos - tokenPos.pos;
		}
	}

	private Hashtable<String, Token> tokens = new Hashtable<String, Token>();
	private StringBuffer buffer = null;

	public TemplateParser(String file)
		throws FileNotFoundException,
			IOException
	{
		this(file, DEFAULT_CHARSET);
	}

	public TemplateParser(String file, String charset)
		throws FileNotFoundException, IOException
	{
		buffer = new StringBuffer();

		InputStreamReader reader =
			new InputStreamReader(
				new FileInputStream(file), charset);
		char[] charBuffer = new char[BUFFER_SIZE];
		int read = -1;
		try
		{
			while((read =
				reader.read(charBuffer, 0, BUFFER_SIZE)) != -1)
			{
				buffer.append(charBuffer, 0, read);
			}
		}
		finally
		{
			reader.close();
		}
	}

	public TemplateParser(StringBuffer buffer)
	{
		this.buffer = buffer;
	}

	public void addToken(String key, String value)
	{
		if(key == null || value == null) return;

		tokens.put(key, new Token(value));
	}

	public void addToken(String key, String[] values,
		String tagS, String tagE)
	{
		if(key == null || values == null || 
			values.length == 0) return;

		tokens.put(key, new Token(values, tagS, tagE));
	}

	public String parse()
	{
		String content = buffer.toString();
		Vector<TokenPos> positions = new Vector<TokenPos>();
		
		// Add all positions of token
		for(String key : tokens.keySet())
		{
			// Get the position of a token
			for(int curpos = content.indexOf(key); curpos >= 0;
				curpos = content.indexOf(key, curpos+1))
			{
				Token token = tokens.get(key);
				int posS = -1;
				int posE = -1;
				if(token.tagS != null)
				{
					posS = content.lastIndexOf(token.tagS,
						curpos);
					posE = content.indexOf(token.tagE, 
						curpos + key.length());
					if(posE > posS) posE += token.tagE.length();
				}
				
				addPosition(positions, key, curpos, posS, posE);
			}
		}
		
		// Sort tokens
		int size = positions.size();
		TokenPos[] posArr = positions.toArray(new TokenPos[0]);
		Arrays.sort(posArr);
		
		// Replace tokens
		StringBuffer sb = new StringBuffer();
		int curpos = 0;
		for(int i=0; i<size; i++)
		{
			String key = posArr[i].key;
			Token token = tokens.get(key);
			
			int pos = posArr[i].pos;
			int posS = posArr[i].posS;
			int posE = posArr[i].posE;
			
			sb.append(content.substring(curpos, posS));

			// Single text
			if(pos == posS)
				sb.append(token.values.elementAt(0));
			// Iterate as a block
			else
			{
				String block = content.substring(
					posS + token.tagS.length(), 
					posE - token.tagE.length());
				int last = i;
				int max = token.values.size();

				while(++last < size && posArr[last].posS == posS)
				{
					String blockKey = posArr[last].key;
					Token blockToken = tokens.get(blockKey);
					if(blockToken.values.size() > max)
						max = blockToken.values.size();
				}
				
				for(int j=0; j<max; j++)
				{
					String value = block;
					for(int k = i; k<last; k++)
					{
						String blockKey = posArr[k].key;
						Token blockToken = tokens.get(blockKey);
						String newText = 
							blockToken.values.size() > j ?
							blockToken.values.elementAt(j) : "";
						value = Text.substitute(value, blockKey, newText);
					}
					sb.append(value);
				}
				
				i = last-1;
			}

			curpos = posE;
		}
		if(curpos < content.length())
			sb.append(content.substring(curpos, content.length()));

		return sb.toString();
	}
	
	private void addPosition(Vector<TokenPos> positions, 
		String key, int pos, int posS, int posE)
	{
		TokenPos newPos = new TokenPos(key, pos, posS, posE);

		for(int i=0; i<positions.size(); i++)
		{
			TokenPos tokenPos = positions.elementAt(i);
			if(tokenPos.pos == newPos.pos ||
				(tokenPos.posS < newPos.posE && 
					tokenPos.posE > newPos.posS &&
					(tokenPos.posS != newPos.posS || 
					tokenPos.posE != newPos.posE))) return;
		}
		
		positions.add(newPos);
		
	}
}
