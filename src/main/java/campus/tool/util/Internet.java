package campus.tool.util;

/**
 * Internet address helpers.
 */
public class Internet {

	private Internet() {
	}

	/**
	 * Checks a plain e-mail address local@domain.tld: no spaces, one '@' and a dot inside the
	 * domain.
	 * @param email address
	 * @return true for such an address, false otherwise and for null
	 */
	public static boolean checkEmail(String email) {
		return email != null && email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+");
	}
}
