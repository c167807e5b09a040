/*
 * Holds the text a scan produced. Every constructor argument except the first is dropped, so
 * getContents is the only value a caller can read back.
 */
package com.aldatia.common;

/**
 * What the QR code scanner returned; the contents are null when the scan was cancelled. Only the
 * contents are read; the other scanner extras are accepted as the result intent carries them.
 */
public class ScanResult {
	private final String contents;

	public ScanResult() {
		this(null, null, null, null, null, null);
	}

	public ScanResult(String contents, String formatName, byte[] rawBytes, Integer orientation,
			String errorCorrectionLevel, String imagePath) {
		this.contents = contents;
	}

	public String getContents() {
		return contents;
	}
}
