package campus.tool.csv;

import campus.tool.util.Text;

/**
 * CSV validation status.
 *
 */
public class CSVStatus {
	
	/** 
	 * Validation of the file was successful.
	 */
	public static final int CODE_SUCCESS = 0;
	
	/** 
	 * There was an unknown key (discovered in the first line).
	 */
	public static final int CODE_UNKNOWN_KEY = 1;
	
	/** 
	 * One of the obligatory key wasn't provided.
	 */
	public static final int CODE_NO_KEY = 2;
	
	/** 
	 * There was a required value that wasn't provided.
	 */
	public static final int CODE_NO_VALUE = 3;
	
	/** 
	 * Value(s) had a bad type.
	 */
	public static final int CODE_BAD_TYPE = 4;
	
	/** 
	 * Value(s) had a value below the minimum.
	 */
	public static final int CODE_UNDER_MIN = 5;
	
	/** 
	 * Value(s) had a value above the maximum.
	 */
	public static final int CODE_ABOVE_MAX = 6;
	
	/**
	 * Unknown error occurred.
	 */
	public static final int CODE_UNKNOWN = 7;
	
	/**
	 * Parsing was successful. 
	 */
	private boolean success;
	
	/**
	 * In case of error, distinguishes different categories of errors.
	 */
	private int code;
	
	/**
	 * Error message.
	 */
	private String message;
	
	/**
	 * Field name which caused and error.
	 */
	private String field;
	
	/**
	 * File line in which an error was located.
	 */
	private int line;
	
	/**
	 * Creates an empty CSV status object.
	 */
	public CSVStatus() {
	}
	
	/**
	 * Creates a CSV status object, which provides a validation result but in the case of errors,
	 * also a location of the error is provided.
	 * @param code    error code
	 * @param message error message
	 * @param field   invalid field
	 * @param line    file line
	 */
	public CSVStatus(int code, String message, String field, int line) {
		this.code    = code;
		this.message = message;
		this.field   = field;
		this.line    = line;
		// success is derived from the code only here. The package-private setters change code and
		// success independently, so isSuccess() reads the flag alone.
		this.success = (code == CODE_SUCCESS);
	}
	
	/**
	 * Returns a code indicating the category of an error.
	 * @return code
	 */
	public int getCode() {
		return code;
	}
	
	/**
	 * Returns the field name which caused the error.
	 * @return field name
	 */
	public String getField() {
		// The field name is "" on success and for errors that do not concern a single field.
		return Text.null2string(field);
	}
	
	/**
	 * Returns the error message.
	 * @return error message
	 */
	public String getMessage() {
		return Text.null2string(message);
	}
	
	/**
	 * Returns the file line in which the error occurred.
	 * @return file line
	 */
	public int getLine() {
		// validate() reports 1 for header problems, the entry index plus 2 for data rows, and 0 on
		// success.
		return line;
	}
	
	/**
	 * Returns validation success.
	 * @return validation success
	 */
	public boolean isSuccess() {
		return success;
	}
	
	/**
	 * Sets an error code.
	 * @param code error code
	 */
	void setCode(int code) {
		// Does not update success, so any code change also needs a matching setSuccess call.
		this.code = code;
	}
	
	/**
	 * Sets field name which caused the error.
	 * @param field field name
	 */
	void setField(String field) {
		this.field = field;
	}
	
	/**
	 * Sets error message.
	 * @param message error message
	 */
	void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Sets file line in which error occurred.
	 * @param line file line
	 */
	void setLine(int line) {
		this.line = line;
	}
	
	/**
	 * Sets validation success.
	 * @param success validation success
	 */
	void setSuccess(boolean success) {
		this.success = success;
	}
}
