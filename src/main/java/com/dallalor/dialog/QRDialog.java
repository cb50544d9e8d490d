/*
 * Dialog that renders a string as a QR code and shows it. The constructor sizes the code at 240
 * density-independent pixels, encodes it with the ZXing QR writer, and converts the bit matrix
 * into a black-and-white bitmap.
 */
package com.dallalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.dallalor.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 显示分享链接的二维码
 */
public class QRDialog extends Dialog {

    public QRDialog(Context context, int theme, String content) {
        super(context, theme);
        setContentView(R.layout.dialog_qr);
        ImageView qrImage = (ImageView) findViewById(R.id.qr_image);
        // On a screen with density 2.0, the bitmap is 480 pixels square.
        int size = (int) (240 * context.getResources().getDisplayMetrics().density);
        try {
            qrImage.setImageBitmap(createQRBitmap(content, size));
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    private static Bitmap createQRBitmap(String content, int size) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
        // Width and height are read back from the matrix rather than assumed to equal size.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are stored row by row at index y * width + x, which matches the stride of
                // width passed to setPixels.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
