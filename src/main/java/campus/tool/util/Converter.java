package campus.tool.util;

/**
 * Conversions between the text and byte forms of SQL Server uniqueidentifier values.
 */
public class Converter {

	private Converter() {
	}

	/**
	 * Drops '-', '{' and '}' from a GUID text, leaving its hex digits.
	 * @param guid GUID text, e.g. {6F9619FF-8B86-D011-B42D-00C04FC964FF}
	 * @return the hex digits alone
	 */
	public static String unformatSQLServerGUID(String guid) {
		return guid.replaceAll("[-{}]", "");
	}

	/**
	 * @param hex text of hex digits, two a byte
	 * @return the bytes
	 */
	public static byte[] hexStringToByteArray(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	/**
	 * The text form of a uniqueidentifier shows its first three groups (bytes 0-3, 4-5 and 6-7)
	 * in the reverse of their stored order; this turns one order into the other.
	 * @param bytes 16 bytes
	 * @return a copy with those three groups reversed
	 */
	public static byte[] invertSQLServerByteArray(byte[] bytes) {
		byte[] result = bytes.clone();
		reverse(result, 0, 4);
		reverse(result, 4, 6);
		reverse(result, 6, 8);
		return result;
	}

	private static void reverse(byte[] bytes, int from, int to) {
		for (int i = from, j = to - 1; i < j; i++, j--) {
			byte b = bytes[i];
			bytes[i] = bytes[j];
			bytes[j] = b;
		}
	}
}
