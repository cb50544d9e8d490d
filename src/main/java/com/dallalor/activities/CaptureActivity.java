/*
 * Decodes QR codes from camera preview frames and returns the type and id parsed from the first
 * decoded link to the calling activity. The camera is opened in onResume and released in onPause,
 * while the preview surface arrives separately through the SurfaceHolder callbacks. Preview starts
 * in whichever of onResume or surfaceCreated finds the other part already present, because it
 * needs both the camera and the holder. Frames without a code are ignored, and the first
 * successful decode finishes the activity with a result.
 */
package com.dallalor.activities;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.utils.LOG;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;

/**
 * 二维码扫描：从相机预览帧中识别本应用的分享链接
 * （.../d/<type>/<id>、.../y/<id>），把 type、id 返回给 BaseActivity
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback,
		View.OnClickListener {

	/**
	 * Set in onResume and cleared in onPause.
	 */
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	/**
	 * One reader is reused for every frame and reset after each attempt.
	 */
	private QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
		findViewById(R.id.btn_cancel_scan).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Failures here are only logged; without a working camera no frames arrive, and the
			// cancel button is the only way out.
			camera = Camera.open();
			camera.setPreviewCallback(this);
			if (surfaceHolder != null)
				startPreview();
		} catch (Exception e) {
			LOG.e("camera : " + e.toString());
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before release so that no frame is delivered to a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (Exception e) {
			LOG.e("preview : " + e.toString());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so that a later onResume does not start a preview on a destroyed surface.
		surfaceHolder = null;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel_scan) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	// 每一帧预览数据（YUV）解码一次
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (data == null || isFinishing())
			return;
		// The whole preview frame is the luminance source; PlanarYUVLuminanceSource reads the Y
		// plane at the start of the YUV data.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return;	// 这一帧没有二维码
		} finally {
			// Reset in finally so that state from any attempt, successful or failed, does not
			// carry into the next frame.
			reader.reset();
		}
		// After this the activity is finishing, and the isFinishing check at the top drops frames
		// that still arrive.
		returnResult(result.getText());
	}

	// .../d/track/<id> 为单曲（1000）；.../d/<type>/<id> 为该类型；.../y/<id> 为乐单
	private void returnResult(String text) {
		LOG.e("QR : " + text);
		Intent intent = null;
		// Matches from the end of the path, so any host or prefix works. ".../d/album/42" gives
		// type MyApp.get().getTypeId("album") and id "42"; ".../d/track/7" gives type 1000 and id
		// "7"; ".../y/9" gives type R.id.music_track_btn and id "9". Any other text returns
		// RESULT_OK with a null intent.
		List<String> segments = Uri.parse(text).getPathSegments();
		int n = segments.size();
		// The d form is checked first, so a path ending in y/d/x/z is read as a d link.
		if (n >= 3 && "d".equals(segments.get(n - 3))) {
			intent = new Intent();
			if ("track".equals(segments.get(n - 2)))
				intent.putExtra("type", 1000);
			else
				intent.putExtra("type", MyApp.get().getTypeId(segments.get(n - 2)));
			intent.putExtra("id", segments.get(n - 1));
		} else if (n >= 2 && "y".equals(segments.get(n - 2))) {
			intent = new Intent();
			intent.putExtra("type", R.id.music_track_btn);
			intent.putExtra("id", segments.get(n - 1));
		}
		// 不是本应用的二维码时不带数据返回
		setResult(RESULT_OK, intent);
		finish();
	}
}
