/*
 * Checked exception that FormDataParser throws when the request's declared content length exceeds
 * the given size limit; it adds no state.
 */
package oliva.mail;

public class ContentTooLong extends java.lang.Exception {

  static final long serialVersionUID=4675075696621123991L;

  public ContentTooLong() {
    super();
  }

  public ContentTooLong(String msg) {
    super(msg);
  }

  public ContentTooLong(java.lang.Throwable e) {
    super(e);
  }

  public ContentTooLong(String msg, java.lang.Throwable e) {
    super(msg, e);
  }

}
