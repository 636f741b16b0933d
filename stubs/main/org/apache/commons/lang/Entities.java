/*
 * Replacement for commons-lang 2.x Entities, whose HTML40 table is not public there:
 * only the member AdData calls, handing the unescaping on to commons-text.
 */
package org.apache.commons.lang;

import org.apache.commons.text.StringEscapeUtils;

public class Entities {
	public static final Entities HTML40 = new Entities();

	public String unescape(String str) {
		return StringEscapeUtils.unescapeHtml4(str);
	}
}
