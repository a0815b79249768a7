/*
 * Shows a live camera stream on a TextureView in one of three ways: JPEG frames are decoded to
 * bitmaps and painted on the view's canvas; H.264/H.265 frames go to a MediaCodec decoder that
 * renders straight onto the view's surface; or, in software mode, the same streams are piped
 * through FFmpeg and drawn as RGBA bitmaps. onFrameChange has to run after the surface texture is
 * available. It builds or reconfigures the decoder for the current mode and sets decoderReady,
 * which sendRawBuf checks before handing frames to setFramDaya. setDecodeMode clears decoderReady,
 * so frames are dropped until the next onFrameChange. Video size, play time, decode failures and
 * snapshots are reported to the CameraViewListener.
 */
package com.ixrelor.ipcam.lib.view.CameraOpenGLView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import com.antonkarpenko.ffmpegkit.FFmpegKit;
import com.antonkarpenko.ffmpegkit.FFmpegKitConfig;
import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.FrameData;
import com.ixrelor.ipcam.lib.control.FrameHeader;
import com.ixrelor.ipcam.lib.control.OpenGLCameraListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class TextureCameraView extends TextureView implements TextureView.SurfaceTextureListener, OpenGLCameraListener {
    private boolean autoSizeEnabled = false;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Only ever set to 1 by requestReset in the code shown here.
     */
    private int resetPending = 0;
    private MediaCodec decoder = null;
    /**
     * Counter used to build the presentation time of each frame queued to MediaCodec, advanced
     * once per queued input buffer.
     */
    private int frameCount = 1;
    /**
     * Gate for sendRawBuf: frames are decoded only while this is true. It is set at the end of a
     * successful onFrameChange and cleared by every reset, mode change or decoder rebuild.
     */
    private boolean decoderReady = false;
    private boolean videoH265 = false;
    /**
     * Private copy of the last frame handed to setFramDaya, reallocated to the exact payload size
     * on every frame.
     */
    private byte[] frameBytes;
    /**
     * Becomes true once any frame has reached the surface, and stays true. Snapshot and capture
     * return null until then.
     */
    private boolean hasFrame = false;
    private int decodeErrorCount = 0;
    // 1 = hardware decoding (MediaCodec), 2 = software decoding (FFmpeg)
    private volatile int decodeMode = 1;
    private SoftDecoder softDecoder;
    /**
     * Set when a software session is requested, so that onShowVideo fires once, only after the
     * first FFmpeg frame is actually drawn.
     */
    private boolean softStartPending = false;
    private Surface outputSurface;
    /**
     * Null until the view's surface is available. The decoder paths refuse to start without it.
     */
    private SurfaceTexture surfaceTexture;
    private String did;

    private Context context;
    private boolean zoomSupported = true;
    private float panX = 0;
    private float panY = 0;
    private float zoomScale = 1;

    private float touchX = 0;
    private float touchY = 0;

    private final int resizeMessage = 100;

    private float defaultHeight = 300;
    /**
     * Set when a hardware decode fails and a listener is present. Cleared by onFrameChange. It is
     * not read anywhere in this class.
     */
    private boolean waitingForKeyFrame = false;

    public TextureCameraView(Context context) {
        super(context);
        this.context = context;
        this.setSurfaceTextureListener(this);
    }

    public TextureCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setSurfaceTextureListener(this);
    }
    private CameraViewListener cameraListener;
    /**
     * Wraps the view's SurfaceTexture in a Surface and configures a MediaCodec decoder to render
     * into it, so decoded frames reach the screen without a CPU copy. Any exception is only
     * logged, which can leave decoder null; decodeFrame then returns false for every frame.
     */
    private void createDecoder(int videoWidth, int videoHeight, SurfaceTexture mSurface, boolean ish265, boolean isMjpeg) {
        
        try {

            outputSurface = new Surface(mSurface);
            Log.i("TextureCameraView", "mOutputSurface:" + outputSurface);
            // The same MIME string is chosen for the codec and the format: "video/mpeg2" for the
            // MJPEG flag, otherwise "video/hevc" or "video/avc".
            decoder = MediaCodec.createDecoderByType(isMjpeg ? "video/mpeg2" : (ish265 ? "video/hevc" : "video/avc"));
            MediaFormat format = MediaFormat.createVideoFormat(isMjpeg ? "video/mpeg2" : (ish265 ? "video/hevc" : "video/avc"), videoWidth, videoHeight);
            // The "profile" key is set only for AVC. HEVC and the MJPEG MIME are configured with
            // size alone.
            if (!ish265 && !isMjpeg) {
                format.setInteger("profile", 2);
            }
            // Passing outputSurface makes the codec render into the view. No crypto session and no
            // encoder flag are used.
            decoder.configure(format, outputSurface, null, 0);
            decoder.start();
        } catch (Exception e) {
            Log.i("TextureCameraView", "createMeadiaCodec error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Computes a letterboxed destination rectangle that fits the image inside the view without
     * stretching. For example, a 1920x1080 image in a 1000x1000 view has ratio 1.78 > 1, giving
     * dstH 562, offsetY 219 and rect (0,219,1000,781). A 720x1280 image gives dstW 562 and rect
     * (219,0,781,1000). Equal ratios fill the whole view.
     */
    private Rect computeDrawRect(int imageW, int imageH) {
        int w = getWidth();
        int h = getHeight();
        // Before the first layout pass getWidth/getHeight are 0, so the measured size is tried
        // instead.
        if (w <= 0 || h <= 0) {
            // 兜底：避免 getWidth/getHeight 还没算完
            w = getMeasuredWidth();
            h = getMeasuredHeight();
        }

        // When either size is still unknown, it returns the image's own size at the origin,
        // clamped to at least 1x1, so drawBitmap always gets a non-empty rectangle.
        if (imageW <= 0 || imageH <= 0 || w <= 0 || h <= 0) {
            return new Rect(0, 0, Math.max(1, imageW), Math.max(1, imageH));
        }

        float imageRatio = (float) imageW / (float) imageH;
        float viewRatio  = (float) w / (float) h;

        int left = 0, top = 0, right = w, bottom = h;

        if (imageRatio > viewRatio) {
            // 图片更“宽”，为了不拉伸，按宽度适配，上下留黑边
            int dstW = w;
            int dstH = (int) (dstW / imageRatio);
            int offsetY = (h - dstH) / 2;
            top = offsetY;
            bottom = offsetY + dstH;
        } else if (imageRatio < viewRatio) {
            // 图片更“高”，按高度适配，左右留黑边
            int dstH = h;
            int dstW = (int) (dstH * imageRatio);
            int offsetX = (w - dstW) / 2;
            left = offsetX;
            right = offsetX + dstW;
            bottom = dstH;
        }

        return new Rect(left, top, right, bottom);
    }
    /**
     * Reuses the existing codec and output surface for a new size or codec type: reset puts the
     * codec back in its uninitialized state so it can be configured again. It does nothing if no
     * codec has been created yet, and errors are only logged.
     */
    private void reconfigDecoder(int videoWidth, int videoHeight, boolean ish265, boolean isMjpeg) {
        try {
            if (decoder != null) {
                Log.i("TextureCameraView", "OLD:" + this.videoWidth + "NEW:" + videoWidth);
                 decoder.reset();
                MediaFormat format = MediaFormat.createVideoFormat(isMjpeg ? "video/mpeg2" : (ish265 ? "video/hevc" : "video/avc"), videoWidth, videoHeight);
                decoder.configure(format, outputSurface, null, 0);
                decoder.start();
                Log.i("TextureCameraView", "reConfigDecoder start:");
            }
        } catch (Exception e) {
            Log.e("TextureCameraView", "reConfigDecoder error:" + e);
        }
    }


    public int getDecodeMode() {
        return decodeMode;
    }

    /**
     * Called when the stream's format is known or changes. It prepares the matching decode path
     * and records the video size. It returns false, leaving decoderReady false, only when a
     * decoder path needs the surface and it is not available yet.
     */
    @Override
    public boolean onFrameChange(Base_P2P_Api para, int width, int height, boolean ish265,boolean isMjpeg) {
        did = para.base_did;
        decoderReady = false;
        videoH265 = ish265;
        Log.i("TextureCameraView", "onFrameChange did:" + did + " mode:" + decodeMode + " width:" + width + " height:" + height + " ish265:" + ish265 + " isMjpeg:" + isMjpeg + " surfaceReady:" + (surfaceTexture != null));
        // MJPEG needs no decoder object here. Only the size is stored, the listener is told, and
        // frames are accepted at once.
        if (isMjpeg) {
            this.videoWidth = width;
            this.videoHeight = height;
            if (this.autoSizeEnabled == true) {
                resizeHandler.sendEmptyMessage(resizeMessage);
            }
            if (cameraListener != null && decodeMode != 2) {
                cameraListener.onShowVideo(this.videoWidth, this.videoHeight);
            }
            decoderReady = true;
            waitingForKeyFrame = false;
            return true;
        }
        // Software mode. Any hardware codec and its Surface are released first, because the
        // software path draws with lockCanvas on the same view.
        if (decodeMode == 2) {
            if (surfaceTexture == null) {
                Log.i("TextureCameraView", "soft decode init skipped: surfaceTexture is null did:" + did);
                return false;
            }
            if (decoder != null || outputSurface != null) {
                releaseGl();
            }
            if (softDecoder == null) {
                softDecoder = new SoftDecoder();
            }
            // A running FFmpeg session is restarted only when the size or codec changes, so
            // repeated calls with the same format keep the current pipes and threads.
            if (!softDecoder.isRunning() || softDecoder.frameWidth != width || softDecoder.frameHeight != height || softDecoder.isH265 != ish265) {
                softDecoder.start2(width, height, ish265);
            }
            softStartPending = true;
            Log.i("TextureCameraView", "soft decode start requested did:" + did + " width:" + width + " height:" + height + " ish265:" + ish265);
        } else {
            // Hardware mode creates the codec on the first call and afterwards reconfigures the
            // same instance.
            if (decoder == null) {
                if (surfaceTexture == null) {
                    return false;
                }
                createDecoder(width, height, surfaceTexture, ish265,isMjpeg);
            } else {
                reconfigDecoder(width, height, ish265,isMjpeg);
            }
        }
        // The stored size is used later by the resize handler, by error recovery in decodeFrame
        // and by snapshots.
        this.videoWidth = width;
        this.videoHeight = height;

        if (this.autoSizeEnabled == true) {
            resizeHandler.sendEmptyMessage(resizeMessage);
        }
        // In software mode onShowVideo is deferred to drawFrame, after the first picture is on
        // screen.
        if (cameraListener != null && decodeMode != 2) {
            cameraListener.onShowVideo(this.videoWidth, this.videoHeight);
        }
        decoderReady = true;
        waitingForKeyFrame = false;
        return true;
    }

    /**
     * Only stores the texture for the decoders. The surface size is written into
     * videoWidth/videoHeight and used until onFrameChange replaces it with the stream size.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i("onSurfaceTextureAvailab", "onSurfaceTextureAvailable => " + width + "------" + height);
        this.videoWidth = width;
        this.videoHeight = height;
        surfaceTexture = surface;
    }

    /**
     * Returning false tells TextureView not to release the SurfaceTexture itself on destruction.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i("onSurfaceTextureAvailab", "onSurfaceTextureDestroyed => ");
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.i("onSurfaceTextureAvailab", "onSurfaceTextureSizeChanged => " + width + "------" + height);
    }

    /**
     * Called each time a new image is shown on the texture. This is what lets snapshots succeed in
     * hardware mode.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        Log.i("onSurfaceTextureAvailab", "onSurfaceTextureUpdated => ");
        hasFrame = true;
    }

    public void onDeviceState(Base_P2P_Api api, boolean online) {

    }

    /**
     * Clears decoderReady, so incoming frames are dropped until the next onFrameChange.
     */
    public void requestReset() {
        resetPending = 1;
        decoderReady = false;
    }

    /**
     * Also stops frame decoding until the next onFrameChange, as the decoder may belong to a
     * previous device id.
     */
    public void updateDid(Base_P2P_Api api) {
        did = api.base_did;
        decoderReady = false;
    }

    @Override
    public void refreshDid(String value) {
        this.did = value;
    }

    /**
     * Feeds one compressed frame to MediaCodec and renders at most one decoded output buffer per
     * call. Each wait is capped at 33000 microseconds. It returns true whenever a codec exists and
     * no exception occurs, even if no input slot was free and the frame was skipped. It returns
     * false when no codec exists or the codec throws.
     */
    public boolean decodeFrame(byte[] buf, int offset, int length) {
        try {
            if (decoder != null) {
                // If no input buffer frees up within 33 ms, the frame is not queued, but the
                // output side is still drained below.
                int inIndex = decoder.dequeueInputBuffer(33000);
                if (inIndex >= 0) {
                    ByteBuffer buffer = decoder.getInputBuffers()[inIndex];
                    ((Buffer) buffer).clear();
                    buffer.put(buf, offset, length);
                    // Byte 4 is read as the NAL header after a 4-byte start code. Type 7 is the
                    // H.264 sequence parameter set, so a frame starting with SPS is flagged as a
                    // key frame.
                    int flags = (buf[4] & 0x1f) == 0x07 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    // Timestamps advance 33000 µs per frame, about 30 fps. For example, frameCount
                    // 3 gives a presentation time of 99000 µs.
                    decoder.queueInputBuffer(inIndex, 0, length, (long) frameCount * 33000, flags);
                    frameCount++;
                }
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Rendering with true sends the decoded buffer to the output surface. Negative
                // results (format change, try again) are ignored.
                int outIndex = decoder.dequeueOutputBuffer(bufferInfo, 33000);
                if (outIndex >= 0) {
                    decoder.releaseOutputBuffer(outIndex, true);
                }
                return true;
            }
        } catch (Exception e) {
            // In software mode a codec exception only fails this frame, and no rebuild is
            // attempted.
            if (decodeMode == 2) {
                Log.e("TextureCameraView", "onframe decode err(soft mode):" + e);
                return false;
            }
            // The counter is reset to 0 right after it reaches 1, so every hardware exception
            // takes this rebuild path while decoderReady is true.
            decodeErrorCount++;
            if (decodeErrorCount == 1) {
                Log.i("TextureCameraView", "-------decoder error , call reConfigDecoder(w,h),flg_mediacode_init_over:" + decoderReady);
                decodeErrorCount = 0;
                if (decoderReady) {
                    decoderReady = false;
                    releaseGl();
                    // The codec is rebuilt off the calling thread with the last known size and
                    // codec type. Frames arriving meanwhile are dropped by sendRawBuf, because
                    // decoderReady stays false until the new codec has started.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            createDecoder(videoWidth, videoHeight, surfaceTexture, videoH265, false);
                            decoderReady = decoder != null;
                        }
                    }).start();
                }
            }
            Log.e("TextureCameraView", "onframe decode err:" + e);
        }
        return false;
    }

    /**
     * Receives every frame for this view. JPEG frames are painted immediately with the canvas, and
     * all other frames go through the decoder paths only when decoderReady is set.
     */
    @Override
    public void sendRawBuf(Base_P2P_Api para, FrameData yuvData) {
        FrameHeader frameHeader = yuvData.d;
        // stream type 4 carries JPEG frames that are drawn directly
        if(frameHeader.a == 4){
            // Without an available surface, lockCanvas cannot succeed, so JPEG frames are ignored
            // until the surface exists.
            if(surfaceTexture != null)
            {
                if(cameraListener != null)
                {
                    cameraListener.onPlayTime(frameHeader.e);
                }

                // Bytes are decoded from offset 0 for the stored payload length. An undecodable
                // JPEG or an unavailable canvas drops the frame silently.
                Bitmap bmp = BitmapFactory.decodeByteArray(yuvData.e, 0, yuvData.f);
                if(bmp == null)
                {
                    return;
                }
                Canvas canvas = this.lockCanvas();
                if(canvas == null)
                {
                    return;
                }
                Paint p = new Paint();
                Rect srcRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

                // The source rect's right/bottom equal the bitmap's width and height, so the frame
                // is letterboxed to the view.
                Rect dstRect = computeDrawRect(srcRect.right, srcRect.bottom);
                canvas.drawBitmap(bmp, srcRect, dstRect, p);
                this.unlockCanvasAndPost(canvas);
            }
        }else
        {
            // Frames that arrive before onFrameChange completes, or during a reset or rebuild, are
            // logged and discarded.
            if (decoderReady) {
                if (para != null) {
                    setFramDaya(yuvData);
                }
            } else {
                Log.i("TextureCameraView","sendRawBuf-------else---did = "+para.base_did);
            }
        }
    }

    /**
     * Switches between hardware decoding (1) and software decoding (2). Any other value maps to 1.
     * It does not start or rebuild a decoder: decoderReady is cleared, and the next onFrameChange
     * performs the switch.
     */
    public void setDecodeMode(int decodeMode) {
        int target = decodeMode == 2
                ? 2
                : 1;
        Log.i("TextureCameraView", "setDecodeMode did:" + did + " oldMode:" + this.decodeMode + " newMode:" + target + " thread:" + Thread.currentThread().getName());
        if (this.decodeMode == target) {
            return;
        }
        this.decodeMode = target;
        this.decoderReady = false;
        // Entering software mode only creates the helper. Its FFmpeg session starts in
        // onFrameChange. Leaving software mode stops the session but keeps the object.
        if (this.decodeMode == 2) {
            if (softDecoder == null) {
                softDecoder = new SoftDecoder();
            }
        } else if (softDecoder != null) {
            softDecoder.stop();
        }
    }

    /**
     * Routes one compressed frame to the active decoder and reports the outcome: play time (header
     * field e) on success, onDecodeFailed with the device id on failure.
     */
    public void setFramDaya(FrameData yuvData) {
        // The copy is exactly f bytes long, so the decoder and the FFmpeg queue see only the
        // payload and not any extra capacity of the source array.
        frameBytes = new byte[yuvData.f];
        System.arraycopy(yuvData.e, 0, frameBytes, 0, yuvData.f);
        // In software mode success means only that the frame was queued for FFmpeg, not that it
        // was decoded.
        if (decodeMode == 2) {
            boolean queued = softDecoder != null && softDecoder.queueFrame(frameBytes);
            if (!queued && cameraListener != null) {
                cameraListener.onDecodeFailed(did);
            }
            if (queued && cameraListener != null) {
                cameraListener.onPlayTime(yuvData.d.e);
            }
            return;
        }
        boolean decodeFlg = decodeFrame(frameBytes, 0, frameBytes.length);
        // The key-frame wait flag is raised only when a listener exists.
        if (!decodeFlg) {
            if (cameraListener != null) {
                cameraListener.onDecodeFailed(did);
                waitingForKeyFrame = true;
            }
        } else {
            if (cameraListener != null) {
                cameraListener.onPlayTime(yuvData.d.e);
            }
        }
    }

    public void setIsSupportZoom(boolean isSupport) {
        zoomSupported = isSupport;
    }

    public void setOpenGLCamraInterface(CameraViewListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    /**
     * Runs software decoding as one FFmpeg session per start2. A writer thread pushes queued
     * compressed frames into an input pipe, FFmpeg decodes them to raw RGBA on a core thread, and
     * a reader thread pulls fixed-size frames from an output pipe and posts them to the UI thread
     * for drawing. Every loop checks its session number, so threads of an old session exit once
     * stop or start2 has moved on.
     */
    private class SoftDecoder {
        /**
         * Shared stop signal for all three threads and for queueFrame. It is cleared by stop, by
         * FFmpeg exiting, or by a writer error.
         */
        private final AtomicBoolean running = new AtomicBoolean(false);
        /**
         * Holds at most 60 compressed frames. When it is full, queueFrame discards the oldest one.
         */
        private final LinkedBlockingDeque<byte[]> frameQueue = new LinkedBlockingDeque<>(60);
        private final AtomicLong sessionCounter = new AtomicLong(0);
        /**
         * Session the threads must match. Both start2 and stop take a fresh value from
         * sessionCounter, so an older session can never match again.
         */
        private volatile long activeSession = 0;
        private String inputPipePath;
        private String outputPipePath;
        private Thread coreThread;
        private Thread writerThread;
        private Thread readerThread;
        private Bitmap frameBitmap;
        private ByteBuffer pixelBuffer;
        public int frameWidth;
        public int frameHeight;
        public boolean isH265;
        /**
         * True while a drawFrame is queued or running on the UI thread, so at most one decoded
         * frame waits to be drawn at a time.
         */
        private final AtomicBoolean drawPending = new AtomicBoolean(false);

        /**
         * Returns a new FFmpegKit pipe path, or null if registration throws.
         */
        private String registerPipe() {
            try {
                return FFmpegKitConfig.registerNewFFmpegPipe(getContext());
            } catch (Throwable e) {
                Log.e("TextureCameraView", "registerPipe error:" + e);
                return null;
            }
        }

        /**
         * A null path is a no-op, so stop can be called before any pipe exists.
         */
        private void closePipe(String pipePath) {
            if (pipePath == null) {
                return;
            }
            try {
                FFmpegKitConfig.closeFFmpegPipe(pipePath);
                Log.i("TextureCameraView", "soft decode closePipe ok did:" + did + " pipe:" + pipePath);
            } catch (Throwable e) {
                Log.e("TextureCameraView", "closePipe error:" + e);
            }
        }

        /**
         * A session counts only while it is both running and still the active one.
         */
        private boolean isCurrentSession(long session) {
            return running.get() && activeSession == session;
        }

        /**
         * The FFmpeg arguments read raw H.264 or HEVC from the input pipe with minimal probing and
         * buffering, drop audio, subtitle and data streams, and write unscaled RGBA rawvideo to
         * the output pipe. With -vsync 0, frames pass through without duplication or dropping, so
         * each output frame is width*height*4 bytes.
         */
        private String buildCommand(boolean ish265) {
            return "-y -nostdin -loglevel error"
                    + " -fflags nobuffer+discardcorrupt+genpts+flush_packets"
                    + " -flags low_delay"
                    + " -probesize 100 -analyzeduration 0 -fpsprobesize 0 -max_delay 0"
                    + " -f " + (ish265 ? "hevc" : "h264")
                    + " -i " + inputPipePath
                    + " -an -sn -dn"
                    + " -threads 1"
                    + " -pix_fmt rgba"
                    + " -vsync 0"
                    + " -flush_packets 1"
                    + " -f rawvideo " + outputPipePath;
        }

        /**
         * Runs FFmpeg on the core thread until it exits.
         */
        private void runFfmpeg(String command, long session) {
            try {
                Log.i("TextureCameraView", "soft decode ffmpeg execute start did:" + did + " session:" + session + " cmd:" + command);
                // execute blocks until FFmpeg ends, for example when the input pipe closes.
                FFmpegKit.execute(command);
            } catch (Throwable e) {
                if (isCurrentSession(session)) {
                    Log.e("TextureCameraView", "ffmpeg execute error:" + e);
                }
            } finally {
                // Only the session still active may clear running. A stale session finishing late
                // therefore cannot stop a newer one.
                if (activeSession == session) {
                    running.set(false);
                }
                Log.i("TextureCameraView", "soft decode ffmpeg execute end did:" + did + " session:" + session + " activeSession:" + activeSession + " running:" + running.get());
            }
        }

        /**
         * Fills buffer with exactly length bytes. It returns false at end of stream, or when
         * running is cleared before the buffer is full.
         */
        private boolean readFully(InputStream inputStream, byte[] buffer, int length) throws IOException {
            int offset = 0;
            while (running.get() && offset < length) {
                int read = inputStream.read(buffer, offset, length - offset);
                if (read < 0) {
                    return false;
                }
                // A zero-byte read sleeps 1 ms instead of spinning.
                if (read == 0) {
                    SystemClock.sleep(1);
                    continue;
                }
                offset += read;
            }
            return offset == length;
        }

        /**
         * Runs on the UI thread. It converts one RGBA frame to a bitmap and paints it letterboxed
         * with the canvas.
         */
        private void drawFrame(long session, int width, int height, byte[] frameBuffer, int frameIndex) {
            try {
                // Frames from a stopped session, or arriving after the view is no longer
                // available, are skipped.
                if (!isCurrentSession(session) || !isAvailable()) {
                    Log.i("TextureCameraView", "soft decode draw skip did:" + did + " session:" + session + " running:" + running.get() + " available:" + isAvailable());
                    return;
                }
                // The bitmap and the direct buffer are reused across frames and recreated only
                // when the size changes. For example, 640x360 needs 921600 bytes.
                if (frameBitmap == null || frameBitmap.getWidth() != width || frameBitmap.getHeight() != height) {
                    frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    pixelBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
                    Log.i("TextureCameraView", "soft decode create bitmap did:" + did + " width:" + width + " height:" + height);
                }

                ((Buffer) pixelBuffer).clear();
                pixelBuffer.put(frameBuffer);
                ((Buffer) pixelBuffer).flip();
                // FFmpeg's rgba output is copied byte for byte into the ARGB_8888 bitmap. The
                // buffer is flipped so its limit equals the number of bytes written.
                frameBitmap.copyPixelsFromBuffer(pixelBuffer);

                Canvas canvas = lockCanvas();
                if (canvas == null) {
                    Log.i("TextureCameraView", "soft decode lockCanvas null did:" + did);
                    return;
                }
                Rect srcRect = new Rect(0, 0, width, height);
                Rect dstRect = computeDrawRect(width, height);
                canvas.drawBitmap(frameBitmap, srcRect, dstRect, null);
                unlockCanvasAndPost(canvas);
                hasFrame = true;

                // The deferred onShowVideo from onFrameChange fires here once, with the video size
                // stored by onFrameChange.
                if (softStartPending) {
                    softStartPending = false;
                    if (cameraListener != null) {
                        cameraListener.onShowVideo(videoWidth, videoHeight);
                    }
                }

                Log.i("TextureCameraView", "soft decode draw ok did:" + did + " frameIndex:" + frameIndex + " width:" + width + " height:" + height + " dest:" + dstRect.width() + "x" + dstRect.height());
            } catch (Exception e) {
                Log.e("TextureCameraView", "soft decode draw error:" + e);
            }
        }

        /**
         * Hands a decoded frame to the UI thread.
         */
        private void postFrame(byte[] frameBuffer, int width, int height, int frameIndex, long session) {
            // A frame that comes while the last one is still waiting to be drawn is dropped; the
            // one posted is a copy, so the reader cannot overwrite it while it is drawn.
            if (!drawPending.compareAndSet(false, true)) {
                return;
            }
            // The reader reuses frameBuffer for its next read, so the posted frame must be a
            // separate copy.
            final byte[] copy = frameBuffer.clone();
            // If post fails, the flag is cleared at once. Otherwise it is cleared in the finally
            // block, even if drawFrame throws.
            if (!post(() -> { try { drawFrame(session, width, height, copy, frameIndex); } finally { drawPending.set(false); } })) {
                drawPending.set(false);
            }
        }

        /**
         * Starts a new session: any previous one is stopped first. If either pipe cannot be
         * registered, it returns with running false, so queueFrame rejects frames and callers
         * report decode failures.
         */
        void start2(int frameWidth, int frameHeight, boolean ish265) {
            stop();
            // The session number is fixed before any thread starts, and each thread captures it.
            long session = sessionCounter.incrementAndGet();
            this.activeSession = session;
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            this.isH265 = ish265;
            inputPipePath = registerPipe();
            outputPipePath = registerPipe();
            if (inputPipePath == null || outputPipePath == null) {
                Log.e("TextureCameraView", "ffmpeg pipe create failed");
                return;
            }
            Log.i("TextureCameraView", "soft decode start did:" + did + " session:" + session + " width:" + frameWidth + " height:" + frameHeight + " inputPipe:" + inputPipePath + " outputPipe:" + outputPipePath + " isH265:" + ish265);
            // running must be true before the threads start, because each loop exits as soon as
            // isCurrentSession is false.
            running.set(true);
            String command = buildCommand(ish265);
            coreThread = new Thread(() -> runFfmpeg(command, session), "ffmpeg-soft-core");
            writerThread = new Thread(() -> writeLoop(session), "ffmpeg-soft-writer");
            readerThread = new Thread(() -> readLoop(session), "ffmpeg-soft-reader");
            coreThread.start();
            writerThread.start();
            readerThread.start();
        }

        /**
         * Writer thread: drains the frame queue into FFmpeg's input pipe, oldest frame first.
         */
        private void writeLoop(long session) {
            try {
                // Waits in 10 ms steps until both pipe paths exist, or until the session ends.
                while (isCurrentSession(session) && (inputPipePath == null || outputPipePath == null)) {
                    SystemClock.sleep(10);
                }
                if (!isCurrentSession(session) || inputPipePath == null) {
                    Log.i("TextureCameraView", "soft decode writeLoop exit early did:" + did + " session:" + session + " running:" + running.get() + " inputPipe:" + inputPipePath);
                    return;
                }
                Log.i("TextureCameraView", "soft decode writeLoop open inputPipe begin did:" + did + " inputPipe:" + inputPipePath);
                // Closing the stream at the end of the session ends FFmpeg's input.
                try (FileOutputStream inputStream = new FileOutputStream(inputPipePath)) {
                    Log.i("TextureCameraView", "soft decode writeLoop open inputPipe success did:" + did);
                    boolean first = true;
                    // Polls the queue every 2 ms instead of blocking, so a stop is noticed
                    // quickly.
                    while (isCurrentSession(session)) {
                        byte[] frame = frameQueue.pollFirst();
                        if (frame == null) {
                            SystemClock.sleep(2);
                            continue;
                        }
                        inputStream.write(frame);
                        // the first frame is written twice
                        if (first) {
                            inputStream.write(frame);
                            first = false;
                        }
                        Log.i("TextureCameraView", "soft decode write ok did:" + did + " frameLen:" + frame.length + " queueSize:" + frameQueue.size());
                    }
                }
            } catch (Exception e) {
                // Any write failure in the current session ends it. A broken pipe is logged
                // separately because it follows FFmpeg exiting.
                if (isCurrentSession(session)) {
                    String message = String.valueOf(e.getMessage());
                    if (message.contains("Broken pipe") || String.valueOf(e).contains("EPIPE")) {
                        Log.e("TextureCameraView", "soft decode writeLoop broken pipe, ffmpeg likely exited did:" + did + " err:" + e);
                    } else {
                        Log.e("TextureCameraView", "soft decode writeLoop error:" + e);
                    }
                    running.set(false);
                }
            }
        }

        /**
         * Reader thread: cuts FFmpeg's RGBA output into whole frames and passes each one to
         * postFrame.
         */
        private void readLoop(long session) {
            try {
                while (isCurrentSession(session) && outputPipePath == null) {
                    SystemClock.sleep(10);
                }
                // Without a positive size there is no fixed frame length to read, so the loop
                // exits.
                if (!isCurrentSession(session) || outputPipePath == null || frameWidth <= 0 || frameHeight <= 0) {
                    Log.i("TextureCameraView", "soft decode readLoop exit early did:" + did + " session:" + session + " running:" + running.get() + " outputPipe:" + outputPipePath + " width:" + frameWidth + " height:" + frameHeight);
                    return;
                }
                // One RGBA frame is 4 bytes per pixel. For example, 1280x720 gives 3686400 bytes.
                int frameSize = frameWidth * frameHeight * 4;
                byte[] frameBuffer = new byte[frameSize];
                Log.i("TextureCameraView", "soft decode readLoop open outputPipe begin did:" + did + " outputPipe:" + outputPipePath + " frameSize:" + frameSize);
                // Files and Paths need API level 26. Below that, no frames are read and nothing is
                // drawn.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try (InputStream inputStream = Files.newInputStream(Paths.get(outputPipePath))) {
                        Log.i("TextureCameraView", "soft decode readLoop open outputPipe success did:" + did);
                        int frameIndex = 0;
                        Log.i("TextureCameraView", "soft decode readLoop start did:" + did + " outputPipe:" + outputPipePath + " frameSize:" + frameSize);
                        while (isCurrentSession(session)) {
                            // When a full frame is not read, the loop waits 2 ms and tries again
                            // while the session lasts.
                            if (!readFully(inputStream, frameBuffer, frameSize)) {
                                Log.i("TextureCameraView", "soft decode readLoop no full frame did:" + did + " frameIndex:" + frameIndex);
                                SystemClock.sleep(2);
                                continue;
                            }
                            frameIndex++;
                            Log.i("TextureCameraView", "soft decode read frame ok did:" + did + " frameIndex:" + frameIndex + " frameSize:" + frameSize);
                            // Frames read while a draw is still pending are dropped in postFrame.
                            postFrame(frameBuffer, frameWidth, frameHeight, frameIndex, session);
                        }
                    }
                }
            } catch (Exception e) {
                if (isCurrentSession(session)) {
                    Log.e("TextureCameraView", "soft decode readLoop error:" + e);
                }
            }
        }

        /**
         * Ends the current session. It clears running, advances activeSession so every thread of
         * the old session fails isCurrentSession, empties the queue, closes both pipes and
         * interrupts the threads. The bitmap and buffer are dropped, so the next session
         * reallocates them.
         */
        void stop() {
            Log.i("TextureCameraView", "soft decode stop begin did:" + did + " running:" + running.get() + " queueSize:" + frameQueue.size() + " thread:" + Thread.currentThread().getName());
            running.set(false);
            activeSession = sessionCounter.incrementAndGet();
            frameQueue.clear();
            closePipe(inputPipePath);
            closePipe(outputPipePath);
            inputPipePath = null;
            outputPipePath = null;
            if (coreThread != null) {
                coreThread.interrupt();
                coreThread = null;
            }
            if (writerThread != null) {
                writerThread.interrupt();
                writerThread = null;
            }
            if (readerThread != null) {
                readerThread.interrupt();
                readerThread = null;
            }
            frameBitmap = null;
            pixelBuffer = null;
            Log.i("TextureCameraView", "soft decode stop end did:" + did + " thread:" + Thread.currentThread().getName());
        }

        /**
         * Adds a compressed frame for the writer. It returns false when no session is running or
         * the frame is null or empty. When the queue is full, the oldest frame is discarded to
         * make room.
         */
        boolean queueFrame(byte[] frame) {
            if (!running.get() || frame == null || frame.length == 0) {
                Log.i("TextureCameraView", "soft decode queueFrame drop did:" + did + " running:" + running.get() + " frameNull:" + (frame == null) + " frameLen:" + (frame == null ? 0 : frame.length));
                return false;
            }
            if (!frameQueue.offerLast(frame)) {
                frameQueue.pollFirst();
                boolean ok = frameQueue.offerLast(frame);
                Log.i("TextureCameraView", "soft decode queueFrame full, recycle oldest did:" + did + " frameLen:" + frame.length + " queueSize:" + frameQueue.size() + " ok:" + ok);
                return ok;
            }
            return true;
        }

        boolean isRunning() {
            return running.get();
        }
    }

    /**
     * Runs on the main looper, so layout changes from onFrameChange happen on the UI thread.
     */
    private final Handler resizeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == resizeMessage) {
                try {
                    // Keeps the video's aspect ratio at the configured width. For example,
                    // viewWidth 1080 with 1920x1080 video gives a height of 607.
                    viewHeight = (int) ((float) (videoHeight * viewWidth) / videoWidth);
                    setLayoutSize(viewWidth, viewHeight);
                } catch (Exception e) {
                }
            } else {
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Stops and discards the software decoder, then releases the output Surface and the
     * MediaCodec. One try covers all three steps.
     */
    public void releaseGl() {
        Log.i("TextureCameraView", "releaseGl begin did:" + did + " mode:" + decodeMode + " thread:" + Thread.currentThread().getName());
        try {
            if (softDecoder != null) {
                softDecoder.stop();
                softDecoder = null;
            }
            if (outputSurface != null) {
                outputSurface.release();
                outputSurface = null;
            }
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("TextureCameraView", "releaseGl end did:" + did + " mode:" + decodeMode + " thread:" + Thread.currentThread().getName());
    }

    public void setmCallback(ViewCallback mCallback) {

    }

    /**
     * Sets fixed layout dimensions and the auto-size flag. With the flag set, each onFrameChange
     * later recomputes the height from the video aspect ratio at this width.
     */
    public void setAutoSize(int width, int height, boolean isAutoSize) {
        viewWidth = width;
        viewHeight = height;
        autoSizeEnabled = isAutoSize;
        Log.i("onSurfaceTextureAvailab", "setAutoSize width:" + viewWidth + "--height:" + viewHeight);
        ViewGroup.LayoutParams para = getLayoutParams();
        if (para == null) {
            para = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        para.width = viewWidth;
        para.height = viewHeight;
        setLayoutParams(para);
        this.measure(viewWidth, viewHeight);
    }

    /**
     * Applies a fixed size through the layout params, creating WRAP_CONTENT params first if the
     * view has none yet.
     */
    public void setLayoutSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;

        ViewGroup.LayoutParams para = getLayoutParams();
        if (para == null) {
            para = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        para.width = viewWidth;
        para.height = viewHeight;
        setLayoutParams(para);
    }

    /**
     * Delivers a snapshot to the listener, or null if nothing has been shown yet. getBitmap(w, h)
     * scales the current texture content to the stored video size.
     */
    public void notifySnapshot() {
        if (hasFrame) {
            Bitmap bitmap = getBitmap(videoWidth, videoHeight);
            if (cameraListener != null) {
                cameraListener.onSnapshot(bitmap);
            }
        } else {
            if (cameraListener != null) {
                cameraListener.onSnapshot(null);
            }
        }
    }

    /**
     * Returns the current content at the view's own size, or null before the first frame.
     */
    public Bitmap captureBitmap() {
        if (hasFrame) {
            return getBitmap();
        }
        return null;
    }

    public interface ViewCallback {

    }

}
