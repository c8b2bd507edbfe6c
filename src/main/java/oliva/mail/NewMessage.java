/*
 * Holds an outgoing message: the inherited address and subject fields, the text, attachments in
 * bodyParts, a forwarded-message reference and flags for Unicode, saving a copy and notification
 * requests. The static create overloads fill these fields, and the widest overload builds on the
 * seven-argument one. setFwdMessage records which message is forwarded, and addHeader gathers
 * extra headers.
 */
package oliva.mail;

import java.util.Properties;
import java.util.Vector;

import oliva.common.OlivaUtils;

public class NewMessage extends SimpleMessage {
	public String refId = null;
	public String fwdNo = null;
	public String fwdUID = null;
	public String fwdPartNo = null;
	/**
	 * Defaults to true until setFwdMessage overwrites it.
	 */
	public boolean fwdAsAtt = true;
	public String fwdCodePage = null;
	public Vector bodyParts = null;
	public boolean asUnicode = false;
	public boolean saveCopy = false;
	public boolean requestNotify = false;
 	/**
 	 * Stays null until the first addHeader call, so getHeaders returns null when no header was
 	 * added.
 	 */
 	private Properties headers = null;
 	
	public static NewMessage create(String from, String to, String subject, String msg) {
		NewMessage newMsg = new NewMessage();
		newMsg.From = from;
		newMsg.To = to;
		newMsg.Subject = subject;
		newMsg.text = msg;
		return newMsg;
	}

	public static NewMessage create(String from, String to, String cc, String bcc, String subject, String msg) {
		NewMessage newMsg = new NewMessage();
		newMsg.From = from;
		newMsg.To = to;
		newMsg.Cc = cc;
		newMsg.Bcc = bcc;
		newMsg.Subject = subject;
		newMsg.text = msg;
		return newMsg;
	}

	public static NewMessage create(String from, String to, String cc, String bcc, String subject, String msg, Vector vecAtts) {
		NewMessage newMsg = new NewMessage();
		newMsg.From = from;
		newMsg.To = to;
		newMsg.Cc = cc;
		newMsg.Bcc = bcc;
		newMsg.Subject = subject;
		newMsg.text = msg;
		newMsg.bodyParts = vecAtts;
		return newMsg;
	}
	public static NewMessage create(String from, String to, String cc, String bcc, String subject,
                                    String msg, Vector vecAtts, String refId,
                                    boolean asUnicode,
                                    boolean requestNotify) {
        // Reuses the seven-argument create and then sets the three extra fields; saveCopy and the
        // forwarding fields keep their defaults.
        NewMessage newMsg = create(from, to, cc, bcc, subject, msg, vecAtts);
        newMsg.refId = refId;
        newMsg.asUnicode = asUnicode;
        newMsg.requestNotify = requestNotify;
        return newMsg;
    }
	
	/**
	 * A reference value that OlivaUtils.nvl turns into an empty string leaves the earlier field
	 * value unchanged, while fwdAsAtt and fwdCodePage are always overwritten, even with null.
	 */
	public void setFwdMessage(String fwdNo, String fwdUID, String fwdPartNo, boolean fwdAsAtt, String fwdCodePage) {
		if (!OlivaUtils.nvl(fwdNo).equals("")) this.fwdNo = fwdNo;
		if (!OlivaUtils.nvl(fwdUID).equals("")) this.fwdUID = fwdUID;
		if (!OlivaUtils.nvl(fwdPartNo).equals("")) this.fwdPartNo = fwdPartNo;
		
		this.fwdAsAtt = fwdAsAtt;
		this.fwdCodePage = fwdCodePage;
	}
	
	public void addHeader(String header,String value){
		if(headers == null) headers = new Properties();
		// A repeated header name replaces the earlier value, and a null name or value throws
		// NullPointerException from Properties.
		headers.setProperty(header, value);
	}
	public Properties getHeaders(){
		return headers;
	}
}
