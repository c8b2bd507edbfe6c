package campus.tool.util.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Reverses DESEncrypt: Base64 cipher text back to the plain text.
 */
public class DESDecrypt {

	private SecretKey key;

	/**
	 * @param key key text; DESKeySpec takes its first 8 bytes
	 */
	public DESDecrypt(String key) throws Exception {
		this.key = DESEncrypt.createKey(key);
	}

	/**
	 * @param data Base64 cipher text
	 * @return plain text
	 */
	public String doDecrypt(String data) throws Exception {
		Cipher cipher = Cipher.getInstance(DESEncrypt.TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
	}
}
