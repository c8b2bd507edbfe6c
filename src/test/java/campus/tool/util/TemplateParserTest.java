/*
 * Checks that TemplateParser fills templates read from a file in a given charset or from a
 * StringBuffer. Each token is replaced at every occurrence, and token value lists repeat a block
 * set off by start and end markers.
 */
package campus.tool.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemplateParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void fillsAFileTemplate() throws Exception {
		File file = folder.newFile("letter.txt");
		// The euro sign is written in ISO-8859-15, so the parser must read with the charset it is
		// given.
		Files.write(file.toPath(), "Dear {name}, {name} owes {sum} \u20ac.".getBytes("ISO-8859-15"));
		TemplateParser parser = new TemplateParser(file.getPath(), "ISO-8859-15");
		parser.addToken("{name}", "Ann");
		parser.addToken("{sum}", "5");
		assertEquals("Dear Ann, Ann owes 5 \u20ac.", parser.parse());
		// the file is closed once read
		int files = new File("/proc/self/fd").list().length;
		// /proc/self/fd lists this process's open file descriptors; twenty parsers may add fewer
		// than ten.
		for (int i = 0; i < 20; i++) {
			new TemplateParser(file.getPath());
		}
		assertTrue(new File("/proc/self/fd").list().length < files + 10);
	}

	@Test
	public void repeatsABlockForTheLongestValueList() {
		TemplateParser parser = new TemplateParser(new StringBuffer(
				"<h1>{title}</h1><ul><!--row--><li>{item}: {price}</li><!--/row--></ul>"));
		parser.addToken("{title}", "Menu");
		parser.addToken("{item}", new String[] {"tea", "cake", "jam"}, "<!--row-->", "<!--/row-->");
		parser.addToken("{price}", new String[] {"1", "2"}, "<!--row-->", "<!--/row-->");
		// Item has three values and price two, so the block repeats three times, the third price
		// is empty, and the markers are dropped.
		assertEquals("<h1>Menu</h1><ul><li>tea: 1</li><li>cake: 2</li><li>jam: </li></ul>", parser.parse());
	}
}
