package campus.tool.web;

import java.util.Hashtable;

/**
 * The responses cached for one HTTP session. Instances are pooled by session id;
 * ResponseCacheSessionListener drops a session's instance when the session ends.
 */
public class ResponseCache {

	private static Hashtable<String, ResponseCache> pool = new Hashtable<String, ResponseCache>();

	private Hashtable<String, Object> responses = new Hashtable<String, Object>();

	/**
	 * Returns the session's cache, creating and pooling it on first use.
	 * @param sessionId HTTP session id
	 * @return the session's cache
	 */
	public static synchronized ResponseCache getInstance(String sessionId) {
		ResponseCache cache = pool.get(sessionId);
		if (cache == null) {
			cache = new ResponseCache();
			pool.put(sessionId, cache);
		}
		return cache;
	}

	/**
	 * Drops the session's cache from the pool.
	 * @param sessionId HTTP session id
	 */
	public static synchronized void removeInstanceFromPool(String sessionId) {
		pool.remove(sessionId);
	}

	public void put(String key, Object response) {
		responses.put(key, response);
	}

	public Object get(String key) {
		return responses.get(key);
	}
}
