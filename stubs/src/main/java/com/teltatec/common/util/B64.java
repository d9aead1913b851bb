/* Stand-in for the server's utility library: only the member the 001_pnr IdP adapter calls. */
package com.teltatec.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class B64 {
	public static String decodeToString(String base64) {
		return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}
}
