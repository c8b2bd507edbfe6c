/*
 * Static helpers for the signing code: reading and writing whole files as bytes, turning PKCS8
 * bytes into a DSA private key, and building the canonical byte form of a properties set that
 * Veryfier checks against a license signature. It also wraps string encryption and decryption with
 * a fixed key.
 */
package campus.tool.util.security;

import campus.tool.util.MD5;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

public class Util
{
	private static String MY_DESK_KEY = "PLACEHOLDER_DES_KEY";

	private static String DEFAULT_ENCODING_ALGORITHM = "DSA";

	/**
	 * Loads private key from the given file path. The key must be PKCS8 encoded.
	 * @param filePath
	 * @return private key.
	 */
	static PrivateKey loadPrivate(String filePath) throws
	FileNotFoundException,IOException,
	InvalidKeySpecException,NoSuchAlgorithmException{
		return loadPrivate(new FileInputStream(filePath));
	}

	static PrivateKey loadPrivate(InputStream is) throws 
	IOException,InvalidKeySpecException,NoSuchAlgorithmException{
		return loadPrivate(asByteArray(is)); 
	}

	static PrivateKey loadPrivate(byte[] encKey) throws
	InvalidKeySpecException,NoSuchAlgorithmException{
		PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(encKey);
		// The bytes must be a PKCS8 encoding of a DSA key, or generatePrivate throws
		// InvalidKeySpecException.
		KeyFactory keyFactory = KeyFactory.getInstance(DEFAULT_ENCODING_ALGORITHM);
		PrivateKey privKey = keyFactory.generatePrivate(privKeySpec);

		return privKey;
	}

	static void savePublic(String filePath, PublicKey publicKey) throws FileNotFoundException, IOException{
		byte[] key = publicKey.getEncoded();
		saveBytes(key,filePath);
	}

	static void savePrivate(String filePath,PrivateKey privateKey) throws FileNotFoundException, IOException{
		byte[] key = privateKey.getEncoded();
		saveBytes(key,filePath);
	}


	static byte[] asByteArray(InputStream is) throws IOException{

		byte[] bytes = new byte[is.available()];
		is.read(bytes);
		is.close();
		return bytes;
	}

	static byte[] asByteArray(String filePath) throws IOException{
		return asByteArray(new FileInputStream(filePath));
	}

	static void saveBytes(byte[] bytes,FileOutputStream fos) throws IOException{
		fos.write(bytes);
		fos.close();
	}

	static void saveBytes(byte[] bytes,String filePath) throws IOException{
		saveBytes(bytes, new FileOutputStream(filePath));
	}


	static byte[] getPropertiesData(Properties props){

		ArrayList<String> sortedKeys = new ArrayList<String>();
		for (Object key2 : props.keySet()) {
			sortedKeys.add((String)key2);
		}

		// Sorting the keys makes the output independent of the Hashtable's iteration order, so the
		// same properties always give the same bytes; a non-String key fails the cast above with
		// ClassCastException.
		Collections.sort(sortedKeys);

		String summary = "";
		for (int i = 0; i < sortedKeys.size(); i++) {
			String key 	 = sortedKeys.get(i);
			String value = props.getProperty(key);
			summary += key+"="+value+"\n";
		}

		// Each line reads key=value, and the MD5 hash string of those lines is appended; for keys
		// b=2 and a=1 the text is "a=1\nb=2\n" followed by its hash.
		summary += MD5.getHashString(summary);

		return summary.getBytes();


	}

	public static String encrypt(String data)
	{
		// Any failure inside the encryptor is swallowed and reported only as a null result;
		// decrypt below does the same.
		try
		{
			DESEncrypt encryptor=new DESEncrypt(MY_DESK_KEY);
			return encryptor.doEncrypt(data);
		}
		catch(Exception ex)
		{
		}
		return null;
	}
	public static String decrypt(String  encryptdata)
	{
		try
		{
			DESDecrypt decryptor=new DESDecrypt(MY_DESK_KEY);
			return decryptor.doDecrypt(encryptdata);
		}
		catch(Exception ex)
		{
		}
		return null;
	}

	public static Long convertEncryptStringToId(String str)
	{
		String decrypted=decrypt(str);
		long id=0;
		try
		{
			// When decrypt returned null, parseLong throws NumberFormatException too, so both bad
			// input and failed decryption end in the NullPointerException below, with the original
			// exception as its cause.
			id=Long.parseLong(decrypted);
		}
		catch(NumberFormatException ex)
		{
			throw (NullPointerException) new NullPointerException("Not an encrypted id: " + str).initCause(ex);
		}
		return new Long(id);
	}
}
