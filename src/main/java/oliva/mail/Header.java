/*
 * A parsed header: public name and value plus an attribute table that getAttribute reads with a
 * lower-cased key; with no table or a null key it returns null.
 */
package oliva.mail;

import java.util.Properties;

public class Header {
  public String name = null;
  public String value = null;

  private Properties avps = null;

  public void setProperties(Properties props) {
    avps = props;
  }

  public String getAttribute(String attribute) {
    if ( (avps == null) || (attribute == null)) {
      return null;
    }
    return avps.getProperty(attribute.toLowerCase());
  }
}
