/*
 * Holds a license signature as raw bytes and moves it between files. load takes either the whole
 * file as the signature or, when both markers are present, only the text between them. save writes
 * either the bare bytes or a template with the signature wrapped in those markers where the token
 * stood. A file written by the two-path save therefore loads back through the marker branch and
 * sets onlySignature to false.
 */
package campus.tool.util.security;

import java.io.FileOutputStream;
import java.io.IOException;

public class License 
{
	public static final String SIGNATURE_TOKEN = "{signature}";
	private static final String SIGNATURE_BEGIN = "\n## SIGNATURE_BEGIN ##\n";
	private static final String SIGNATURE_END   = "\n## SIGNATURE_END    ##\n";

	private byte[] signature = null;
	
	boolean onlySignature = true;
	String	template = null;
	
	public void load(String licenseFilePath) throws IOException{
		byte[] bytes = Util.asByteArray(licenseFilePath);
		// ISO-8859-1 maps each byte to one char and back, so the binary signature stays intact
		String s = new String(bytes, "ISO-8859-1");
		if( s.indexOf(SIGNATURE_BEGIN) != -1 &&
			s.indexOf(SIGNATURE_END)   != -1){
			onlySignature = false;
			String sigStr = s.substring(
					s.indexOf(SIGNATURE_BEGIN) + 
					SIGNATURE_BEGIN.length(),
					s.indexOf(SIGNATURE_END));
			signature = sigStr.getBytes("ISO-8859-1");
		}else{
			signature = bytes;
		}
	}
	
	
	public byte[] getSignature() {
		return signature;
	}

	
	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public void save(String filePath) throws IOException {
		Util.saveBytes(signature, filePath);
	}
	
	public void save(String filePath, String templatePath) throws IOException{
		String template = new String(Util.asByteArray(templatePath));
		// The template must contain the token; otherwise indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException.
		String pre  = template.substring(0,template.indexOf(SIGNATURE_TOKEN))+SIGNATURE_BEGIN;
		String post = SIGNATURE_END + template.substring(template.indexOf(SIGNATURE_TOKEN)+SIGNATURE_TOKEN.length());
		FileOutputStream fos = new FileOutputStream(filePath);
		fos.write(pre.getBytes());
		fos.write(signature);
		fos.write(post.getBytes());
		
	}
	
}
