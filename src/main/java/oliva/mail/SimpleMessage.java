/*
 * Adds a text body, empty by default, to MessageHeader's fields.
 */
package oliva.mail;

public class SimpleMessage extends MessageHeader {
	public String text = "";
	
}
