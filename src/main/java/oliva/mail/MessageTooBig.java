/*
 * Checked exception with the standard message-and-cause constructors and no state of its own.
 */
package oliva.mail;

public class MessageTooBig extends Exception {

  static final long serialVersionUID = 4675075694621123991L;
  
  public MessageTooBig() {
    super();
  }
  
  public MessageTooBig(String message) {
    super(message);
  }
  
  public MessageTooBig(Throwable cause) {
    super(cause);
  }
  
  public MessageTooBig(String message, Throwable cause) {
    super(message, cause);
  }
  
}
