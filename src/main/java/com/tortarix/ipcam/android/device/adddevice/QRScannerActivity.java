/*
 * Scans a QR code with the back camera or from a picked gallery image and returns its text to the
 * caller as the "RESULT" extra with RESULT_OK. CameraX delivers frames on a single worker thread
 * to analyzeFrame, which packs the luminance rows and passes them to decodeFrame for a ZXing
 * attempt. When ZXing throws, the same frame goes to ML Kit's barcode scanner, whose listeners
 * close it. The resultFound flag is shared between the worker thread, the UI thread and onResume,
 * and it limits ZXing to posting one result. onActivityResult also handles request codes 0 and
 * 400: it registers or reconnects a device in HostFragment's shared list through IpCamManager,
 * passes the returned data back and finishes.
 */
package com.tortarix.ipcam.android.device.adddevice;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.mlkit.vision.common.InputImage;

import app.util.CommUtils;

import com.google.zxing.common.HybridBinarizer;

public class QRScannerActivity extends AppCompatActivity {

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to pick out the
     * camera request.
     */
    private static final int REQUEST_CODE_CAMERA = 100;

    private PreviewView previewView;
    private ImageView scanLine;
    private ToggleButton torchToggle;
    private ConstraintLayout rootLayout;
    private TextView permissionTip;
    private TextView noQrCodeLink;
    /**
     * Set by bindCamera once the provider is ready and stays null until then, so toggleTorch does
     * nothing before the camera is bound.
     */
    private Camera boundCamera;
    /**
     * Created in startCamera and shut down in onDestroy. Because it has a single thread, analyzer
     * calls run one at a time.
     */
    private ExecutorService analysisExecutor;

    /**
     * Records the torch state last requested. It is flipped only when a camera is bound.
     */
    private boolean torchOn = false;
    /**
     * Re-entry guard for analyzeFrame. It is set on entry and always cleared in its finally block.
     */
    private boolean analyzing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_r_q_r);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        TextView mTitle = findViewById(R.id.action_bar_title);
        mTitle.setText(R.string.qrscan_title);
        // The toolbar title is blanked so only the custom action_bar_title text shows.
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        previewView = findViewById(R.id.previewView);
        scanLine = findViewById(R.id.iv_scan_line);
        rootLayout = findViewById(R.id.qr_root);
        torchToggle = findViewById(R.id.torch_toggle);
        Button galleryButton = findViewById(R.id.btn_gallery);
        TextView tips = findViewById(R.id.tips);
        noQrCodeLink = findViewById(R.id.tv_no_qrcode);
        // The tips view doubles as the permission message, so a denied permission replaces
        // whichever tip text was set below.
        permissionTip = tips;

        startScanLineAnimation();


        fromPage = getIntent().getStringExtra("from");
        // Only the exact "from" value "twofragment" switches the tip text. A missing extra gives
        // null, which the constant-first equals handles.
        if ("twofragment".equals(fromPage)) {
            tips.setText(getString(R.string.Aqrtips));
        }

        torchToggle.setOnClickListener(this::onTorchClick);
        galleryButton.setOnClickListener(this::onGalleryClick);
        noQrCodeLink.setOnClickListener(this::onNoQrCodeClick);

        // With permission already granted the camera starts now. Otherwise startCamera runs later
        // from onRequestPermissionsResult.
        if (hasCameraPermission()) {
            startCamera();
        } else {
            requestCameraPermission();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when startCamera never ran, for example when permission was denied.
        if (analysisExecutor != null) {
            analysisExecutor.shutdown();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_CAMERA) {
            // Only the first grant result is checked because one permission was requested. An
            // empty array, as for an interrupted request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                permissionTip.setText("需要相机权限才能扫描");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finishWithResult clears the scan-line animation, so it is restarted only after a flagged
        // result. Clearing the flag also lets decodeFrame post a result again.
        if (resultFound) {
            startScanLineAnimation();
        }
        resultFound = false;
    }

    private void startScanLineAnimation() {
        // X stays fixed while Y moves from the view's own position down by 30% of the parent's
        // height over 2000 ms, jumping back to the start each cycle.
        Animation startAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.3f);
        startAnimation.setDuration(2000);
        startAnimation.setRepeatCount(Animation.INFINITE);
        startAnimation.setRepeatMode(Animation.RESTART);
        scanLine.startAnimation(startAnimation);
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);
        // bindCamera reads analysisExecutor, so that field must be assigned before this listener
        // runs on the main thread.
        cameraProviderFuture.addListener(() -> bindCamera(cameraProviderFuture),
                ContextCompat.getMainExecutor(this));
        analysisExecutor = Executors.newSingleThreadExecutor();
    }

    private void bindCamera(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        try {
            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();


            // Preview and analysis both target 720x1280. CameraX chooses the closest size the
            // device supports.
            Preview preview = new Preview.Builder()
                    .setTargetResolution(new Size(720, 1280))
                    .build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());

            // KEEP_ONLY_LATEST drops frames that arrive while one is still open, so the decoder
            // always gets the newest frame.
            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setTargetResolution(new Size(720, 1280)) // 720p分辨率
                    .build();

            imageAnalysis.setAnalyzer(analysisExecutor, this::analyzeFrame);

            CameraSelector selector = CameraSelector.DEFAULT_BACK_CAMERA;
            // Earlier bindings are cleared first. Binding to this activity's lifecycle then starts
            // and stops the camera with it.
            cameraProvider.unbindAll();
            boundCamera = cameraProvider.bindToLifecycle(this, selector, preview, imageAnalysis);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void analyzeFrame(ImageProxy imageProxy) {
        if (analyzing) {
            return;
        }
        analyzing = true;
        try {
            // Plane 0 holds the luminance bytes. Its rowStride can exceed the width because of
            // padding, so rows are copied one at a time into a packed width×height array. Example:
            // with width 720 and rowStride 768, row 2 is read from offset 1536 and written at
            // offset 1440.
            ImageProxy.PlaneProxy plane = imageProxy.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int rowStride = plane.getRowStride();
            int frameWidth = imageProxy.getWidth();
            int frameHeight = imageProxy.getHeight();
            byte[] data = new byte[frameWidth * frameHeight];
            for (int row = 0; row < frameHeight; row++) {
                buffer.position(row * rowStride);
                buffer.get(data, row * frameWidth, frameWidth);
            }
            // From here decodeFrame owns the frame and closes it either directly or through the ML
            // Kit listeners.
            decodeFrame(data, imageProxy.getWidth(), imageProxy.getHeight(), imageProxy);
        } finally {
            analyzing = false;
        }
    }

    /**
     * Written by decodeFrame on the analysis thread and by decodeBitmap, read by decodeFrame and
     * by onResume.
     */
    private boolean resultFound = false;
    private String fromPage = null;

    private void returnNoQrCode() {
        // Returns a fixed marker string as an ordinary RESULT with RESULT_OK, so the caller tells
        // this case apart by the text alone.
        returnResult("AIOT-no-qrcode");
    }

    private void returnDecodedResult(Result result) {
        finishWithResult(result.getText());
    }

    private void finishWithResult(String rawResult) {
        scanLine.clearAnimation();
        returnResult(rawResult);
    }

    /**
     * Used when ZXing fails on a frame. The frame's rotation is passed so ML Kit sees the image
     * upright. A new client is built on every call, and the proxy must stay open until one of the
     * task listeners closes it.
     */
    private void scanBarcodes(ImageProxy imageProxy) {
        Image mediaImage = imageProxy.getImage();
        if (mediaImage != null) {
            InputImage image =
                    InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());

            com.google.mlkit.vision.barcode.BarcodeScanning.getClient(new com.google.mlkit.vision.barcode.BarcodeScannerOptions.Builder().setBarcodeFormats(256).build())
                    .process(image)
                    .addOnSuccessListener(barcodes -> onBarcodesDetected(imageProxy, barcodes))
                    .addOnFailureListener(e -> onBarcodeScanFailed(imageProxy, e));
        }
    }

    /**
     * Task listeners run on the main thread. The first barcode with a non-null raw value finishes
     * the activity and later ones are ignored. The frame is closed whether or not anything was
     * found.
     */
    private void onBarcodesDetected(ImageProxy imageProxy, List barcodes) {
        for (com.google.mlkit.vision.barcode.common.Barcode barcode : (List<com.google.mlkit.vision.barcode.common.Barcode>) barcodes) {
            if (barcode.getRawValue() != null) {
                finishWithResult(barcode.getRawValue());
                break;
            }
        }
        imageProxy.close();
    }

    private static void onBarcodeScanFailed(ImageProxy imageProxy, Exception e) {
        imageProxy.close();
        Log.e("aaaa", "Barcode detection failed", e);
    }

    /**
     * Decodes a gallery image. getPixels copies every ARGB pixel in row-major order with a stride
     * equal to the width, and ZXing then searches only for QR codes with TRY_HARDER.
     * MultiFormatReader.decode throws NotFoundException when it finds no code, so that case
     * reaches the catch block. Both failure paths show R.string.bw through IoCtrl.connect.
     */
    private void decodeBitmap(Bitmap bitmap) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap binaryBitmap =
                    new BinaryBitmap(new HybridBinarizer(source));

            MultiFormatReader reader = new MultiFormatReader();
            Map<DecodeHintType, Object> hints = new HashMap<>();
            hints.put(DecodeHintType.TRY_HARDER, true);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE));

            Result result = reader.decode(binaryBitmap, hints);

            if (result != null) {
                // Marks the result so onResume restarts the scan line if the activity comes back.
                resultFound = true;
                finishWithResult(result.getText());
            } else {
                IoCtrl.connect(this, getString(R.string.bw));
            }
        } catch (Exception e) {
            IoCtrl.connect(this, getString(R.string.bw));
            Log.i("aaaa", "qrcode解析失败: " + e.getMessage());
        }
    }

    private void onTorchClick(View view) {
        toggleTorch();
    }

    private void onGalleryClick(View view) {
        openGallery();
    }

    private void onNoQrCodeClick(View view) {
        returnNoQrCode();
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 200);
        Log.i("aaaa", "打开相册");
    }

    /**
     * The opposite of torchOn is requested before the flag flips. enableTorch returns a future, so
     * torchOn tracks the request, not a confirmed state.
     */
    private void toggleTorch() {
        if (boundCamera != null) {
            boundCamera.getCameraControl().enableTorch(!torchOn);
            torchOn = !torchOn;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // finish only schedules the close, so the request-code branches below still run
        // afterwards.
        if (requestCode != 200 && data == null) {
            finish();
        }
        Log.i("aaaa", "requestCode = " + requestCode);


        // Request code 200 comes from openGallery. A cancelled pick or null data leaves the
        // scanner running.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    try {
                        decodeBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData()));
                    } catch (Exception e) {
                        IoCtrl.connect(this, getString(R.string.bw));
                        Log.i("aaaa", "qrcode解析失败: " + e.getMessage());
                    }
                }
            }
        } else if (requestCode == 0) {

            if (data != null) {
                Bundle bundleeButler = data.getExtras();
                if (bundleeButler != null) {
                    String strFlag = bundleeButler.getString("cable_or_4g");
                    if ("1".equals(strFlag)) {

                        IpCamManager ipcamManager = IpCamManager.getInstance();
                        String devName = bundleeButler.getString("dev_name");
                        String did = bundleeButler.getString("did");
                        String devPw = bundleeButler.getString("dev_pwd");
                        String type = bundleeButler.getString("type");
                        // db_id is read as a long and narrowed to int for the HostDevBean
                        // constructor.
                        int devLocalId = (int) bundleeButler.getLong("db_id");
                        // In this branch the "_switch" preference is set for both known and new
                        // devices. The other branch sets it only for new devices.
                        CommUtils.putPrefInt(this, did + "_switch", 1);
                        HostDevBean dev = HostFragment.findDevice(did);

                        if (dev != null) {
                            if (ipcamManager.getP2pApi(did) == null) {
                                ipcamManager.initP2PApi(did);
                            }
                            // A reconnect with the stored did and pw starts only when online
                            // equals 3.
                            if (dev.online == 3) {
                                ipcamManager.connect(dev.did, dev.pw);
                            }
                        } else {
                            dev = new HostDevBean(devLocalId, devName, did, devPw, type);
                            HostFragment.devices.add(dev);
                            // A P2P type of 1 maps to the "ppcs" platform, and any other value
                            // maps to "other".
                            if (ipcamManager.getP2PTypeByID(did) == 1) {
                                dev.setPlatForm("ppcs");
                            } else {
                                dev.setPlatForm("other");
                            }
                            // Here model is set and connect is called only when no API existed yet
                            // for this did. An existing API gets neither.
                            if (ipcamManager.getP2pApi(did) == null) {
                                ipcamManager.initP2PApi(did);
                                ipcamManager.getP2pApi(did).model = 126;
                                ipcamManager.connect(did, devPw);
                            }
                        }
                        // Both flags are left for HostFragment to act on. The returned data is
                        // passed back with RESULT_CANCELED.
                        dev.isresetflag = true;
                        HostFragment.pendingToastFlag = 1;
                        setResult(RESULT_CANCELED, data);

                    } else {

                        IpCamManager ipcamManager = IpCamManager.getInstance();
                        String devName = bundleeButler.getString("dev_name");
                        String did = bundleeButler.getString("did");
                        String devPw = bundleeButler.getString("dev_pwd");
                        String type = bundleeButler.getString("type");
                        int devLocalId = (int) bundleeButler.getLong("db_id");
                        HostDevBean dev = null;
                        // Missing keys fall back to remoteid "-1", shareId 0, suitState "-2", and
                        // empty strings for bucketName and cloudswitch.
                        String tpnsstate = bundleeButler.getString("remoteid", "-1");

                        int remoteDeviceid = bundleeButler.getInt("shareId", 0);

                        String cloudstatus = bundleeButler.getString("suitState", "-2");

                        String bucketName = bundleeButler.getString("bucketName", "");
                        String cloudswitch = bundleeButler.getString("cloudswitch", "");

                        dev = HostFragment.findDevice(did);

                        if (dev != null) {
                            if (ipcamManager.getP2pApi(did) == null) {
                                ipcamManager.initP2PApi(did);
                            }
                            if (dev.online == 3) {
                                ipcamManager.connect(dev.did, dev.pw);
                            }
                        } else {
                            dev = new HostDevBean(devLocalId, devName, did, devPw, type);
                            CommUtils.putPrefInt(this, did + "_switch", 1);
                            HostFragment.devices.add(dev);
                            if (ipcamManager.getP2PTypeByID(did) == 1) {
                                dev.setPlatForm("ppcs");
                            } else {
                                dev.setPlatForm("other");
                            }
                            if (ipcamManager.getP2pApi(did) == null) {
                                ipcamManager.initP2PApi(did);
                            }
                            // Unlike the first branch, a new device is always connected here, even
                            // when its API already existed.
                            ipcamManager.connect(did, devPw);
                        }
                        // These fields are overwritten for both found and newly added devices.
                        dev.remoteId = tpnsstate;
                        dev.cloudstatus = cloudstatus;
                        dev.shareDeviceId = remoteDeviceid;
                        dev.bucketName = bucketName;
                        dev.isresetflag = true;
                        // An empty cloudswitch leaves the field unchanged. Non-numeric text makes
                        // parseInt throw NumberFormatException.
                        if (!cloudswitch.isEmpty()) {
                            dev.cloudswitch = Integer.parseInt(cloudswitch);
                        }

                        HostFragment.pendingToastFlag = 1;
                        setResult(RESULT_CANCELED, data);

                    }
                }
            } else {
                // With null data, finish was already requested by the check at the top.
                return;
            }
            finish();
        } else if (requestCode == 400) {
            // Request code 400 passes the returned data straight back as RESULT_CANCELED.
            setResult(RESULT_CANCELED, data);
            finish();
        }
    }

    /**
     * Every path that returns a value ends here: one "RESULT" string extra, RESULT_OK, then
     * finish.
     */
    private void returnResult(String rawResult) {
        Bundle resultBundle = new Bundle();
        resultBundle.putString("RESULT", rawResult);
        Intent intent = new Intent();
        intent.putExtras(resultBundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * TRY_HARDER trades speed for accuracy, and PURE_BARCODE tells ZXing the image holds only the
     * code. setHints stores the hints for the decodeWithState call below.
     */
    private void decodeFrame(byte[] data, int width, int height, ImageProxy imageProxy) {

        MultiFormatReader reader = new MultiFormatReader();

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");

        reader.setHints(hints);


        try {
            // Expand each luminance byte into an opaque grey ARGB pixel
            int[] pixels = new int[data.length];
            for (int i = 0; i < data.length; i++) {
                // Masking with 0xFF stops sign extension. For example, byte 0x80 (-128) becomes
                // 128 and gives pixel 0xFF808080 instead of filling the upper bits.
                pixels[i] = 0xFF000000 | ((data[i] & 0xFF) << 16) | ((data[i] & 0xFF) << 8) | (data[i] & 0xFF);
            }
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap bitmap =
                    new BinaryBitmap(new HybridBinarizer(source));


            // decodeWithState throws NotFoundException when no QR code is found, so most frames
            // take the catch path.
            Result result = reader.decodeWithState(bitmap);

            // The flag is set on the worker thread before posting, so later frames skip posting
            // until onResume clears it.
            if (result != null && !resultFound) {
                resultFound = true;
                runOnUiThread(() -> returnDecodedResult(result));
            }
            // Closing lets CameraX deliver the next frame. On the catch path the ML Kit listeners
            // close it instead.
            imageProxy.close();
        } catch (Exception e) {
            // ZXing failed on this frame; try the barcode scanner instead
            scanBarcodes(imageProxy);

            String errorMessage = "decodeQrCode err:" + e.getMessage();
            Log.e("aaaa", errorMessage);
        }
    }

}
