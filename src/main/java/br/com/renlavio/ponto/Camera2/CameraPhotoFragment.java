/*
 * Shows a front-camera preview with an oval guide and takes one JPEG photo per tap, handing the
 * file or an error message to a CameraListener. onResume starts the camera and onPause stops it.
 * Starting needs the CAMERA permission and a session id from CameraResourceShared.INSTANCE,
 * retried once a second while none is given, and stopping hands that ownership back. A tap
 * animates the button, then, when a network is reported, checks the time from NTPServer against
 * the device clock and either opens PontoBloqueioNtpActivity or captures. The capture writes on a
 * single background executor, then returns to the UI thread, stops the camera and reports the file
 * after a short delay.
 */
package br.com.renlavio.ponto.Camera2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import br.com.renlavio.ponto.Funcoes.NTPServer;
import br.com.renlavio.ponto.R;
import br.com.renlavio.ponto.ReconhecimentoFacial.data.CameraResourceShared;
import br.com.renlavio.ponto.View.PontoBloqueioNtpActivity;

import com.google.common.util.concurrent.ListenableFuture;

import futura.android.util.br.FuncoesUteis;
import futura.android.util.br.customizacoes.OvalOverlayView;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fragment is the lifecycle owner of the bound preview and capture use cases, so CameraX also
 * follows its lifecycle besides the explicit start and stop calls.
 */
public class CameraPhotoFragment extends Fragment implements View.OnClickListener {
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final String FRAGMENT_DIALOG = "dialog";

    private PreviewView mPreviewView;
    private View mPictureButton;
    private View mCaptureFlashView;

    private ExecutorService mCameraExecutor;
    private ProcessCameraProvider mCameraProvider;
    private ImageCapture mImageCapture;
    private CameraListener mListener;
    /**
     * Set when a capture is started and cleared in both capture callbacks and in stopCamera, so a
     * second tap during a capture is ignored by capturePhoto.
     */
    private boolean mCaptureInProgress;

    /**
     * Every CameraResourceShared call in this class passes this same owner value, so acquire,
     * release and ownership checks all refer to one identity.
     */
    private final CameraResourceShared.CameraOwner mCameraOwner = CameraResourceShared.CameraOwner.PHOTO_CAPTURE;
    /**
     * Carries the one-second acquire retry and the delayed success report.
     * removeCallbacksAndMessages(null) on it cancels both at once.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the session id from the last successful tryAcquire and is cleared by stopCamera.
     */
    private Long mActiveSessionId;
    private static CameraPhotoFragment newInstance() {
        return new CameraPhotoFragment();
    }


    private static CameraPhotoFragment mInstance;

    /**
     * Lazily creates one static instance and returns that same fragment object on every later
     * call.
     */
    public static CameraPhotoFragment getInstance() {
        if(mInstance == null) {
            mInstance = CameraPhotoFragment.newInstance();
        }
        return mInstance;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_photo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mPictureButton = view.findViewById(R.id.picture);
        mPictureButton.setOnClickListener(this);
        // The button stays disabled until startCamera has bound the camera, so a tap cannot reach
        // capturePhoto before mImageCapture exists.
        setCaptureButtonEnabled(false);
        mPreviewView = view.findViewById(R.id.texture);
        mCaptureFlashView = view.findViewById(R.id.view_self_capture_flash);
        // One thread, so takePicture callbacks run one at a time off the main thread.
        // onDestroyView shuts it down and nulls it, which capturePhoto checks.
        mCameraExecutor = Executors.newSingleThreadExecutor();
        configureSelfOverlay(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Camera start and stop are paired with resume and pause, so the camera is released
        // whenever the fragment leaves the foreground.
        startCamera();
    }

    @Override
    public void onPause() {
        stopCamera();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Drops a pending acquire retry or success report before the views are nulled below.
        mMainHandler.removeCallbacksAndMessages(null);
        stopCamera();
        if (mCameraExecutor != null) {
            mCameraExecutor.shutdown();
            mCameraExecutor = null;
        }
        if (mPictureButton != null) {
            mPictureButton.animate().cancel();
            mPictureButton.setScaleX(1f);
            mPictureButton.setScaleY(1f);
        }
        if (mCaptureFlashView != null) {
            mCaptureFlashView.animate().cancel();
            mCaptureFlashView.setVisibility(View.GONE);
            mCaptureFlashView.setAlpha(0f);
        }
        // Views are nulled so that animation end actions and posted runnables still queued find
        // null and skip their work.
        mPreviewView = null;
        mPictureButton = null;
        mCaptureFlashView = null;
        super.onDestroyView();
    }

    private void configureSelfOverlay(View view) {
        final OvalOverlayView ovalOverlayView = view.findViewById(R.id.OvalOverlayView);
        // The post defers the sizing until after layout, when the overlay may have a real width
        // and height. Zero sizes fall back to the display metrics.
        if (ovalOverlayView == null) return;
        ovalOverlayView.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                int width = ovalOverlayView.getWidth() > 0 ? ovalOverlayView.getWidth() : getResources().getDisplayMetrics().widthPixels;
                int height = ovalOverlayView.getHeight() > 0 ? ovalOverlayView.getHeight() : getResources().getDisplayMetrics().heightPixels;
                // For a 1080 by 1920 view: 1080·1920·0.27·4 / (1.5π) ≈ 475,235, whose square root
                // gives a horizontal axis of about 689 and a vertical axis of about 1034. The
                // factor 4 makes these full axis lengths, since π·(689/2)·(1034/2) ≈ 0.27 of the
                // view area.
                float screenProportion = 0.27f;
                // Oval with axes (a, 1.5a) whose area covers screenProportion of the view
                float horizontalAxis = (float) Math.sqrt(width * height * screenProportion * 4.0 / (1.5 * Math.PI));
                float verticalAxis = 1.5f * horizontalAxis;
                ovalOverlayView.setOvalDimensions(horizontalAxis, verticalAxis);
            }
        });
    }

    /**
     * Returns early when the view is gone. Otherwise it asks for permission, waits for a session
     * id, or binds preview and capture asynchronously once the provider future completes on the
     * main executor.
     */
    private void startCamera() {
        Context context = getContext();
        if (context == null || mPreviewView == null) {
            return;
        }
        // Disabled here and only re-enabled after a successful bind, so each failure path leaves
        // the button off.
        setCaptureButtonEnabled(false);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Not again while the rationale or the denial dialog is showing.
            if (getChildFragmentManager().findFragmentByTag(FRAGMENT_DIALOG) == null) {
                requestCameraPermission();
            }
            return;
        }
        // A null id means the camera cannot be taken now. The retry below calls startCamera again
        // after one second, as long as the fragment is still added and its view exists.
        final Long sessionId = CameraResourceShared.INSTANCE.tryAcquire(mCameraOwner);
        if (sessionId == null) {
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded() || mPreviewView == null) return;
                    startCamera();
                }
            }, 1000L);
            return;
        }
        mActiveSessionId = sessionId;
        final ListenableFuture<ProcessCameraProvider> providerFuture =
                ProcessCameraProvider.getInstance(context.getApplicationContext());
        providerFuture.addListener(new Runnable() {
            @Override
            public void run() {
                // The listener may run after the fragment was paused or detached, so the captured
                // sessionId is checked against the current session before binding anything. On
                // mismatch the owner is force-released.
                if (!isAdded() || mPreviewView == null
                        || !CameraResourceShared.INSTANCE.isSession(mCameraOwner, sessionId)) {
                    CameraResourceShared.INSTANCE.forceRelease(mCameraOwner,
                            "PhotoCapture start cancelado");
                    return;
                }
                try {
                    ProcessCameraProvider cameraProvider = providerFuture.get();
                    CameraSelector cameraSelector = new CameraSelector.Builder()
                            .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                            .build();
                    int rotation = resolveRotation();
                    Preview preview = new Preview.Builder().setTargetRotation(rotation).build();
                    preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());
                    ImageCapture imageCapture = new ImageCapture.Builder()
                            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                            .setTargetRotation(rotation)
                            .build();
                    // The provider is process-wide, so any use cases already bound are removed
                    // before binding this fragment's preview and capture.
                    cameraProvider.unbindAll();
                    cameraProvider.bindToLifecycle(CameraPhotoFragment.this, cameraSelector, preview, imageCapture);
                    mCameraProvider = cameraProvider;
                    mImageCapture = imageCapture;
                    CameraResourceShared.INSTANCE.monitorarCamera(cameraProvider, cameraSelector);
                    setCaptureButtonEnabled(true);
                } catch (Exception e) {
                    setCaptureButtonEnabled(false);
                    CameraResourceShared.INSTANCE.forceRelease(mCameraOwner,
                            "Erro start photo: " + e.getMessage());
                    notifyError("Erro ao abrir camera. " + e.getMessage());
                }
            }
        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Clears capture state first, then releases the camera only if this owner still holds it. With
     * a known provider it unbinds at once. Without one, for example when startCamera's listener
     * has not run yet, it obtains the provider and unbinds in a listener.
     */
    private void stopCamera() {
        mMainHandler.removeCallbacksAndMessages(null);
        setCaptureButtonEnabled(false);
        mCaptureInProgress = false;
        mImageCapture = null;
        mActiveSessionId = null;
        // When another owner holds the camera, nothing is unbound here, so the other owner's bound
        // use cases are left untouched.
        if (!CameraResourceShared.INSTANCE.isOwner(mCameraOwner)) {
            mCameraProvider = null;
            return;
        }
        // The order is unbind, pararMonitoramento, a CLOSED status, then release. Any exception
        // turns into a forceRelease so ownership is still given up.
        if (mCameraProvider != null) {
            try {
                mCameraProvider.unbindAll();
                CameraResourceShared.INSTANCE.pararMonitoramento();
                CameraResourceShared.INSTANCE.updateCameraStatus(CameraState.Type.CLOSED);
                CameraResourceShared.INSTANCE.release(mCameraOwner);
            } catch (Exception e) {
                CameraResourceShared.INSTANCE.forceRelease(mCameraOwner, "Erro stop photo");
            }
            mCameraProvider = null;
            return;
        }
        // Without a context the provider cannot be obtained, so ownership is force-released
        // instead of unbinding.
        Context context = getContext();
        if (context == null) {
            CameraResourceShared.INSTANCE.forceRelease(mCameraOwner,
                    "PhotoCapture sem contexto no stop");
            return;
        }
        final ListenableFuture<ProcessCameraProvider> providerFuture =
                ProcessCameraProvider.getInstance(context.getApplicationContext());
        providerFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    // Ownership is checked again because it may have changed between scheduling
                    // this listener and running it.
                    if (!CameraResourceShared.INSTANCE.isOwner(mCameraOwner)) {
                        return;
                    }
                    providerFuture.get().unbindAll();
                    CameraResourceShared.INSTANCE.pararMonitoramento();
                    CameraResourceShared.INSTANCE.updateCameraStatus(CameraState.Type.CLOSED);
                    CameraResourceShared.INSTANCE.release(mCameraOwner);
                } catch (Exception e) {
                    CameraResourceShared.INSTANCE.forceRelease(mCameraOwner,
                            "Erro stop photo pendente: " + e.getMessage());
                }
            }
        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Uses the context's display from API 30 (R) onward and the WindowManager default display
     * below that. Any missing context, display or service gives ROTATION_0.
     */
    private int resolveRotation() {
        Context context = getContext();
        if (context == null) return Surface.ROTATION_0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return context.getDisplay() != null ? context.getDisplay().getRotation() : Surface.ROTATION_0;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm == null ? Surface.ROTATION_0 : wm.getDefaultDisplay().getRotation();
    }



    /**
     * Silently returns when there is no activity, the camera is not bound, or a capture is
     * running. A shut-down executor is reported as an error instead.
     */
    private void capturePhoto() {

        final Activity activity = getActivity();
        final ImageCapture imageCapture = mImageCapture;
        if (activity == null || imageCapture == null || mCaptureInProgress) {
            return;
        }
        if (mCameraExecutor == null) {
            notifyError("Camera indisponivel.");
            return;
        }

        // The flag and the disabled button are set before takePicture, so only one capture is in
        // flight until a callback clears it.
        mCaptureInProgress = true;
        setCaptureButtonEnabled(false);
        playCaptureFlashAnimation();
        // Rotation is read again at tap time, since the device may have turned after binding.
        imageCapture.setTargetRotation(resolveRotation());
        // A fresh UUID name per capture in the app's external files directory, so earlier photos
        // are never overwritten.
        final File file = new File(activity.getExternalFilesDir(null), FuncoesUteis.GetUUID() + ".jpg");
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();
        imageCapture.takePicture(
                outputFileOptions,
                mCameraExecutor,
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                        Activity uiActivity = getActivity();
                        if (uiActivity == null) return;
                        // The callbacks run on mCameraExecutor, so state and view changes are
                        // moved to the UI thread.
                        uiActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCaptureInProgress = false;
                                // stopCamera runs before the delayed post because it clears
                                // mMainHandler. Calling it afterwards would remove the success
                                // report. A pause or view destruction within the 600 ms still
                                // clears it.
                                stopCamera();
                                mMainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mListener != null) {
                                            mListener.onSucess(file);
                                        }
                                    }
                                }, 600L);
                            }
                        });
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        Activity uiActivity = getActivity();
                        if (uiActivity == null) return;
                        // On failure the camera stays bound and the button is re-enabled, so the
                        // user can tap again.
                        uiActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCaptureInProgress = false;
                                setCaptureButtonEnabled(true);
                                notifyError(exception.getMessage());
                            }
                        });
                    }
                }
        );
    }

    /**
     * Shows ConfirmationDialog when the system says a rationale is due; otherwise requests
     * directly. Both paths end in onRequestPermissionsResult with REQUEST_CAMERA_PERMISSION.
     */
    private void requestCameraPermission() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            new ConfirmationDialog().show(getChildFragmentManager(), FRAGMENT_DIALOG);
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Exactly one granted result restarts the camera. An empty result array, as from an
            // interrupted request, takes the error dialog path like a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                ErrorDialog.newInstance("Permissao").show(getChildFragmentManager(), FRAGMENT_DIALOG);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.picture) {
            playCaptureButtonAnimation();

            // Without a reported network the time check is skipped and the photo is taken at once.
            if(FuncoesUteis.isConnectedToNetWork(getActivity())) {
                checkPontoBloqueioNTP();
            } else {
                capturePhoto();
            }
        }
    }

    private void playCaptureButtonAnimation() {
        // A disabled button gets no press animation. The animation still starts before the network
        // and time checks decide whether a capture happens.
        if (mPictureButton == null || !mPictureButton.isEnabled()) {
            return;
        }
        // Cancelling first lets rapid taps restart from the current scale instead of stacking
        // animations. The press shrinks to 86% in 70 ms and springs back in 120 ms.
        mPictureButton.animate().cancel();
        mPictureButton.animate()
                .scaleX(0.86f)
                .scaleY(0.86f)
                .setDuration(70)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (mPictureButton != null) {
                            mPictureButton.animate()
                                    .scaleX(1f)
                                    .scaleY(1f)
                                    .setDuration(120)
                                    .start();
                        }
                    }
                })
                .start();
    }

    private void playCaptureFlashAnimation() {
        if (mCaptureFlashView == null) {
            return;
        }
        mCaptureFlashView.animate().cancel();
        // The flash starts at 55% opacity and fades to zero in 260 ms, then is hidden so it no
        // longer covers the preview.
        mCaptureFlashView.setAlpha(0.55f);
        mCaptureFlashView.setVisibility(View.VISIBLE);
        mCaptureFlashView.animate()
                .alpha(0f)
                .setDuration(260)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (mCaptureFlashView != null) {
                            mCaptureFlashView.setVisibility(View.GONE);
                        }
                    }
                })
                .start();
    }

    private void checkPontoBloqueioNTP(){
        new AsyncTask<Void, Void, Date>() {
            @Override
            protected Date doInBackground(Void... voids) {
                // Runs on the thread pool. onPostExecute then runs on the main thread, where the
                // fragment and capture state can be touched.
                return NTPServer.Now();
            }

            @Override
            protected void onPostExecute(Date date) {

                // The screen was left while the time was being checked.
                if (!isAdded()) {
                    return;
                }

                // When the server time is null, the photo is captured as without a network.
                if(date != null) {

                    long diferencaMinutos = NTPServer.getDiferencaInMinutes(date, Calendar.getInstance().getTime());

                    // Example: if getDiferencaInMinutes returns 2, PontoBloqueioNtpActivity opens
                    // with request code 3 and no photo is taken. A result of 1 or less captures.
                    if (diferencaMinutos > 1) {
                        Intent i = new Intent(getActivity(), PontoBloqueioNtpActivity.class);
                        startActivityForResult(i, 3);
                    } else{
                        capturePhoto();
                    }
                } else {
                    capturePhoto();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Null-safe because it is called from lifecycle and camera callbacks that may run after
     * onDestroyView.
     */
    private void setCaptureButtonEnabled(boolean enabled) {
        if (mPictureButton != null) {
            mPictureButton.setEnabled(enabled);
        }
    }

    private void notifyError(String message) {
        if (mListener != null) {
            // A listener, when set, takes the place of the Toast, and a null message is replaced
            // by a default text. The Toast path shows the message unchanged.
            mListener.onError(message == null ? "Erro ao capturar foto." : message);
            return;
        }
        Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    public void setListener(CameraListener listener){
         this.mListener = listener;
    }

    /**
     * onSucess receives the saved JPEG file after the camera has been stopped. onError receives
     * each message sent through notifyError.
     */
    public interface CameraListener{
         void onSave();
         void onSucess(File file);
         void onError(String error);
    }

    /**
     * Shown through the child fragment manager, so getParentFragment is the camera fragment. OK
     * re-requests the permission from that parent, so the result reaches its
     * onRequestPermissionsResult.
     */
    public static class ConfirmationDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Fragment parent = getParentFragment();
            return new AlertDialog.Builder(getActivity())
                    .setMessage("Permissao")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            parent.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel closes the whole host activity, since the camera screen
                            // cannot work without the permission.
                            Activity activity = parent.getActivity();
                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    })
                    .create();
        }
    }

    /**
     * The message is kept in the fragment arguments, so it is still available when the dialog is
     * recreated. OK finishes the host activity.
     */
    public static class ErrorDialog extends DialogFragment {
        private static final String ARG_MESSAGE = "message";

        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    })
                    .create();
        }
    }
}
