package oliva.mail;

import java.io.InputStream;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

public class OlivaMimeMessage extends javax.mail.internet.MimeMessage {

	public OlivaMimeMessage(Session session) {
		super(session);
	}

	public OlivaMimeMessage(Session session, InputStream is)
			throws MessagingException {
		super(session, is);
	}

	public OlivaMimeMessage(MimeMessage source) throws MessagingException {
		super(source);
	}

	public OlivaMimeMessage(Folder folder, int msgnum) {
		super(folder, msgnum);
	}

	public OlivaMimeMessage(Folder folder, InputStream is, int msgnum)
			throws MessagingException {
		super(folder, is, msgnum);
	}

	public OlivaMimeMessage(Folder folder, InternetHeaders headers, byte[] f,
			int msgnum) throws MessagingException {
		super(folder, headers, f, msgnum);
	}

	// Keeps a preset Message-ID; otherwise replaces the JavaMail part of the
	// generated one with the domain of the sender address.
	@Override
	protected void updateHeaders() throws MessagingException {
		// Read before super.updateHeaders, because that call replaces Message-ID.
		String cur = getHeader("Message-ID", null), predef, fr, userO = "";
		super.updateHeaders();
		// A non-empty id without "JavaMail" was preset by the caller, so it is restored.
		if ((cur != null) && cur.length() > 0
				&& cur.indexOf("JavaMail") == -1) {
			setHeader("Message-ID", cur);
		} else {
			int hSt = 0, hEnd;
			fr = getHeader("From", null);
			cur = getHeader("Message-ID", null);
			predef = cur;
			hSt = cur.indexOf("JavaMail");
			// Without a From header there is no sender domain, and the generated id is kept.
			if (hSt != -1 && fr != null) {
				predef = cur.substring(0, hSt - 1);
				hSt = fr.indexOf("@");
				if (hSt == -1)
					hSt = 0;
				hEnd = fr.indexOf(">");
				// A bare From address has no ">", so the domain runs to the end.
				if (hEnd == -1)
					hEnd = fr.length();
				userO = "@" + fr.substring(hSt + 1, hEnd) + ">";
				predef += userO;
				setHeader("Message-ID", predef);
			}

		}
	}
}
