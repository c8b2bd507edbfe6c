package campus.tool.csv;

import campus.tool.util.EnclosingException;
import campus.tool.util.Text;

/**
 * Exception in CSV parser.
 *
 */
public class CSVException extends EnclosingException {
	
	/**
	 * Serializable version UID.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Exception code: Empty file.
	 */
	public static final int CODE_EMPTY_FILE = 17;
	
	/**
	 * Exception code: No keys.
	 */
	public static final int CODE_NO_KEYS = 18;
	
	/**
	 * Exception code: Empty key.
	 */
	public static final int CODE_EMPTY_KEY = 19;
	
	/**
	 * Exception code: Keys not unique.
	 */
	public static final int CODE_KEYS_NOT_UNIQUE = 20;
	
	/**
	 * Exception code: Number of values doesn't match number of keys.
	 */
	public static final int CODE_VALS_NUMBER = 21;
	
	/**
	 * Exception code: Unmatched quotation.
	 */
	public static final int CODE_QUOTATION = 22;
	
	/**
	 * Exception code: Data couldn't be processed.
	 */
	public static final int CODE_BAD_DATA = 23;

	/**
	 * Record number (line in source file).
	 */
	private int line;
	
	/**
	 * Data field (key).
	 */
	private String fieldKey;
	
	/**
	 * Creates an exception without any positional information.
	 */
	public CSVException() {
		super();
	}

	/**
	 * Creates an exception with a message but without any positional information.
	 * @param message exception message
	 */
	public CSVException(String message) {
		super(message);
	}

	/**
	 * Creates an exception with exception code but without any positional information.
	 * @param exceptionCode exception code
	 */
	public CSVException(int exceptionCode) {
		// The code is expected to be one of the CODE_ constants above, which run from 17 to 23.
		super(exceptionCode);
	}

	/**
	 * Creates an exception with message, exception code and nested exception but without
	 * any positional information.
	 * @param message       exception message
	 * @param exceptionCode exception code
	 * @param nestedException nested exception
	 */
	public CSVException(String message, int exceptionCode, Exception nestedException) {
		super(message, exceptionCode, nestedException);
	}
	
	/**
	 * Creates an exception with precise record and field (key) information.
	 * @param message       exception message
	 * @param exceptionCode exception code
	 * @param nestedException nested exception
	 * @param line record number (line in source file)
	 * @param fieldKey data field (key)
	 */
	public CSVException(String message, int exceptionCode, Exception nestedException, int line, String fieldKey) {
		super(message, exceptionCode, nestedException);
		// Constructors without a position leave line at 0 and fieldKey null. The parser passes a
		// count of non-blank rows, with the header as 1. Validation passes the 0-based entry index
		// instead.
		this.line = line;
		this.fieldKey = fieldKey;
	}

	/**
	 * Creates an exception with exception code and nested exception but without
	 * any positional information.
	 * @param exceptionCode   exception code
	 * @param nestedException nested exception
	 */
	public CSVException(int exceptionCode, Exception nestedException) {
		super(exceptionCode, nestedException);
	}
	
	/**
	 * Creates an exception with exception code, and nested exception for a concrete
	 * record (line in the source file) and field (key).
	 * @param exceptionCode   exception code
	 * @param nestedException nested exception
	 * @param line            record number (line in source file)
	 * @param fieldKey        data field (key)
	 */
	public CSVException(int exceptionCode, Exception nestedException, int line, String fieldKey) {
		super(exceptionCode, nestedException);
		this.line = line;
		this.fieldKey = fieldKey;
	}

	/**
	 * Creates an exception from nested exception but without any positional information.
	 * @param nestedException nested exception
	 */
	public CSVException(Exception nestedException) {
		super(nestedException);
	}

	/**
	 * Creates an exception from message and exception code but without any positional information.
	 * @param message       exception message
	 * @param exceptionCode exception code
	 */
	public CSVException(String message, int exceptionCode) {
		super(message, exceptionCode);
	}
	
	/**
	 * Creates an exception from message and exception code for a concrete record (line)
	 * and field (key).
	 * @param message       exception message
	 * @param exceptionCode exception code
	 * @param line          record number (line in source file)
	 * @param fieldKey      data field (key)
	 */
	public CSVException(String message, int exceptionCode, int line, String fieldKey) {
		super(message, exceptionCode);
		this.line = line;
		this.fieldKey = fieldKey;
	}

	/**
	 * Creates an exception with message and nested exception but without any positional information.
	 * @param message	    exception message
	 * @param nestedException 	nested exception
	 */
	public CSVException(String message, Exception nestedException) {
		super(message, nestedException);
	}

	/**
	 * Returns data field (key) with this CSV exception, converted by
	 * Text.null2string when there was no key.
	 * @return data field (key)
	 */
	public String getFieldKey() {
		// The parser passes "" as the key when an error concerns the whole row rather than one
		// field.
		return Text.null2string(fieldKey);
	}

	/**
	 * Returns data record number (line) of the CSV exception.
	 * @return data record number (line)
	 */
	public int getLine() {
		return line;
	}
}
