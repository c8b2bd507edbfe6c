/*
 * Checked exception offering the four standard Exception constructors for a message and a cause;
 * it adds no state of its own.
 */
package oliva.mail;

public class MessageNotFound extends Exception {
  
  static final long serialVersionUID = 4675071794624723991L;
  
  public MessageNotFound() {
    super();
  }
  
  public MessageNotFound(String message) {
    super(message);
  }
  
  public MessageNotFound(Throwable cause) {
    super(cause);
  }
  
  public MessageNotFound(String message, Throwable cause) {
    super(message, cause);
  }
}
