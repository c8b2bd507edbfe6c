package campus.tool.util.security;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

public class Veryfier
{
	private static final String DEFAULT_GENERATION_ALGORITHM = "DSA";
	private static final String DEFAULT_GENERATION_PROVIDER = "SUN";
	private static final String DEFAULT_SIGNATURE_ALGORITHM = "SHA1withDSA";
	private static final String DEFAULT_SIGNATURE_PROVIDER = "SUN";
	public static final String MESSAGE_INVALID_SIGNATURE = "Invalid signature";
	public static final String MESSAGE_UNKNOWN_ERROR = "Unknown error";

	public static boolean verify(byte[] dataToVerify,byte[] signature, byte[] encKey)
	throws
	FileNotFoundException,
	NoSuchProviderException,
	NoSuchAlgorithmException,
	InvalidKeySpecException,
	InvalidKeyException,
	SignatureException
	{

		/* import encoded public key */
		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encKey);

		KeyFactory keyFactory = KeyFactory.getInstance(DEFAULT_GENERATION_ALGORITHM, DEFAULT_GENERATION_PROVIDER);

		PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);

		Signature sig = Signature.getInstance(DEFAULT_SIGNATURE_ALGORITHM,DEFAULT_SIGNATURE_PROVIDER);
		sig.initVerify(pubKey);

		/* Update and verify the data */
		sig.update(dataToVerify);

		return sig.verify(signature);
	}


	/**
	 * Verifies the files by given public key.
	 * @param dataFilePath
	 * @param signature
	 * @param encKey - public key
	 * @return true if the signature is correct.
	 */
	public static boolean verify(String dataFilePath,byte[] signature, byte[] encKey)
	throws
	FileNotFoundException,
	NoSuchProviderException,
	NoSuchAlgorithmException,
	InvalidKeySpecException,
	IOException,
	InvalidKeyException,
	SignatureException
	{

		/* import encoded public key */
		X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encKey);

		KeyFactory keyFactory = KeyFactory.getInstance(DEFAULT_GENERATION_ALGORITHM, DEFAULT_GENERATION_PROVIDER);

		PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);

		Signature sig = Signature.getInstance(DEFAULT_SIGNATURE_ALGORITHM,DEFAULT_SIGNATURE_PROVIDER);
		sig.initVerify(pubKey);

		/* Update and verify the data */
		FileInputStream dataFis = new FileInputStream(dataFilePath);
		BufferedInputStream bufIn = new BufferedInputStream(dataFis);
		byte[] buffer = new byte[1024];
		int len;
		while (bufIn.available() > 0) {
			len = bufIn.read(buffer);
			sig.update(buffer, 0, len);
		}
		bufIn.close();

		return sig.verify(signature);
	}

	/**
	 * Verifies the files by given public key.
	 * @param dataFilePath
	 * @param signaturePath
	 * @param encKey - public key
	 * @return true if the signature is correct.
	 */
	public static boolean verify(String dataFilePath,String signaturePath, byte[] encKey)
	throws
	FileNotFoundException,
	NoSuchProviderException,
	NoSuchAlgorithmException,
	InvalidKeySpecException,
	IOException,
	InvalidKeyException,
	SignatureException
	{

		/* input the signature bytes */
		
		FileInputStream sigFis = new FileInputStream(signaturePath);
		byte[] sigToVerify = new byte[sigFis.available()];
		sigFis.read(sigToVerify);
		sigFis.close();
		
		return verify(dataFilePath, sigToVerify,encKey);
	}

	/**
	 * Verifies the data by given public key.
	 * @param dataToVerify
	 * @param signaturePath
	 * @param encKey - public key
	 * @return true if the signature is correct.
	 */
	public static boolean verify(byte[] dataToVerify,String signaturePath, byte[] encKey)
	throws
	FileNotFoundException,
	NoSuchProviderException,
	NoSuchAlgorithmException,
	InvalidKeySpecException,
	IOException,
	InvalidKeyException,
	SignatureException
	{

		/* input the signature bytes */
		
		FileInputStream sigFis = new FileInputStream(signaturePath);
		byte[] sigToVerify = new byte[sigFis.available()];
		sigFis.read(sigToVerify);
		sigFis.close();
		
		return verify(dataToVerify, sigToVerify,encKey);
	}
	
	/**
	 * Verifies the files by given public key.
	 * @param dataFilePath
	 * @param signature
	 * @param publicKeyPath - public key file
	 * @return true if the signature is correct.
	 */
	public static boolean verify(String dataFilePath,byte[] signature, String publicKeyPath)
	throws
	FileNotFoundException,
	NoSuchProviderException,
	NoSuchAlgorithmException,
	InvalidKeySpecException,
	IOException,
	InvalidKeyException,
	SignatureException
	{

		/* import encoded public key */
		FileInputStream fis = new FileInputStream(publicKeyPath);
		byte[] encKey = new byte[fis.available()];
		fis.read(encKey);
		fis.close();
		
		/* Verify */
		return verify(dataFilePath, signature, encKey);
	}

	
	/**
	 * Verifies the data by given public key.
	 * @param dataToVerify
	 * @param signature
	 * @param publicKeyPath - public key file
	 * @return true if the signature is correct.
	 */
	public static boolean verify(byte[] dataToVerify,byte[] signature, String publicKeyPath)
	throws
	FileNotFoundException,
	NoSuchProviderException,
	NoSuchAlgorithmException,
	InvalidKeySpecException,
	IOException,
	InvalidKeyException,
	SignatureException
	{

		/* import encoded public key */
		FileInputStream fis = new FileInputStream(publicKeyPath);
		byte[] encKey = new byte[fis.available()];
		fis.read(encKey);
		fis.close();
		
		/* Verify */
		return verify(dataToVerify, signature, encKey);
	}


	public static boolean verify(String dataFilePath,String signaturePath, String publicKeyPath)
	throws
	FileNotFoundException,
	NoSuchProviderException,
	NoSuchAlgorithmException,
	InvalidKeySpecException,
	IOException,
	InvalidKeyException,
	SignatureException
	{

		/* import encoded public key */
		InputStream is = new FileInputStream(publicKeyPath);
		byte[] encKey = new byte[is.available()];
		is.read(encKey);
		is.close();
		
		/* Verify */
		return verify(dataFilePath, signaturePath, encKey);
	}
	
	public static boolean verify(byte[] dataToVerify,String signaturePath, String publicKeyPath)
	throws
	FileNotFoundException,
	NoSuchProviderException,
	NoSuchAlgorithmException,
	InvalidKeySpecException,
	IOException,
	InvalidKeyException,
	SignatureException
	{

		/* import encoded public key */
		InputStream is = new FileInputStream(publicKeyPath);
		byte[] encKey = new byte[is.available()];
		is.read(encKey);
		is.close();
		
		/* Verify */
		return verify(dataToVerify, signaturePath, encKey);
	}
	
	/**
	 * Verifies the properties file against the license signature by given public key.
	 * @param propertyFile
	 * @param licenseFile
	 * @param pubKeyFile - public key file
	 * @return true if the signature is correct.
	 */
	public static boolean verifyProperties(String propertyFile, String licenseFile, String pubKeyFile)
	throws
	IOException,
	InvalidKeyException,
	SignatureException,
	InvalidKeySpecException,NoSuchAlgorithmException,
	NoSuchProviderException{
		Properties props = new Properties();
		props.load(new FileInputStream(propertyFile));
		License license = new License();
		license.load(licenseFile);
		return Veryfier.verify(Util.getPropertiesData(props), license.getSignature(), pubKeyFile);
	}
	
	public static String secureVerifyProperties(String propertyFile, String licenseFile, String pubKeyFile){
		
		String errorMessage = null;
		
		try{
			if( !Veryfier.verifyProperties(propertyFile,licenseFile,pubKeyFile) ){
				errorMessage = MESSAGE_INVALID_SIGNATURE ;
			}
		}catch(Throwable t){
			errorMessage = t.getMessage();
			if(errorMessage == null) errorMessage = MESSAGE_UNKNOWN_ERROR;
		}

		return errorMessage;
	}

}
