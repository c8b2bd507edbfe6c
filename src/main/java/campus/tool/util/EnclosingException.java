package campus.tool.util;

/**
 * Checked exception that carries a numeric exception code (0 when none is given) and encloses
 * the exception that caused it.
 */
public class EnclosingException extends Exception {

	/**
	 * Serializable version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Exception code, telling the kinds of failure of a subclass apart.
	 */
	private int exceptionCode;

	public EnclosingException() {
		super();
	}

	public EnclosingException(String message) {
		super(message);
	}

	public EnclosingException(int exceptionCode) {
		super();
		this.exceptionCode = exceptionCode;
	}

	public EnclosingException(String message, int exceptionCode) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	public EnclosingException(Exception nestedException) {
		super(nestedException);
	}

	public EnclosingException(String message, Exception nestedException) {
		super(message, nestedException);
	}

	public EnclosingException(int exceptionCode, Exception nestedException) {
		super(nestedException);
		this.exceptionCode = exceptionCode;
	}

	public EnclosingException(String message, int exceptionCode, Exception nestedException) {
		super(message, nestedException);
		this.exceptionCode = exceptionCode;
	}

	/**
	 * Returns the exception code.
	 * @return exception code, 0 when none was given
	 */
	public int getExceptionCode() {
		return exceptionCode;
	}
}
