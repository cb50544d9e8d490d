/*
 * Builds the round cover for the player: crop a cover to its centered square, mask the square to a
 * circle, scale it, and draw it onto the center of a background drawable. getPlayerHeadPic chains
 * the other three methods in that order.
 */
package com.dallalor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.dallalor.MyApp;
import com.dallalor.R;

/**
 * 圆形封面的合成
 */
public class ImageUtil {

	/**
	 * 截取图片中间的正方形并裁成圆形
	 */
	public static Bitmap toRoundBitmap(Bitmap src) {
		int width = src.getWidth();
		int height = src.getHeight();
		// A 300x200 cover gives size 200, left 50 and top 0, so the middle 200x200 square is kept.
		int size = Math.min(width, height);
		int left = (width - size) / 2;
		int top = (height - size) / 2;

		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps source pixels only where the circle was drawn, so everything outside it
		// stays transparent. The circle must be drawn before the bitmap for this to work.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, new Rect(left, top, left + size, top + size),
				new Rect(0, 0, size, size), paint);
		return output;
	}

	public static Bitmap zoomImage(Bitmap src, int w, int h) {
		return Bitmap.createScaledBitmap(src, w, h, true);
	}

	/**
	 * 把图片画到(可修改的)背景图中间, 返回背景图
	 */
	public static Bitmap addFace(Bitmap frame, Bitmap picture) {
		// Draws into frame itself, so frame must be mutable. The centering offsets go negative
		// when picture is larger than frame, which crops picture.
		Canvas canvas = new Canvas(frame);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawBitmap(picture,
				(frame.getWidth() - picture.getWidth()) / 2f,
				(frame.getHeight() - picture.getHeight()) / 2f, paint);
		return frame;
	}

	/**
	 * 播放界面的圆形封面: 圆形封面缩放到背景的 90% 画在 player_face_back 上
	 */
	public static Bitmap getPlayerHeadPic(Bitmap cover) {
		// The decoded resource is copied as a mutable ARGB_8888 bitmap because addFace draws on
		// it.
		Bitmap backBitmap = BitmapFactory.decodeResource(
				MyApp.get().getResources(), R.drawable.player_face_back).copy(
				Bitmap.Config.ARGB_8888, true);
		// A 400x380 background gives a 342-pixel circle.
		int imageSize = (int) (Math.min(backBitmap.getWidth(),
				backBitmap.getHeight()) * 0.9f);
		return addFace(backBitmap,
				zoomImage(toRoundBitmap(cover), imageSize, imageSize));
	}
}
