/*
 * Writes or removes the JavaMail socket factory and port keys for one protocol in the JVM-wide
 * system properties, and returns that same shared Properties object.
 */
package oliva.ssl;

import java.security.Security;
import java.util.Properties;

public class SSLUtils {
	public static final String DEFAULT_SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
	
	public static Properties setSSL(String socketFactoryClass, String protocol, int port, boolean ssl){
		if(socketFactoryClass == null) socketFactoryClass = DEFAULT_SSL_FACTORY;
		Properties p = System.getProperties();
		// Keys are built from the lowercased name, so "IMAPS" and "imaps" both set mail.imaps.*; a
		// null protocol throws NullPointerException.
		protocol = protocol.toLowerCase();
		if(ssl){
			p.setProperty("mail." + protocol + ".socketFactory.class", socketFactoryClass);
			p.setProperty("mail." + protocol + ".socketFactory.fallback", "false");
			p.setProperty("mail." + protocol + ".port", String.valueOf(port));
			p.setProperty("mail." + protocol + ".socketFactory.port",String.valueOf(port));
		}else{
			// Turning SSL off also removes the port key for that protocol.
			p.remove("mail." + protocol + ".socketFactory.class");
			p.remove("mail." + protocol + ".socketFactory.fallback");
			p.remove("mail." + protocol + ".port");
			p.remove("mail." + protocol + ".socketFactory.port");
		}
		return p;
	}
	public static Properties setSSL(String type, int port, boolean ssl){
		return SSLUtils.setSSL(null, type, port, ssl);
	}
}
