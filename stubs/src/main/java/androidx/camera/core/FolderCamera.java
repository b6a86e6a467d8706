// The camera device itself, in this stand-in for CameraX on a camera device (CameraX has no such
// class): the one camera, facing front, that ProcessCameraProvider binds use cases to.
// Its frames are the image files (jpg, jpeg, png, bmp, webp) of the folder named by the system
// property ponto.camera.frames, one file a frame in name order, read again for each frame so
// that the folder may change while the camera runs; with no property or no image there, a plain
// grey 640x480 frame. Frames are upright, so rotationDegrees is 0.
// While a bound use case's lifecycle owner is at least STARTED, the camera is OPEN and a
// background thread hands a frame about ten times a second to every bound ImageAnalysis
// analyzer, on its executor. Unbinding everything (or the owner's destruction) ends the thread;
// getCameraState reports OPEN and CLOSED.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Size;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class FolderCamera implements Camera, CameraControl, CameraInfo, LifecycleEventObserver {
    private static final String FRAMES_PROPERTY = "ponto.camera.frames";
    private static final long FRAME_INTERVAL_MS = 100;

    private final Map<UseCase, LifecycleOwner> bound = new LinkedHashMap<>();
    private final MutableLiveData<CameraState> state = new MutableLiveData<>(new CameraState(CameraState.Type.CLOSED));
    private volatile boolean open;
    private volatile long frameNumber;
    private Thread thread;

    /** On the main thread, as in CameraX. */
    public synchronized Camera bind(LifecycleOwner owner, List<UseCase> useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to create use case mediator with destroyed lifecycle.");
        }
        Bitmap frame = currentFrame();
        for (UseCase useCase : useCases) {
            bound.put(useCase, owner);
            useCase.camera = this;
            useCase.resolution = new Size(frame.getWidth(), frame.getHeight());
        }
        owner.getLifecycle().addObserver(this);
        update();
        if (thread == null) {
            thread = new Thread(this::stream, "FolderCamera");
            thread.setDaemon(true);
            thread.start();
        }
        return this;
    }

    public synchronized void unbindAll() {
        for (UseCase useCase : bound.keySet()) {
            useCase.camera = null;
        }
        bound.clear();
        update();
    }

    @Override
    public synchronized void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            for (Iterator<Map.Entry<UseCase, LifecycleOwner>> it = bound.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<UseCase, LifecycleOwner> entry = it.next();
                if (entry.getValue() == source) {
                    entry.getKey().camera = null;
                    it.remove();
                }
            }
        }
        update();
    }

    private void update() {
        boolean started = false;
        for (LifecycleOwner owner : bound.values()) {
            started |= owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }
        open = started;
        CameraState.Type type = started ? CameraState.Type.OPEN : CameraState.Type.CLOSED;
        if (state.getValue().getType() != type) {
            state.setValue(new CameraState(type));
        }
    }

    @Override
    public LiveData<CameraState> getCameraState() {
        return state;
    }

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public void startFocusAndMetering(FocusMeteringAction action) {
    }

    /** The frame that the camera sees now. */
    Bitmap currentFrame() {
        String folder = System.getProperty(FRAMES_PROPERTY);
        File[] files = folder == null ? null : new File(folder).listFiles(
                (dir, name) -> name.toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|bmp|webp)"));
        Bitmap frame = null;
        if (files != null && files.length > 0) {
            Arrays.sort(files);
            // Decoded from bytes: decodeFile needs java.io opened to Robolectric on the JDK.
            try {
                byte[] bytes = Files.readAllBytes(files[(int) (frameNumber % files.length)].toPath());
                frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IOException e) {
                // A file gone since the listing: the grey frame stands in for this one.
            }
        }
        if (frame == null) {
            frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.GRAY);
        }
        return frame;
    }

    private void stream() {
        while (true) {
            List<UseCase> useCases;
            synchronized (this) {
                if (bound.isEmpty()) {
                    thread = null;
                    return;
                }
                useCases = open ? new ArrayList<>(bound.keySet()) : new ArrayList<>();
            }
            List<ImageAnalysis> analyses = new ArrayList<>();
            for (UseCase useCase : useCases) {
                if (useCase instanceof ImageAnalysis && ((ImageAnalysis) useCase).analyzer != null) {
                    analyses.add((ImageAnalysis) useCase);
                }
            }
            if (!analyses.isEmpty()) {
                Bitmap frame = currentFrame();
                Size size = new Size(frame.getWidth(), frame.getHeight());
                // From ARGB ints, as a bitmap's own byte order differs by host (BGRA on the JVM).
                int[] pixels = new int[size.getWidth() * size.getHeight()];
                frame.getPixels(pixels, 0, size.getWidth(), 0, 0, size.getWidth(), size.getHeight());
                byte[] rgba = new byte[pixels.length * 4];
                for (int i = 0; i < pixels.length; i++) {
                    rgba[4 * i] = (byte) (pixels[i] >> 16);
                    rgba[4 * i + 1] = (byte) (pixels[i] >> 8);
                    rgba[4 * i + 2] = (byte) pixels[i];
                    rgba[4 * i + 3] = (byte) (pixels[i] >>> 24);
                }
                for (UseCase useCase : useCases) {
                    useCase.resolution = size;
                }
                for (ImageAnalysis analysis : analyses) {
                    deliver(analysis, new Frame(analysis, size, ByteBuffer.wrap(rgba)));
                }
                frameNumber++;
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                synchronized (this) {
                    thread = null;
                }
                return;
            }
        }
    }

    /** Skipped while the analyzer still holds its last frame, as with STRATEGY_KEEP_ONLY_LATEST. */
    private static void deliver(ImageAnalysis analysis, Frame frame) {
        Executor executor = analysis.executor;
        ImageAnalysis.Analyzer analyzer = analysis.analyzer;
        if (!analysis.frameOpen.compareAndSet(false, true)) {
            return;
        }
        try {
            executor.execute(() -> analyzer.analyze(frame));
        } catch (RejectedExecutionException e) {
            analysis.frameOpen.set(false);
        }
    }

    /** One RGBA_8888 frame for one analyzer: a single plane of tightly packed rows. */
    private static final class Frame implements ImageProxy, ImageProxy.PlaneProxy, ImageInfo {
        private final ImageAnalysis analysis;
        private final Size size;
        private final ByteBuffer buffer;
        private boolean closed;

        Frame(ImageAnalysis analysis, Size size, ByteBuffer buffer) {
            this.analysis = analysis;
            this.size = size;
            this.buffer = buffer;
        }

        @Override
        public int getWidth() {
            return size.getWidth();
        }

        @Override
        public int getHeight() {
            return size.getHeight();
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[]{this};
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }

        @Override
        public int getRotationDegrees() {
            return 0;
        }

        @Override
        public synchronized void close() {
            if (!closed) {
                closed = true;
                analysis.frameOpen.set(false);
            }
        }
    }
}
