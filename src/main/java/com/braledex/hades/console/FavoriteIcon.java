package com.braledex.hades.console;

import com.braledex.crossroads.phoenix.common.SerializeTools;

/**
 * The console's icon: a blank, transparent 1x1 GIF standing in as a placeholder.
 */
public class FavoriteIcon {

	private static final byte[] ICON = {
		'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
		0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
		0x21, (byte) 0xF9, 4, 1, 0, 0, 0, 0,
		0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0,
		2, 2, 0x44, 1, 0, 0x3B
	};

	public static byte[] getIcon() {
		return ICON.clone();
	}

	public static byte[] getIconCompressed() throws Exception {
		return SerializeTools.compressGZIP(ICON);
	}
}
