package com.alderel.auth.h5.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.alderel.auth.h5.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描二维码：相机预览帧交给 zxing 识别，结果放在 "result" 中返回。
 * 传入 url1..url4 时只接受以其中之一开头的二维码内容。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private final List<String> urlList = new ArrayList<>();
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Remembers the last rejected text, so the toast shows once per distinct code instead of on
     * every frame.
     */
    private String lastRejected = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // Only url1..url4 are read and empty extras are skipped. With none given, isAllowed
        // accepts any content.
        for (int i = 1; i <= 4; i++) {
            String url = getIntent().getStringExtra("url" + i);
            if (!TextUtils.isEmpty(url)) {
                urlList.add(url);
            }
        }
        SurfaceView surfaceView = findViewById(R.id.capturePreview);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // surfaceChanged can fire more than once; the camera is opened only on the first call.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // Releases a half-opened camera, so a later surfaceChanged can try again.
            closeCamera();
            Toast.makeText(this, "打开相机失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before release, so no frame is delivered to a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames arrive on the thread that opened the camera, which is the main thread here. That
        // makes the Toast and finish calls legal.
        Camera.Size size = cam.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text == null) {
            return;
        }
        if (!isAllowed(text)) {
            if (!text.equals(lastRejected)) {
                lastRejected = text;
                Toast.makeText(this, "不支持的二维码", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Closed before finishing, so a later frame cannot set a second result.
        closeCamera();
        Intent intent = new Intent();
        intent.putExtra("result", text);
        setResult(RESULT_OK, intent);
        finish();
    }

    private String decode(byte[] yuv, int width, int height) {
        // Only the luminance plane is read: the first width*height bytes of the preview buffer.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reader is reset after every attempt, whether it succeeded or failed.
            reader.reset();
        }
    }

    private boolean isAllowed(String text) {
        if (urlList.isEmpty()) {
            return true;
        }
        for (String url : urlList) {
            // This is a prefix match, so a listed url also accepts every longer text that starts
            // with it.
            if (text.startsWith(url)) {
                return true;
            }
        }
        return false;
    }
}
