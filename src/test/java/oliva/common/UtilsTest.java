/*
 * Checks the text helpers of OlivaUtils (booleans, null to empty string, charset reinterpretation,
 * dates and byte sizes) and the file helpers of IOUtils (write, copy, read) with multibyte
 * charsets.
 */
package oliva.common;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void olivaUtilsConvertText() throws Exception {
		assertTrue(OlivaUtils.parseBoolean("TRUE", false));
		assertFalse(OlivaUtils.parseBoolean("false", true));
		// "yes" with a default of true gives true, and null gives the default.
		assertTrue(OlivaUtils.parseBoolean("yes", true));
		assertFalse(OlivaUtils.parseBoolean(null, false));
		assertEquals("", OlivaUtils.nvl(null));
		assertEquals("x", OlivaUtils.nvl("x"));
		// each char carries one raw byte of ISO-8859-2 text
		assertEquals("žluť", OlivaUtils.getStringInternals(new String("žluť".getBytes("ISO-8859-2"), "ISO-8859-1"), "ISO-8859-2"));

		java.util.Date date = new GregorianCalendar(2024, 0, 5, 14, 30).getTime();
		// A null pattern gives an English form with weekday and a 12-hour clock; 14:30 shows as
		// 02:30 PM.
		assertEquals("Fri, Jan 5, 2024 02:30 PM", OlivaUtils.getDateString(date, "en", null));
		assertEquals("5. ledna 2024", OlivaUtils.getDateString(date, "cs", "d. MMMM yyyy"));
		assertEquals("", OlivaUtils.getDateString(null, "en", null));

		assertEquals("512 b", OlivaUtils.getSizeString(512));
		// 1599 / 1024 is about 1.56, shown as 1.5, so the value is cut off rather than rounded.
		assertEquals("1.5 Kb", OlivaUtils.getSizeString(1599));
		assertEquals("5.0 Mb", OlivaUtils.getSizeString(5L * 1024 * 1024 + 1));
		assertEquals("3.0 Gb", OlivaUtils.getSizeString(3L * 1024 * 1024 * 1024));
		assertEquals("2.0 Tb", OlivaUtils.getSizeString(2L * 1024 * 1024 * 1024 * 1024));
		// At 1024 to the fifth power the result falls back to a plain byte count.
		assertEquals("1125899906842624 b", OlivaUtils.getSizeString(1024L * 1024 * 1024 * 1024 * 1024));
	}

	@Test
	public void ioUtilsCopyReadAndWriteFiles() throws Exception {
		byte[] text = "žluťoučký kůň".getBytes("ISO-8859-2");
		File source = folder.newFile();
		IOUtils.writeFile(new ByteArrayInputStream(text), source);
		assertArrayEquals(text, Files.readAllBytes(source.toPath()));
		File copy = folder.newFile();
		// The copy target is filled with 100 zero bytes first; equal content afterwards shows that
		// the copy replaces the old, longer file.
		Files.write(copy.toPath(), new byte[100]);
		IOUtils.copyFile(source, copy);
		assertArrayEquals(text, Files.readAllBytes(copy.toPath()));
		assertEquals("žluťoučký kůň", IOUtils.readFile(copy, "ISO-8859-2"));
		assertEquals("žluťoučký kůň", IOUtils.getStringFromIS(new ByteArrayInputStream(text), -1, "ISO-8859-2"));
		// a character split between two reads stays whole
		char[] chunk = new char[16383];
		Arrays.fill(chunk, 'a');
		// 16383 one-byte characters put the two bytes of "č" at offsets 16383 and 16384, across a
		// 16384-byte boundary.
		String long16k = new String(chunk) + "č";
		Files.write(copy.toPath(), long16k.getBytes("UTF-8"));
		assertEquals(long16k, IOUtils.readFile(copy, "UTF-8"));
		// A second argument of 4 still yields the whole text, as -1 does above.
		assertEquals("čau světe", IOUtils.getStringFromIS(new ByteArrayInputStream("čau světe".getBytes("UTF-8")), 4, "UTF-8"));
	}
}
