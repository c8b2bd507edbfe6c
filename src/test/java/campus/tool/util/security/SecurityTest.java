/*
 * Checks that License writes its signature either alone or in place of a {signature} placeholder
 * in a template, and reads it back. Veryfier must refuse properties whose DSA signature came from
 * another key or whose content changed after signing, and it reports unreadable or missing files
 * as messages. Util must turn numeric ids into cipher text and back.
 */
package campus.tool.util.security;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Licence checks and id encryption. The licence tests make throwaway keys only to show that a
 * licence signed by another key, or altered after signing, is refused.
 */
public class SecurityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Serves both as a signature to save and load, and as the content of a key file that cannot be
	 * parsed.
	 */
	static final byte[] SIGNATURE = {0x30, (byte) 0x80, (byte) 0xff, 0x0a, 0x00, (byte) 0xc3, 0x28};

	@Test
	public void licenseSavesAndLoadsTheSignatureInATemplateOrAlone() throws Exception {
		File template = folder.newFile("template.txt");
		Files.write(template.toPath(), "Licensed to ACME\n{signature}\nend\n".getBytes("US-ASCII"));
		File licenseFile = new File(folder.getRoot(), "license.txt");
		License license = new License();
		license.setSignature(SIGNATURE);
		// With a template, the placeholder is replaced by the signature between SIGNATURE_BEGIN
		// and SIGNATURE_END marker lines, each framed by blank lines, as the two assertions below
		// require.
		license.save(licenseFile.getPath(), template.getPath());

		// ISO-8859-1 maps every byte to one char, so the file reads as text whatever bytes the
		// signature block holds.
		String text = new String(Files.readAllBytes(licenseFile.toPath()), "ISO-8859-1");
		assertTrue(text.startsWith("Licensed to ACME\n\n## SIGNATURE_BEGIN ##\n"));
		assertTrue(text.endsWith("\n## SIGNATURE_END    ##\n\nend\n"));
		License loaded = new License();
		loaded.load(licenseFile.getPath());
		assertArrayEquals(SIGNATURE, loaded.getSignature());

		// Without a template only the signature block is written, and load still finds it.
		license.save(licenseFile.getPath());
		loaded.load(licenseFile.getPath());
		assertArrayEquals(SIGNATURE, loaded.getSignature());
	}

	File properties(String name, String value) throws Exception {
		Properties props = new Properties();
		props.setProperty("customer", name);
		props.setProperty("users", value);
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		props.store(out, null);
		out.close();
		return file;
	}

	/**
	 * Signs the bytes Util.getPropertiesData makes from the properties with SHA1withDSA, so
	 * Veryfier has to check those same bytes.
	 */
	File signedLicense(File propertiesFile, KeyPair signer) throws Exception {
		Properties props = new Properties();
		props.load(Files.newInputStream(propertiesFile.toPath()));
		Signature signature = Signature.getInstance("SHA1withDSA");
		signature.initSign(signer.getPrivate());
		signature.update(Util.getPropertiesData(props));
		File file = folder.newFile();
		Files.write(file.toPath(), signature.sign());
		return file;
	}

	File publicKey(KeyPair pair) throws Exception {
		File file = folder.newFile();
		// Writes the encoded form of the public key, which Java gives in X.509 format.
		Files.write(file.toPath(), pair.getPublic().getEncoded());
		return file;
	}

	@Test
	public void licenceSignedByAnotherKeyOrAlteredIsRefused() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(1024);
		KeyPair ours = generator.generateKeyPair();
		KeyPair other = generator.generateKeyPair();

		File props = properties("ACME", "10");
		File byOther = signedLicense(props, other);
		// verifyProperties answers false, and secureVerifyProperties answers with the
		// invalid-signature message.
		assertFalse(Veryfier.verifyProperties(props.getPath(), byOther.getPath(), publicKey(ours).getPath()));
		assertEquals(Veryfier.MESSAGE_INVALID_SIGNATURE,
				Veryfier.secureVerifyProperties(props.getPath(), byOther.getPath(), publicKey(ours).getPath()));

		File signed = signedLicense(props, ours);
		// Users is 1000 here but the signature covers 10, so the check fails although our own key
		// signed it.
		File altered = properties("ACME", "1000");
		assertEquals(Veryfier.MESSAGE_INVALID_SIGNATURE,
				Veryfier.secureVerifyProperties(altered.getPath(), signed.getPath(), publicKey(ours).getPath()));
	}

	@Test
	public void unreadableFilesAreReportedAsMessages() throws Exception {
		File props = properties("ACME", "10");
		File badKey = folder.newFile();
		Files.write(badKey.toPath(), SIGNATURE);
		String message = Veryfier.secureVerifyProperties(props.getPath(), props.getPath(), badKey.getPath());
		assertNotNull(message);
		// A key file that cannot be read gives some message other than the invalid-signature one.
		assertNotEquals(Veryfier.MESSAGE_INVALID_SIGNATURE, message);

		message = Veryfier.secureVerifyProperties("no-such.properties", props.getPath(), badKey.getPath());
		// A missing properties file gives a message naming its path.
		assertTrue(message, message.contains("no-such.properties"));
	}

	@Test
	public void idsSurviveEncryption() {
		String secret = Util.encrypt("4711");
		assertNotEquals("4711", secret);
		assertEquals("4711", Util.decrypt(secret));
		assertEquals(Long.valueOf(4711), Util.convertEncryptStringToId(secret));
		// Text that is not cipher text decrypts to null rather than throwing.
		assertNull(Util.decrypt("not a cipher text"));
		try {
			Util.convertEncryptStringToId(Util.encrypt("abc"));
			fail();
		} catch (NullPointerException expected) {
			// the code throws null for a text that isn't a number
		}
	}
}
