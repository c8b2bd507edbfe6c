/*
 * Exercises CSVParser in the order it needs: define fields, parse a stream or a file with a
 * delimiter into one HashMap per data row keyed by the header, then validate the last parsed data.
 * Malformed text makes parse throw CSVException with a code and a line. Header-only data makes
 * validate throw, while rule breaks come back as a failed CSVStatus naming the rule, the field and
 * the line.
 */
package campus.tool.csv;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import campus.tool.util.DateTime;

public class CSVParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Seven keys, one for each field that parser() defines.
	 */
	static final String HEADER = "name;age;price;ok;day;mail;size\n";
	/**
	 * Passes every rule of parser(). Upper-case TRUE and lower-case m show that boolean and
	 * enumeration values are compared ignoring case.
	 */
	static final String GOOD = "Ann;30;9.5;TRUE;2024-03-01;ann@example.com;m\n";

	static CSVParser parser() {
		CSVParser parser = new CSVParser();
		// The boolean marks a required field: an empty name gives CODE_NO_VALUE, but an empty age
		// does not. For strings the numbers bound the length, so a 1-character name is under 2 and
		// a 7-character one is above 5.
		parser.defineFieldString("name", true, 2, 5);
		parser.defineFieldInteger("age", false, 0, 150);
		parser.defineFieldNumeric("price", false, 0, 10.5);
		parser.defineFieldBoolean("ok", false);
		parser.defineFieldDate("day", false, DateTime.parseDate("2024-01-01"), DateTime.parseDate("2024-12-31"));
		// 20 is the limit on address length, so a 23-character address fails with CODE_ABOVE_MAX
		// even though its form is good.
		parser.defineFieldEmail("mail", false, 20);
		parser.defineFieldEnumeration("size", false, new Object[] {"S", "M", "L"});
		return parser;
	}

	static HashMap<String, String>[] parse(CSVParser parser, String csv) throws Exception {
		return parser.parse(new ByteArrayInputStream(csv.getBytes("ISO-8859-1")), ';');
	}

	@Test
	public void parsesAFileIntoMapsAndValidatesThem() throws Exception {
		File file = folder.newFile("data.csv");
		// The blank line between the rows is skipped, giving 2 rows, and the quotes around the
		// second row's values are removed.
		Files.write(file.toPath(), (HEADER + GOOD + "\n" + "\"Bob\";;\"1.5\";false;;;\"L\"\n").getBytes("ISO-8859-1"));
		CSVParser parser = parser();
		HashMap<String, String>[] rows = parser.parse(file.getPath(), ';');
		assertEquals(2, rows.length);
		assertEquals("ann@example.com", rows[0].get("mail"));
		assertEquals("Bob", rows[1].get("name"));
		// An empty field maps to "" rather than null.
		assertEquals("", rows[1].get("age"));
		CSVStatus status = parser.validate();
		assertTrue(status.isSuccess());
		assertEquals(CSVStatus.CODE_SUCCESS, status.getCode());
	}

	@Test
	public void readsQuotedAndEmptyFields() throws Exception {
		// Traced on the first row: b keeps the ';' inside the quotes, c turns each doubled quote
		// into one, and a and d are empty. The blank line is skipped, and the quoted " p " comes
		// back trimmed to p.
		HashMap<String, String>[] rows = parse(new CSVParser(), "a;b;c;d\n;\"x;y\";\"say \"\"hi\"\"\";\n\n\" p \";q;;r\n");
		assertEquals(2, rows.length);
		assertEquals("", rows[0].get("a"));
		assertEquals("x;y", rows[0].get("b"));
		assertEquals("say \"hi\"", rows[0].get("c"));
		assertEquals("", rows[0].get("d"));
		assertEquals("p", rows[1].get("a"));
		assertEquals("", rows[1].get("c"));
		// a header ending with the delimiter lets each row end with one too
		assertEquals("3", parse(new CSVParser(), "a;b;c;\n1;2;3;\n")[0].get("c"));
	}

	@Test
	public void malformedFilesThrowTheirCodes() throws Exception {
		Object[][] cases = {
			{"", CSVException.CODE_EMPTY_FILE, 0},
			{"a; ;b\n", CSVException.CODE_EMPTY_KEY, 0},
			{"a;b;a\n", CSVException.CODE_KEYS_NOT_UNIQUE, 0},
			{"a;b\n1;2\n\n1;2;3\n", CSVException.CODE_VALS_NUMBER, 3},
			{"a;b\n1\n", CSVException.CODE_VALS_NUMBER, 2},
			{"a;b\n1;\"x;y\n", CSVException.CODE_QUOTATION, 2},
		};
		for (Object[] c : cases) {
			try {
				parse(new CSVParser(), (String) c[0]);
				fail((String) c[0]);
			} catch (CSVException e) {
				assertEquals((String) c[0], c[1], e.getExceptionCode());
				assertEquals((String) c[0], c[2], e.getLine());
			}
		}
		try {
			CSVParser parser = new CSVParser();
			// A header with no data rows parses, but validate then throws CODE_BAD_DATA instead of
			// returning a status.
			parse(parser, "a;b\n");
			parser.validate();
			fail();
		} catch (CSVException e) {
			assertEquals(CSVException.CODE_BAD_DATA, e.getExceptionCode());
		}
	}

	@Test
	public void validationReportsTheRuleFieldAndLine() throws Exception {
		Object[][] cases = {
			{"A;30;9.5;true;2024-03-01;a@b.cz;m", CSVStatus.CODE_UNDER_MIN, "name"},
			{"Annabel;30;9.5;true;2024-03-01;a@b.cz;m", CSVStatus.CODE_ABOVE_MAX, "name"},
			{";30;9.5;true;2024-03-01;a@b.cz;m", CSVStatus.CODE_NO_VALUE, "name"},
			{"Ann;3.5;9.5;true;2024-03-01;a@b.cz;m", CSVStatus.CODE_BAD_TYPE, "age"},
			{"Ann;-1;9.5;true;2024-03-01;a@b.cz;m", CSVStatus.CODE_UNDER_MIN, "age"},
			{"Ann;151;9.5;true;2024-03-01;a@b.cz;m", CSVStatus.CODE_ABOVE_MAX, "age"},
			{"Ann;30;9,5;true;2024-03-01;a@b.cz;m", CSVStatus.CODE_BAD_TYPE, "price"},
			{"Ann;30;-0.1;true;2024-03-01;a@b.cz;m", CSVStatus.CODE_UNDER_MIN, "price"},
			{"Ann;30;10.6;true;2024-03-01;a@b.cz;m", CSVStatus.CODE_ABOVE_MAX, "price"},
			{"Ann;30;9.5;yes;2024-03-01;a@b.cz;m", CSVStatus.CODE_BAD_TYPE, "ok"},
			{"Ann;30;9.5;true;2024-02-30;a@b.cz;m", CSVStatus.CODE_BAD_TYPE, "day"},
			{"Ann;30;9.5;true;2023-12-31;a@b.cz;m", CSVStatus.CODE_UNDER_MIN, "day"},
			{"Ann;30;9.5;true;2025-01-01;a@b.cz;m", CSVStatus.CODE_ABOVE_MAX, "day"},
			{"Ann;30;9.5;true;2024-03-01;a b@c.cz;m", CSVStatus.CODE_BAD_TYPE, "mail"},
			{"Ann;30;9.5;true;2024-03-01;a@nodot;m", CSVStatus.CODE_BAD_TYPE, "mail"},
			{"Ann;30;9.5;true;2024-03-01;annabel.lee@example.com;m", CSVStatus.CODE_ABOVE_MAX, "mail"},
			{"Ann;30;9.5;true;2024-03-01;a@b.cz;XL", CSVStatus.CODE_ABOVE_MAX, "size"},
		};
		for (Object[] c : cases) {
			CSVParser parser = parser();
			parse(parser, HEADER + GOOD + c[0] + "\n");
			CSVStatus status = parser.validate();
			assertFalse((String) c[0], status.isSuccess());
			assertEquals((String) c[0], c[1], status.getCode());
			assertEquals((String) c[0], c[2], status.getField());
			assertEquals((String) c[0], 3, status.getLine());
		}
	}

	@Test
	public void validationChecksTheKeys() throws Exception {
		CSVParser parser = parser();
		parse(parser, "name;colour\nAnn;red\n");
		CSVStatus status = parser.validate();
		assertEquals(CSVStatus.CODE_UNKNOWN_KEY, status.getCode());
		assertEquals("colour", status.getField());
		assertEquals(1, status.getLine());

		// Reusing the parser shows that validate checks only the latest parse. The required name
		// key is missing from this header, which gives CODE_NO_KEY.
		parse(parser, "age\n30\n");
		status = parser.validate();
		assertEquals(CSVStatus.CODE_NO_KEY, status.getCode());
		assertEquals("name", status.getField());
	}
}
