package campus.tool.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashes.
 */
public class MD5 {

	private MD5() {
	}

	/**
	 * @param s text
	 * @return MD5 of the text's UTF-8 bytes as 32 lower-case hex digits
	 */
	public static String getHashString(String s) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				sb.append(String.format("%02x", hash[i] & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has MD5
			throw new IllegalStateException(e);
		}
	}
}
