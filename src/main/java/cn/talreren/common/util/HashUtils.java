/*
 * Computes CRC32 checksums of UTF-8 text with Guava and returns them as a long or as decimal
 * strings, optionally over only a fixed-length prefix.
 */
package cn.talreren.common.util;

import cn.talreren.exception.IllegalParamException;

import com.google.common.base.Charsets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.nio.charset.Charset;

public class HashUtils {
	
	public static final Charset UTF8 = Charsets.UTF_8;
	
	public static final long getCrc32Long(String s) {
		HashCode hashcode = Hashing.crc32().hashString(s, UTF8);
		// padToLong widens the 32-bit checksum without sign, so the result lies from 0 to
		// 4294967295 and the Math.abs calls below leave it unchanged.
		return hashcode.padToLong();
	}
	
	public static final String getCrc32LongString(String s) {
		return String.valueOf(getCrc32Long(s));
	}
	
	public static final String getCrc32AbsString(String s) {
		long value = Math.abs(getCrc32Long(s));
		return String.valueOf(value);
	}
	
	public static final String getCrc32AbsString(String s, int len) throws IllegalParamException {
		// A string shorter than len is rejected; with len 3, "abcdef" hashes only "abc".
		if (s.length() < len) {
			throw new IllegalParamException("!!" + s + " is not a " + len + " length string");
		}
		String key = s.substring(0, len);
		long value = Math.abs(getCrc32Long(key));
		return String.valueOf(value);
	}
}
