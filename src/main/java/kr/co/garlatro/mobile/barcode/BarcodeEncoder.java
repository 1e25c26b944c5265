/*
 * Renders the given text as a barcode bitmap of the requested pixel size and format by handing all
 * four values to GenericBarcodeEncoder.
 */
package kr.co.garlatro.mobile.barcode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.encode.GenericBarcodeEncoder;

public class BarcodeEncoder {

	public static Bitmap encodeBitmap(String contents, int width, int height,
			BarcodeFormat format) {

		return new GenericBarcodeEncoder().encodeAsBitmap(contents, width,
				height, format);
	}
}
