package oliva.mail;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import oliva.ssl.SSLUtils;

public class MailTest {

	static final Session SESSION = Session.getInstance(new Properties());

	@Test
	public void coderDecodesEncodedWords() throws Exception {
		Coder coder = new Coder("UTF-8");
		assertEquals("Re: žluťoučký kůň end",
				coder.decode("Re: =?ISO-8859-2?Q?=BElu=BBou=E8k=FD?= k=?UTF-8?B?xa/FiA==?= end", null));
		// folded lines are joined; a word missing its '?' before the final '=' is still read
		assertEquals("žluťoučký", coder.decode("=?iso-8859-2?q?=BElu=BB?=\r\n\t=?UTF-8?B?b3XEjWvDvQ==?=", null));
		assertEquals("žlu", coder.decode("=?ISO-8859-2?Q?=BElu=", null));
		// a Q word's bytes are decoded together, and _ is a space
		assertEquals("čau", new Coder("ISO-8859-2").decode("=?UTF-8?Q?=C4=8Dau?=", null));
		assertEquals("Dobrý den", coder.decode("=?ISO-8859-2?Q?Dobr=FD_den?=", null));
		// the given code page wins over the word's own
		assertEquals("žlu", coder.decode("=?ISO-8859-1?Q?=BElu?=", "ISO-8859-2"));
		String ximian = "filename*=UTF-8''report.%70%64%66";
		assertEquals("ATT" + ximian.hashCode() + ".pdf", coder.decode(ximian, null));
		ximian = "filename*=UTF-8''report.pdf";
		assertEquals("ATT" + ximian.hashCode() + ".pdf", coder.decode(ximian, null));
		assertEquals("plain", coder.decode("plain", null));
		assertEquals("", coder.decode(null, null));

		MimeBodyPart part = new MimeBodyPart();
		part.setHeader("Subject", "=?ISO-8859-2?Q?=BElu=BB?=");
		assertEquals("žluť", coder.getPartHeader(part, "Subject", null));
		assertEquals("", coder.getPartHeader(part, "X-Missing", null));
	}

	@Test
	public void coderEncodesAndChecksCodePages() throws Exception {
		assertEquals("=?UTF-8?B?xb5sdcWlb3XEjWvDvQ==?=", Coder.encodeBASE64("žluťoučký", "UTF-8"));
		Coder coder = new Coder("UTF-8");
		for (String s : new String[] {"a", "ab", "abc"}) {
			assertEquals(s, coder.decode(Coder.encodeBASE64(s, "UTF-8"), null));
		}
		assertEquals("plain", Coder.encodeBASE64ifNeeded("plain", "ISO-8859-2", false));
		assertEquals("=?ISO-8859-2?B?vmx1uw==?=", Coder.encodeBASE64ifNeeded("žluť", "ISO-8859-2", false));
		assertEquals("=?UTF-8?B?xb5sdcWl?=", Coder.encodeBASE64ifNeeded("žluť", "ISO-8859-2", true));

		assertEquals("iso-8859-2", Coder.checkCodePage("iso-8859-2", "UTF-8"));
		assertEquals("UTF-8", Coder.checkCodePage("no-such", "UTF-8"));
		assertEquals("UTF-8", Coder.checkCodePage(null, "UTF-8"));
		assertEquals("UTF-8", coder.checkCodePageIgnore("US-ASCII", "UTF-8"));
		assertEquals("iso-8859-2", coder.checkCodePageIgnore("iso-8859-2", "UTF-8"));
		assertEquals("UTF-8", Coder.checkForceCodePage("UTF-8"));
		assertNull(Coder.checkForceCodePage("no-such"));
		assertNull(Coder.checkForceCodePage(""));
	}

	@Test
	public void mailUtilsFormatAndParse() throws Exception {
		assertEquals("Ann &lt;ann@x.cz&gt;, bob@y.cz", MailUtils.getHtmlAddressList("\"Ann\" <ann@x.cz>, bob@y.cz", null));
		assertEquals("Ann &lt;<a href=\"?to=Ann <ann@x.cz>\">ann@x.cz</a>&gt;, <a href=\"?to=bob@y.cz\">bob@y.cz</a>",
				MailUtils.getHtmlAddressList("Ann <ann@x.cz>, bob@y.cz", "?to="));
		assertEquals("&lt;&lt;not an address", MailUtils.getHtmlAddressList("<<'not' an address", null));
		assertEquals("see #ann@x.cz", MailUtils.replaceMailto("see MailTo : ann@x.cz", " #"));

		assertEquals("pdf", MailUtils.getExtension("Application/PDF"));
		assertEquals("png", MailUtils.getExtension("image/x-png"));
		assertEquals("foo", MailUtils.getExtension("application/x-foo"));
		assertEquals("bar", MailUtils.getExtension("application/bar"));
		assertEquals("application/pdf", MailUtils.getMimeType(".PDF"));
		assertEquals("binary/octet-stream", MailUtils.getMimeType("zzz"));

		assertEquals("<x-html ><x-body bgcolor=1><!-- x-style >p{}</x-style --></x-body></x-html>",
				MailUtils.escapeHtmlTags("<HTML><body bgcolor=1><Style>p{}</style></BODY></html>"));
		assertEquals("a<br>b<br>c<br>d", MailUtils.replaceODOA("a\r\nb\rc\nd", "<br>"));

		Header header = MailUtils.parseMimeHeader(null, "Content-Disposition: attachment; filename=\"a b.txt\"; inline");
		assertEquals("content-disposition", header.name);
		assertEquals("attachment", header.getAttribute("Content-Disposition"));
		assertEquals("a b.txt", header.getAttribute("FILENAME"));
		assertEquals("inline", header.getAttribute("inline"));
		assertNull(header.getAttribute("size"));
		assertEquals("x-type", MailUtils.parseMimeHeader("X-Type", "text/plain").name);
		assertNull(new Header().getAttribute("name"));
	}

	@Test
	public void mailUtilsReadMessages() throws Exception {
		MimeMessage message = new MimeMessage(SESSION);
		message.setFrom(new InternetAddress("ann@x.cz"));
		message.setText("body", "UTF-8");
		message.saveChanges();
		byte[] bytes = MailUtils.getMessageBytes(message);
		assertTrue(new String(bytes, "US-ASCII").endsWith("\r\n\r\nbody"));
		MimeMessage parsed = new MimeMessage(SESSION, MailUtils.getMessageInputStream(message));
		assertEquals("text/plain", MailUtils.getContentType(parsed));
		assertArrayEquals(bytes, MailUtils.getMessageBytes(parsed));

		MessageHeader a = new MessageHeader();
		a.msgNo = 1;
		a.From = "b";
		a.To = "A";
		a.Cc = "a";
		a.Subject = "s1";
		a.sentDate = new Date(2000);
		a.msgSize = 5;
		MessageHeader b = new MessageHeader();
		b.msgNo = 2;
		b.From = "A";
		b.To = "b";
		b.Cc = "B";
		b.Subject = "S2";
		b.sentDate = new Date(1000);
		b.msgSize = 10;
		int[][] expected = {{0, 1}, {1, -1}, {2, -1}, {3, 1}, {4, 1}, {5, -1}, {6, 1}, {7, -1}, {8, 1}, {9, -1},
			{10, -1}, {11, 1}, {14, 1}, {15, -1}};
		for (int[] e : expected) {
			List<MessageHeader> list = new ArrayList<MessageHeader>(Arrays.asList(a, b));
			Collections.sort(list, MailUtils.getMessagesComparator(e[0]));
			assertSame("sort " + e[0], e[1] > 0 ? a : b, list.get(0));
		}
	}

	@Test
	public void messageIdEndsInTheSendersDomain() throws Exception {
		for (String from : new String[] {"Ann Smith <ann@mail.example.com>", "ann@mail.example.com"}) {
			OlivaMimeMessage message = new OlivaMimeMessage(SESSION);
			message.setHeader("From", from);
			message.setText("hi");
			message.saveChanges();
			String id = message.getMessageID();
			assertTrue(id, id.startsWith("<") && id.endsWith("@mail.example.com>"));
			assertFalse(id, id.contains("JavaMail"));
		}
		OlivaMimeMessage preset = new OlivaMimeMessage(SESSION);
		preset.setFrom(new InternetAddress("ann@mail.example.com"));
		preset.setHeader("Message-ID", "<42@example.org>");
		preset.setText("hi");
		preset.saveChanges();
		assertEquals("<42@example.org>", preset.getMessageID());
		// no From: no sender domain, and the generated id stays
		OlivaMimeMessage anonymous = new OlivaMimeMessage(SESSION);
		anonymous.setText("hi");
		anonymous.saveChanges();
		assertTrue(anonymous.getMessageID().contains("JavaMail"));
	}

	@Test
	public void messageModels() throws Exception {
		NewMessage message = NewMessage.create("a@x.cz", "b@x.cz", "c@x.cz", "", "Hi", "text", null, "ref", true, false);
		assertEquals("c@x.cz", message.Cc);
		assertEquals("ref", message.refId);
		message.setFwdMessage("7", "u7", "1", false, "UTF-8");
		message.setFwdMessage("", null, "2", true, null);
		assertEquals("7", message.fwdNo);
		assertEquals("u7", message.fwdUID);
		assertEquals("2", message.fwdPartNo);
		assertTrue(message.fwdAsAtt);
		assertNull(message.fwdCodePage);
		message.addHeader("X-Priority", "1");
		assertEquals("1", message.getHeaders().getProperty("X-Priority"));

		Message read = new Message();
		byte[] data = {1, 2, 3, 'a'};
		MimeBodyPart binary = new MimeBodyPart(new InternetHeaders(), data);
		assertEquals(0, read.putMessagePartContent("text part"));
		assertEquals(1, read.putMessagePartContent(binary));
		assertEquals("text part", read.getTextPart(0));
		assertEquals(1, read.getBinaryPart(1).read());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		read.getBinaryPart(1, out);
		assertArrayEquals(data, out.toByteArray());
		StringWriter writer = new StringWriter();
		read.getBinaryPart(1, writer);
		assertEquals("\u0001\u0002\u0003a", writer.toString());

		assertTrue(new MessagePart(1, false, MessagePart.T_TEXT, "Text/HTML", null).isMimeType("text/*"));
		assertTrue(new MessagePart(1, false, MessagePart.T_TEXT, "text/html", null).isMimeType("TEXT/HTML"));
		assertFalse(new MessagePart(1, false, MessagePart.T_TEXT, "text/html", null).isMimeType("text/plain"));
		assertFalse(new MessagePart(1, false, MessagePart.T_TEXT, "text/html", null).isMimeType(null));
		assertTrue(new MessagePart().isMimeType(null));
		MessagePart image = new MessagePart(2, false, MessagePart.T_BINARY, "image/png", null, "a.png", "<img$1@x>");
		assertEquals("<img src=\"part2\">", "<img src=\"CID: img$1@x\">".replaceAll(image.getCidPattern(), "part2"));
		assertNull(new MessagePart().getCidPattern());

		message.importance = " high ";
		assertTrue(message.isHighlyImportant());
		message.importance = MessageHeader.IMP_NORMAL;
		assertFalse(message.isHighlyImportant());
	}

	@Test
	public void sslSettingsAreSetAndRemoved() {
		Properties p = SSLUtils.setSSL("IMAPS", 993, true);
		assertEquals(SSLUtils.DEFAULT_SSL_FACTORY, p.getProperty("mail.imaps.socketFactory.class"));
		assertEquals("false", p.getProperty("mail.imaps.socketFactory.fallback"));
		assertEquals("993", p.getProperty("mail.imaps.port"));
		assertEquals("993", System.getProperty("mail.imaps.socketFactory.port"));
		SSLUtils.setSSL("imaps", 993, false);
		for (String key : new String[] {"socketFactory.class", "socketFactory.fallback", "port", "socketFactory.port"}) {
			assertNull(System.getProperty("mail.imaps." + key));
		}
	}
}
