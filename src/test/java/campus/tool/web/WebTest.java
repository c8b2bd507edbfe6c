/*
 * Starts Jetty on a free local port with a session listener and two servlets, then drives them
 * over HTTP. The cache test opens three sessions, caches a response under each session id, and
 * checks that ending a session, or letting it time out, drops its ResponseCache entry while
 * another session keeps its own. The upload test posts a multipart body built by hand. The upload
 * servlet records what FormDataParser returned in the static parts list, which the test then
 * inspects; that list is shared between the servlet thread and the test.
 */
package campus.tool.web;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.DefaultSessionIdManager;
import org.eclipse.jetty.server.session.HouseKeeper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oliva.mail.ContentTooLong;
import oliva.mail.FormDataParser;

/**
 * ResponseCacheSessionListener and FormDataParser in Jetty, embedded on a free local port.
 */
public class WebTest {

	static Server server;
	/**
	 * Set only after the server starts, from the port the connector actually bound.
	 */
	static String base;
	/** what the upload servlet read, in order */
	static List<Object> parts = new ArrayList<Object>();

	/** Caches a response for the caller's session; ?end ends the session, ?timeout lets it time out. */
	static class CacheServlet extends HttpServlet {
		/**
		 * Writes the session id as the body so the test can look up that session's cache directly.
		 */
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			HttpSession session = req.getSession(true);
			if (req.getParameter("end") != null) {
				session.invalidate();
				return;
			}
			if (req.getParameter("timeout") != null) {
				// A one-second timeout, removed by the housekeeper set up in start.
				session.setMaxInactiveInterval(1);
			}
			ResponseCache.getInstance(session.getId()).put("page", "cached page");
			resp.getWriter().print(session.getId());
		}
	}

	static class UploadServlet extends HttpServlet {
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Cleared per request, so only the last post's results remain.
			parts.clear();
			try {
				// The 2000-byte limit makes larger bodies throw ContentTooLong, answered with 413.
				FormDataParser parser = new FormDataParser(req, "UTF-8", 2000);
				while (parser.hasMore()) {
					// An empty file name marks a plain field; file parts are read either through
					// write, which yields a count, or through read, which yields the bytes.
					if (parser.getAttFileName().equals("")) {
						parts.add(parser.getParam() + "=" + parser.getValue());
					} else {
						parts.add(parser.getParam() + ":" + parser.getAttFileName() + ":" + parser.getAttCtntType());
						if (parser.getParam().equals("written")) {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							parts.add(parser.write(out));
							parts.add(out.toByteArray());
						} else {
							parts.add(parser.read());
						}
					}
				}
			} catch (ContentTooLong e) {
				resp.sendError(413);
			} catch (Exception e) {
				// Any other failure surfaces as a server error, so the upload test's 200 also
				// means the parser threw nothing.
				throw new IOException(e);
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		DefaultSessionIdManager ids = new DefaultSessionIdManager(server);
		HouseKeeper keeper = new HouseKeeper();
		// The housekeeper checks sessions every second, so a session with a one-second timeout is
		// removed well within the test's ten-second wait.
		keeper.setIntervalSec(1);
		ids.setSessionHouseKeeper(keeper);
		server.setSessionIdManager(ids);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// as <listener><listener-class>campus.tool.web.ResponseCacheSessionListener</listener-class></listener>
		context.addEventListener(new ResponseCacheSessionListener());
		context.addServlet(new ServletHolder(new CacheServlet()), "/cache");
		context.addServlet(new ServletHolder(new UploadServlet()), "/upload");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** @return the session cookie and the body */
	static String[] get(String path, String cookie) throws IOException {
		// The caller's cookie is sent when given, so the request joins that session.
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		String body = read(c.getInputStream());
		String setCookie = c.getHeaderField("Set-Cookie");
		// Keeps only the name=value part of a new Set-Cookie, or returns the caller's cookie when
		// none was set.
		return new String[] {setCookie == null ? cookie : setCookie.split(";")[0], body};
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads byte by byte and decodes only at the end, so multibyte characters stay whole.
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void endedSessionsLeaveThePoolWithTheirResponses() throws Exception {
		// Without a cookie each call opens a new session; index 0 holds its cookie and index 1 its
		// id.
		String[] ended = get("/cache", null);
		String[] kept = get("/cache", null);
		String[] timedOut = get("/cache?timeout", null);
		assertEquals("cached page", ResponseCache.getInstance(ended[1]).get("page"));

		get("/cache?end", ended[0]);
		assertNull(ResponseCache.getInstance(ended[1]).get("page"));
		assertEquals("cached page", ResponseCache.getInstance(kept[1]).get("page"));

		// Polls up to 100 times at 100 ms, ten seconds, for the housekeeper to time the session
		// out.
		for (int i = 0; i < 100 && ResponseCache.getInstance(timedOut[1]).get("page") != null; i++) {
			Thread.sleep(100);
		}
		assertNull(ResponseCache.getInstance(timedOut[1]).get("page"));
		assertEquals("cached page", ResponseCache.getInstance(kept[1]).get("page"));
	}

	static int post(byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/upload").openConnection();
		c.setDoOutput(true);
		// Every part in the bodies below starts with "--XyZ", and the body ends with "--XyZ--".
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		OutputStream out = c.getOutputStream();
		out.write(body);
		out.close();
		return c.getResponseCode();
	}

	@Test
	public void readsFieldsAndFilesOfAnUploadedForm() throws Exception {
		// CR, LF and CRLF inside the file must not be taken for the end of the part.
		byte[] file = {1, 2, '\r', '\n', 3, '\r', 4, '\n', '\n', 5};
		// longer than the parser's 1024-byte reads, with a character split between two of them
		char[] umlauts = new char[600];
		Arrays.fill(umlauts, 'ü');
		// One plus 600 two-byte characters give 1201 bytes of UTF-8.
		String longText = "x" + new String(umlauts);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The file name arrives as a Windows path, and the parser reports it as "a.bin" (see the
		// check below).
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nHello\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\ntwo\r\nlines\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"long\"\r\n\r\n" + longText + "\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"written\"; filename=\"C:\\docs\\a.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(file);
		body.write(("\r\n--XyZ\r\nContent-Disposition: form-data; name=\"read\"; filename=\"b.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n").getBytes("UTF-8"));
		body.write(file);
		body.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		assertEquals(200, post(body.toByteArray()));

		// Three fields plus the two file headers, then a count and the bytes for the written file
		// and the bytes for the read one: 3 + 2 + 2 + 1 = 8.
		assertEquals(8, parts.size());
		assertEquals("title=Hello", parts.get(0));
		// A CRLF inside a field value is kept.
		assertEquals("note=two\r\nlines", parts.get(1));
		assertEquals("long=" + longText, parts.get(2));
		assertEquals("written:a.bin:application/octet-stream", parts.get(3));
		assertEquals(file.length, parts.get(4));
		assertArrayEquals(file, (byte[]) parts.get(5));
		assertEquals("read:b.txt:text/plain", parts.get(6));
		assertArrayEquals(file, (byte[]) parts.get(7));

		// 2001 bytes is one past the parser's limit.
		assertEquals(413, post(new byte[2001]));
	}
}
