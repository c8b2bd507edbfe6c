package campus.tool.util.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption (DES/ECB/PKCS5Padding) of texts, giving the cipher text as Base64.
 */
public class DESEncrypt {

	static final String ALGORITHM = "DES";
	static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

	private SecretKey key;

	/**
	 * @param key key text; DESKeySpec takes its first 8 bytes
	 */
	public DESEncrypt(String key) throws Exception {
		this.key = createKey(key);
	}

	static SecretKey createKey(String key) throws Exception {
		DESKeySpec spec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
		return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec);
	}

	/**
	 * @param data plain text
	 * @return cipher text of the UTF-8 bytes, as Base64
	 */
	public String doEncrypt(String data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}
}
