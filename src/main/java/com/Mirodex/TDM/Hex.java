package com.Mirodex.TDM;

import java.util.HexFormat;

/**
 * Converts the bytes of a serialised array to hex text for a String column of a generated DB
 * class, and back.
 */
public class Hex {

	/**
	 * Two lowercase hex digits per byte with no separator, so {10, 255} becomes "0aff".
	 */
	public static String encode(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	/** a null column gives null bytes */
	public static byte[] decode(String hex) {
		if (hex == null) return null;
		return HexFormat.of().parseHex(hex);
	}
}
