/*
 * Checks that encodeURL escapes UTF-8 bytes and spaces but keeps URL punctuation as it is.
 */
package com.we.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class URLEncodeUtilTest {

	@Test
	public void escapesWhatUrlsCannotCarry(){
		assertEquals("%E7%89%B9%E4%BB%B7%20a", URLEncodeUtil.encodeURL("特价 a"));
		assertEquals("a=1&b=2", URLEncodeUtil.encodeURL("a=1&b=2"));
	}
}
