/*
 * Loads the XML resources of the active listeners from the classpath.
 */
package it.incard.jside.ascom.properties;

import java.io.InputStream;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ActiveResourceListenerProperties {

	public static Element getRoot(String name) throws Exception {
		InputStream in = ActiveResourceListenerProperties.class.getResourceAsStream("/" + name);
		try {
			return new SAXBuilder().build(in).getRootElement();
		} finally {
			in.close();
		}
	}
}
