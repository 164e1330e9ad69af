package com.we.util;

import java.nio.charset.StandardCharsets;

public class URLEncodeUtil {

	// Characters that a URL carries as they are; every other byte of the UTF-8 text is escaped.
	private static final String URL_CHARS = "-_.~:/?#[]@!$&'()*+,;=%";

	public static String encodeURL(String url){
		StringBuilder sb = new StringBuilder();
		for(byte b : url.getBytes(StandardCharsets.UTF_8)){
			char c = (char)(b & 0xff);
			if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || URL_CHARS.indexOf(c) >= 0){
				sb.append(c);
			}else{
				sb.append(String.format("%%%02X", b & 0xff));
			}
		}
		return sb.toString();
	}
}
