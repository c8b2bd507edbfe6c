package campus.tool.csv;

import campus.tool.util.DateTime;
import campus.tool.util.Internet;
import campus.tool.util.Text;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * CSV file parser implemetation.
 *
 */
public class CSVParser {
	
	/**
	 * Default character set used to parse java objects (strings).
	 * Character set defines mapping between characters and bytes.
	 */
	public static final String DEFAULT_CHARSET = "ISO-8859-1"; 
	
	/**
	 * Field value may be of any type.
	 */
	public static final int TYPE_ANY = 0;
	
	/**
	 * Field value should be of String type.
	 */
	public static final int TYPE_STRING = 1;
	
	/**
	 * Field value should be of Integer type.
	 */
	public static final int TYPE_INTEGER = 2;
	
	/**
	 * Field value should be of Numeric (float point) type.
	 */
	public static final int TYPE_NUMERIC = 3;
	
	/**
	 * Field value should be of Boolean type.
	 */
	public static final int TYPE_BOOLEAN = 4;
	
	/**
	 * Field value should be of Date type.
	 */
	public static final int TYPE_DATE = 5;
	
	/**
	 * Field value should be an email address.
	 */
	public static final int TYPE_EMAIL = 6;
	
	/**
	 * Field value should be taken from the predefined enumeration.
	 */
	public static final int TYPE_ENUMERATION = 7;
	
	/**
	 * Character set used to read file with CSV data.
	 * Character set defines mapping between characters and bytes.
	 */
	private String charset = null;
	
	/**
	 * Internal definition of a data field.
	 */
	private class Field {
		/**
		 * Data field type.
		 */
		int type;
		
		/**
		 * Is the field obligatory?
		 */
		boolean required;
		
		/**
		 * Minimal value (may be null).
		 */
		Object min;
		
		/**
		 * Maximal value (may be null).
		 */
		Object max;
		
		/**
		 * Enumeration (may be null) to be verified when validating.
		 */
		Object[] enumeration;
		
		/**
		 * Creates a field definition.
		 * @param type     Data field type
		 * @param required Is the field obligatory?
		 * @param min      Minimal value (may be null)
		 * @param max      Maximal value (may be null) 
		 */
		Field(int type, boolean required, Object min, Object max) {
			this.type     = type;
			this.required = required;
			this.min      = min;
			this.max      = max;
		}
		
		/**
		 * Creates an enum field definition.
		 * @param type        Enumeration type
		 * @param required    Is the field obligatory?
		 * @param enumeration Valid items of the enumeration
		 */
		Field(int type, boolean required, Object[] enumeration) {
			this.type        = type;
			this.required    = required;
			this.enumeration = enumeration;
		}
	}
	
	/**
	 * Table of field names and the corresponding definitions. 
	 */
	private HashMap<String,Field> fields = new HashMap<String,Field>();
	
	/**
	 * Data set as the array of string key-value maps.
	 */
	private HashMap<String,String>[] entries = null;
	
	/**
	 * Creates a parser which processes files in the default character set.
	 */
	public CSVParser() {
		this(DEFAULT_CHARSET);
	}
	
	/**
	 * Create a parser which processes files of a specified character set.
	 * @param charset character set
	 */
	public CSVParser(String charset) {
		this.charset = charset;
	}
	
	/**
	 * Defines a data field by its name, type and the "required" flag.
	 * @param field     Field name
	 * @param type      Field type (TYPE_ANY, TYPE_STRING, TYPE_INTEGER, TYPE_NUMERIC, TYPE_BOOLEAN, TYPE_DATE, TYPE_EMAIL)
	 * @param required  Is field required?
	 */
	public void defineField(String field, int type, boolean required) {
		// Takes no bounds. Giving TYPE_ENUMERATION here leaves the enumeration null, and
		// validate() then rejects every non-empty value of that field.
		fields.put(field, new Field(type, required, null, null));
	}
	
	/**
	 * Defines a String data field with optional minimal and maximal string length.
	 * @param field     Field name
	 * @param required  Is field required?
	 * @param minLength Minimal allowed string length (can be null)
	 * @param maxLength Maximal allowed string length (can be null)
	 */
	public void defineFieldString(String field, boolean required, Integer minLength, Integer maxLength) {
		fields.put(field, new Field(TYPE_STRING, required, minLength, maxLength));
	}
	
	/**
	 * Defines an integer field with optional minimal and maximal values.
	 * @param field    Field name
	 * @param required  Is field required?
	 * @param minValue Minimal allowed value (can be null)
	 * @param maxValue Maximal allowed value (can be null)
	 */
	public void defineFieldInteger(String field, boolean required, Integer minValue, Integer maxValue) {
		fields.put(field, new Field(TYPE_INTEGER, required, minValue, maxValue));
	}
	
	/**
	 * Defines a floating point data field with optional minimal and maximal values.
	 * @param field     Field name
	 * @param required  Is field required?
	 * @param minValue  Minimal allowed value (can be null)
	 * @param maxValue  Maximal allowed value (can be null)
	 */
	public void defineFieldNumeric(String field, boolean required, Number minValue, Number maxValue) {
		fields.put(field, new Field(TYPE_NUMERIC, required, minValue, maxValue));
	}

	/**
	 * Defines a boolean data field.
	 * @param field     Field name
	 * @param required  Is field required?
	 */
	public void defineFieldBoolean(String field, boolean required) {
		fields.put(field, new Field(TYPE_BOOLEAN, required, null, null));
	}
	
	/**
	 * Defines a date data field with optional minimal and maximal values.
	 * @param field     Field name
	 * @param required  Is field required?
	 * @param minValue  Earliest allowed date (can be null)
	 * @param maxValue  Latest allowed date (can be null)
	 */
	public void defineFieldDate(String field, boolean required, Date minValue, Date maxValue) {
		fields.put(field, new Field(TYPE_DATE, required, minValue, maxValue));
	}
	
	/**
	 * Defines an email data field with optional maximal string length.
	 * @param field     Field name
	 * @param required  Is field required?
	 * @param maxLength Maximal allowed string length (can be null)
	 */
	public void defineFieldEmail(String field, boolean required, Integer maxLength) {
		// Only a maximum length is kept for e-mail fields; min is always null.
		fields.put(field, new Field(TYPE_EMAIL, required, null, maxLength));
	}
	
	/**
	 * Defines an enumeration data field.
	 * @param field       Field name
	 * @param required    Is field required?
	 * @param enumeration Valid items of the enumeration
	 */
	public void defineFieldEnumeration(String field, boolean required, Object[] enumeration) {
		fields.put(field, new Field(TYPE_ENUMERATION, required, enumeration));
	}

	/**
	 * Parses a file of a given path.
	 * @param path path to the parsed file
	 * @param delim data separator char
	 * @return an array of key-value pairs of data
	 * @throws FileNotFoundException  thrown when parsed file doesn't exist
	 * @throws IOException            general I/O exception thrown 
	 * @throws CSVException           general parsing error thrown when parsing is not possible
	 */
	public HashMap<String,String>[] parse(String path, char delim) 
		throws FileNotFoundException, IOException, CSVException {
		
		// try-with-resources closes the file stream even when parsing throws. The stream overload
		// never closes what it is given, so its caller owns that stream.
		try (InputStream stream = new FileInputStream(path)) {
			return parse(stream, delim);
		}
	}
	
	/**
	 * Parses an input stream containing CSV data.
	 * Note, stream parser requires the source stream's character set to be the same as the
	 * parser's character set.
	 * @param stream input stream
	 * @param delim  data separator
	 * @return an array of key-value pairs of data
	 * @throws IOException thrown when input stream couldn't be read
	 * @throws CSVException thrown when parsing failed
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String,String>[] parse(InputStream stream, char delim) throws IOException, CSVException {
		
		// Create buffered reader, which reads bytes from the stream and decodes them according to the chracter set.
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
		
		// Strings to be used while processing data
		String row;
		
		// Variables used for processing keys
		ArrayList<String> keys;
		StringTokenizer   tokenizer;
		
		// Variables used for parsing data
		ArrayList<HashMap<String,String>> data;
		int line;
		boolean endsWithDelim;
		
		//-----------------------------------------------------------------------------
		// Reading a line with keys
		//-----------------------------------------------------------------------------
	
		// Read first line
		if ((row = reader.readLine()) == null) {
			throw new CSVException("CSV parse error: empty file", CSVException.CODE_EMPTY_FILE);
		}

		// Check if there is an empty field (no key) at the end of the line
		endsWithDelim = row.endsWith(""+delim);

		// The tokenizer passes over empty fields, so two delimiters in a row, or one at the start
		// of a longer line, are an empty key here
		if (row.indexOf(""+delim+delim) != -1 || (row.startsWith(""+delim) && row.length() > 1)) {
			throw new CSVException("CSV parse error: empty key", CSVException.CODE_EMPTY_KEY);
		}

		// Divide the line into tokens
		tokenizer = new StringTokenizer(row, ""+delim, false);
		
		// Create an array to hold all keys
		keys = new ArrayList<String>();
		
		// Loop over all tokens and fill the keys array
		for (; tokenizer.hasMoreElements();) {
			String token = tokenizer.nextToken().trim();
			if (token.length() < 1) {
				throw new CSVException("CSV parse error: empty key", CSVException.CODE_EMPTY_KEY);
			}
			if (token.startsWith("\"") && token.endsWith("\"")) {
				// A key made only of quotes ("\"" or "\"\"") starts and ends with a quote but has
				// no name between them.
				if (token.length() < 3) {
					throw new CSVException("CSV parse error: empty key", CSVException.CODE_EMPTY_KEY);
				}
				token = token.substring(1, token.length() - 1);
			}
			keys.add(token);
		}

		// Check number of keys
		if (keys.size() == 0) {
			throw new CSVException("CSV parse error: no keys", CSVException.CODE_NO_KEYS);
		}

		// Check uniqueness of keys
		if (!areUnique(keys)) {
			throw new CSVException("CSV parse error: keys not unique", CSVException.CODE_KEYS_NOT_UNIQUE);
		}
		
		//-----------------------------------------------------------------------------
		// Reading data lines
		//-----------------------------------------------------------------------------
		
		// Start parsing
		data = new ArrayList<HashMap<String,String>>();
		// Starts at 1 for the header and advances only on non-blank rows. The first data row is 2,
		// and after skipped blank rows the number no longer matches the physical file line.
		for (line = 1; (row = reader.readLine()) != null;) {
			
			// Skip empty lines
			if (row.trim().length() == 0) continue;
			
			// Advance line counter and divide line to tokens
			line++;
			// Delimiters are returned as tokens so that empty fields show up as two delimiters in
			// a row.
			tokenizer = new StringTokenizer(row, ""+delim, true);
			
			// Read line tokens. A token can be:
			// 1) a data separator indicating an empty field
			// 2) a data field string
			// 3) a data field string quoted
			// 4) fragments of a data field quoted inter-changed with field separators
			boolean lastDelim = true;
			// Starts true so that a leading delimiter produces an empty first field.
			int i = 0;
			HashMap<String,String> map = new HashMap<String,String>();
			for (; tokenizer.hasMoreElements(); ) {
				String token = tokenizer.nextToken();
				// StringTokenizer never returns an empty token, and data tokens never contain the
				// delimiter. A token starting with it is therefore always a lone delimiter.
				if (token.charAt(0) == delim) {
					if (lastDelim) {
						if (keys.size() <= i) {
							throw new CSVException("CSV parse error: number of values doesn't match number of keys",
									CSVException.CODE_VALS_NUMBER, line, "");
						}
						map.put(keys.get(i++), "");
					}
					lastDelim = true;
				} else {
					// A row with more values than keys is rejected here or in the empty-field
					// branch above. Fewer values are caught after the row.
					if (keys.size() <= i) {
						throw new CSVException("CSV parse error: number of values doesn't match number of keys",
								CSVException.CODE_VALS_NUMBER, line, "");
					}
					boolean firstTokenInGroup = true;
					// Only a token whose first character is a quote opens a group. A bare "\""
					// both starts and ends with a quote, hence the length test. Example: "x;y"
					// splits into "x ; y", and the three pieces are rejoined into "x;y".
					if (token.startsWith("\"") && (token.length() == 1 || !token.endsWith("\""))) {
						// Runs at least once, and it keeps appending while the text ends with an
						// even run of quotes, because those are escaped quotes rather than the
						// closing one: a"" goes on, a""" is closed.
						while (firstTokenInGroup || !token.endsWith("\"")
								|| (token.length() - token.replaceAll("\"+$", "").length()) % 2 == 0) {
							firstTokenInGroup = false;
							if (!tokenizer.hasMoreTokens()) {
								// Reports the key of the field in which the quote was opened.
								throw new CSVException("CSV parse error: unmached quotation",
										CSVException.CODE_QUOTATION, line, keys.get(i));
							}
							token = token + tokenizer.nextToken();
						}
					}
					token = token.trim();
					// Only quoted values are unquoted and have doubled quotes collapsed: "a""b"
					// becomes a"b, while an unquoted a""b is kept as is.
					if (token.startsWith("\"") && token.endsWith("\"") && token.length() > 1) {
						token = token.substring(1, token.length() - 1);
						token = Text.substitute(token, "\"\"", "\"");
					}
					// Trimmed again after unquoting, so spaces just inside the quotes are dropped
					// too.
					map.put(keys.get(i++), token.trim());
					lastDelim = false;
				}
			}
			
			// Check if there is an empty field (without key) at the end of the line.
			// The last field (without key) is ommitted when there is a single delimiter
			// at the end of the line.
			if (lastDelim && !endsWithDelim) {
				if (keys.size() <= i) {
					throw new CSVException("CSV parse error: number of values doesn't match number of keys",
							CSVException.CODE_VALS_NUMBER, line, "");
				}
				map.put(keys.get(i++), "");
			}
			
			// Check if there is a proper number of keys
			if (keys.size() != i) {
				throw new CSVException("CSV parse error: number of values doesn't match number of keys",
						CSVException.CODE_VALS_NUMBER, line, "");
			}
			
			// Add map to the current data set
			data.add(map);
		}
		
		// Convert list to the array
		entries = data.toArray(new HashMap[data.size()]);
		
		// Reading completed
		return entries;
	}
	
	/**
	 * Validates the data set.
	 * This method operates on the lastest parsed data set.
	 * @return CSV parser status defining success or an error and the category of the error
	 * @throws CSVException thrown when data can't be validated
	 */
	public CSVStatus validate() throws CSVException {
		
		// Validate input data
		if (entries == null || entries.length == 0) {
			// Thrown also when the file had a header but no data rows.
			throw new CSVException("CSV validation: there is no data to validate", CSVException.CODE_BAD_DATA);
		}

		// Check if first line is not empty
		HashMap<String,String> entry = entries[0];
		if (entry == null || entry.isEmpty()) {
			throw new CSVException("CSV validation: there is no data to validate", CSVException.CODE_BAD_DATA, 1, "");
		}
		
		// Now every line should have the same number of properties 
		int eSize = entry.size();

		// Validate required fields (check if there is a field provided)
		for (String fKey: fields.keySet()) {
			// Presence is checked against the first entry only, which carries the header keys.
			// Line 1 therefore refers to the header.
			Field field = fields.get(fKey);
			if (!entry.containsKey(fKey) && field.required) {
				return new CSVStatus(CSVStatus.CODE_NO_KEY, 
						"CSV validation: an obligatory field is not provided or wrong separator", fKey, 1);				
			}
		}
		
		// Loop over the parsed data entries
		for (int i = 0; i < entries.length; i++) {
			entry = entries[i];
			
			// Check if line is empty
			if (entry == null || entry.isEmpty()) {
				// The exceptions in this loop carry the 0-based entry index, while the statuses
				// carry i+2.
				throw new CSVException("CSV validation: there is no data to validate",
						CSVException.CODE_BAD_DATA, i, "");
			}

			// Check if the current line has a proper number of values
			if (entry.size() != eSize) {
				throw new CSVException("CSV validation: number of keys in subsequent rows doesn't match",
						CSVException.CODE_BAD_DATA, i, "");
			}
			
			// Loop over data keys/properties to validate values
			Set<String> eKeys = entry.keySet();
			// HashMap order is unspecified, so when several fields fail, which one gets reported
			// can differ.
			for (String eKey: eKeys) {
				
				// Obtain information about the current field
				if (!fields.containsKey(eKey)) {
					// After a parse every row has the same keys as the first, so an unknown key is
					// found at i == 0.
					if (i == 0) {
						return new CSVStatus(CSVStatus.CODE_UNKNOWN_KEY,
							"CSV validation: an unknown field is provided or wrong separator", eKey, 1);
					} else {
						throw new CSVException("CSV validation: an unknown field is provided", CSVException.CODE_BAD_DATA, i, eKey);
					}
				}
				Field field = fields.get(eKey);
				
				// Get value of the property
				String value = entry.get(eKey);
				
				// Check if the value isn't empty when it is required.
				// Empty values that are not required are valid.
				if (value == null || value.length() == 0) {
					if (field.required) {
						return new CSVStatus(CSVStatus.CODE_NO_VALUE,
							"CSV validation: required value not provided", eKey, i+2);
					}
					continue;
				}
				
				// Value isn't empty, thus do validation
				switch (field.type) {
				case TYPE_STRING:
					if (field.min != null) {
						// defineFieldString and defineFieldEmail store Integer bounds, which this
						// cast relies on.
						int min = (Integer)field.min;
						if (value.length() < min) {
							return new CSVStatus(CSVStatus.CODE_UNDER_MIN, "CSV validation: string to short", eKey, i+2);
						}
					}
					if (field.max != null) {
						int max = (Integer)field.max;
						if (value.length() > max) {
							return new CSVStatus(CSVStatus.CODE_ABOVE_MAX, "CSV validation: string to long", eKey, i+2);
						}
					}
					break;
				case TYPE_INTEGER:
					if (!Text.isNumber(value)) {
						return new CSVStatus(CSVStatus.CODE_BAD_TYPE, "CSV validation: bad value type, integer should be provided", eKey, i+2);
					}
					if (field.min != null) {
						int min = (Integer)field.min;
						int val = Integer.parseInt(value);
						if (val < min) {
							return new CSVStatus(CSVStatus.CODE_UNDER_MIN, "CSV validation: value to small", eKey, i+2);
						}
					}
					if (field.max != null) {
						int max = (Integer)field.max;
						int val = Integer.parseInt(value);
						if (val > max) {
							return new CSVStatus(CSVStatus.CODE_ABOVE_MAX, "CSV validation: value to large", eKey, i+2);
						}
					}
					break;
				case TYPE_NUMERIC:
					if (!Text.isRealNumber(value)) {
						return new CSVStatus(CSVStatus.CODE_BAD_TYPE, "CSV validation: bad value type, numeric should be provided", eKey, i+2);
					}
					if (field.min != null) {
						// Bounds may be any Number and are compared as doubles.
						double min = ((Number)field.min).doubleValue();
						double val = Double.parseDouble(value);
						if (val < min) {
							return new CSVStatus(CSVStatus.CODE_UNDER_MIN, "CSV validation: value to small", eKey, i+2);
						}
					}
					if (field.max != null) {
						double max = ((Number)field.max).doubleValue();
						double val = Double.parseDouble(value);
						if (val > max) {
							return new CSVStatus(CSVStatus.CODE_ABOVE_MAX, "CSV validation: value to large", eKey, i+2);
						}
					}
					break;			
				case TYPE_BOOLEAN:
					if (!Text.isBoolean(value)) {
						return new CSVStatus(CSVStatus.CODE_BAD_TYPE, "CSV validation: bad value type, boolean should be provided", eKey, i+2);
					}
					break;
				case TYPE_DATE:
					if (!Text.isDate(value)) {
						return new CSVStatus(CSVStatus.CODE_BAD_TYPE, "CSV validation: bad value type, date should be provided", eKey, i+2);
					}
					if (field.min != null) {
						Date min = (Date)field.min;
						Date val = DateTime.parseDate(value);
						if (val.before(min)) {
							return new CSVStatus(CSVStatus.CODE_UNDER_MIN, "CSV validation: date to early", eKey, i+2);
						}
					}
					if (field.max != null) {
						Date max = (Date)field.max;
						Date val = DateTime.parseDate(value);
						if (val.after(max)) {
							return new CSVStatus(CSVStatus.CODE_ABOVE_MAX, "CSV validation: date to late", eKey, i+2);
						}
					}
					break;
				case TYPE_EMAIL:
					if (!Internet.checkEmail(value)) {
						return new CSVStatus(CSVStatus.CODE_BAD_TYPE, "CSV validation: wrong e-mail address", eKey, i+2);
					}
					if (field.max != null) {
						int max = (Integer)field.max;
						if (value.length() > max) {
							return new CSVStatus(CSVStatus.CODE_ABOVE_MAX, "CSV validation: email to long", eKey, i+2);
						}
					}
					break;
				case TYPE_ENUMERATION:
					// Matching ignores case and uses toString() of each item. A mismatch is
					// reported as CODE_ABOVE_MAX, not CODE_BAD_TYPE.
					boolean match = false;
					for (int j = 0; field.enumeration != null && j < field.enumeration.length; j++) {
						if (value.equalsIgnoreCase(field.enumeration[j].toString())) {
							match = true;
							break;
						}
					}
					if (!match) {
						return new CSVStatus(CSVStatus.CODE_ABOVE_MAX, "CSV validation: wrong enumerated value", eKey, i+2);
					}
					break;
				// TYPE_ANY and any undefined type accept every non-empty value.
				default:
					break;
				}				
			}
		}
		
		// Completed successfully
		return new CSVStatus(CSVStatus.CODE_SUCCESS, "CVS validation: success", "", 0);
	}
	
	/**
	 * Checks if the strings in the array are unique.
	 * @param keys an array of strings to be checked for uniqueness
	 * @return true if strings are uniqe
	 */
	private boolean areUnique(ArrayList<String> keys) {
		// Pairwise, case-sensitive comparison, quadratic in the number of keys.
		for (int i = 0; i < keys.size(); i++) {
			for (int j = i+1; j < keys.size(); j++) {
				if (keys.get(i).equals(keys.get(j))) return false;
			}
		}
		return true;
	}
}
