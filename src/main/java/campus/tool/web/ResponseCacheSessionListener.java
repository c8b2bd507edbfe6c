/*
 * Logs the id of each session the servlet container destroys and asks ResponseCache to remove the
 * pooled instance kept under that id; session creation does nothing.
 */
package campus.tool.web;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class ResponseCacheSessionListener implements HttpSessionListener {

	public ResponseCacheSessionListener() {
		super();
	}

	private Logger logger = Logger.getLogger(this.getClass());
	
	public void sessionCreated(HttpSessionEvent event) {
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		logger.info("session ended: " + event.getSession().getId());
		ResponseCache.removeInstanceFromPool(event.getSession().getId());
	}

}
