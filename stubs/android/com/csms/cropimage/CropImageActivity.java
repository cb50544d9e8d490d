// Stand-in for the CropImage library's activity (com.csms.cropimage.CropImageActivity): only what DallaLor uses.
// No UI: crops the picture at extra "image-path" (a file path) to the largest centred rect of aspectX:aspectY,
// scales it to outputX x outputY, saves it as JPEG to "save-path", and returns RESULT_OK with "path" = save-path
// (RESULT_CANCELED when the picture cannot be read or written).
package com.csms.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String imagePath = in.getStringExtra("image-path");
        String savePath = in.getStringExtra("save-path");
        int aspectX = in.getIntExtra("aspectX", 1);
        int aspectY = in.getIntExtra("aspectY", 1);
        int outputX = in.getIntExtra("outputX", 0);
        int outputY = in.getIntExtra("outputY", 0);

        if (crop(imagePath, savePath, aspectX, aspectY, outputX, outputY)) {
            setResult(RESULT_OK, new Intent().putExtra("path", savePath));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private boolean crop(String imagePath, String savePath, int aspectX, int aspectY, int outputX, int outputY) {
        // 先读尺寸，按输出大小缩小解码，避免大照片占满内存
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return false;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (outputX > 0 && outputY > 0
                && opts.outWidth / (opts.inSampleSize * 2) >= outputX
                && opts.outHeight / (opts.inSampleSize * 2) >= outputY) {
            opts.inSampleSize *= 2;
        }
        Bitmap src = BitmapFactory.decodeFile(imagePath, opts);
        if (src == null) {
            return false;
        }

        int w = src.getWidth();
        int h = src.getHeight();
        int cropW = w;
        int cropH = w * aspectY / aspectX;
        if (cropH > h) {
            cropH = h;
            cropW = h * aspectX / aspectY;
        }
        Bitmap cropped = Bitmap.createBitmap(src, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
        Bitmap out = outputX > 0 && outputY > 0 ? Bitmap.createScaledBitmap(cropped, outputX, outputY, true) : cropped;

        File file = new File(savePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            return out.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (IOException e) {
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
