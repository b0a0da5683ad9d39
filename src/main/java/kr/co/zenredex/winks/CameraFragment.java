/*
 * Runs a camera screen. It opens the chosen camera on resume, hands it to a CameraPreview,
 * releases it on pause and captures a JPEG when the shutter button is tapped. A back-camera shot
 * goes through the preview's focus step, whose callback calls takePicture, while the front camera
 * shoots at once. The JPEG callback saves the file under the public Pictures/wink folder, tags its
 * EXIF orientation from the latest sensor angle, requests a media scan and restarts the preview.
 * mProcessPicture is set when a capture starts and cleared only at the end of that callback, so
 * captures cannot overlap, and a pinch gesture sets the preview zoom and draws a ring indicator
 * over it.
 */
package kr.co.zenredex.winks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraFragment extends Fragment {

	private static final String TAG = CameraFragment.class.getSimpleName();
		
	private Context mContext;
	private Handler mHandler;

	// Layout
	private FrameLayout mFrameLayout;
	private View mProgressContainer;
	private ImageView mCameraImageView;
	
	// Zoom indicator drawing, mCameraImageView size 
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private int mImageHeight = 0;
	private int mImageWidth = 0;

	// Preview 
	private SurfaceView mSurfaceView;
	private SurfaceHolder mHolder;
	private CameraPreview mPreview;
	
	// Camera 
	private Camera mCamera;
	/**
	 * Start time of the last back-camera focus-then-shoot attempt; focusAndTakePicture lets a new
	 * attempt through once 10 s have passed, even if a capture still looks busy.
	 */
	private long mShutterTime = 0;
	private boolean mProcessPicture = false;
	private int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	private String mCameraFlashMode = Camera.Parameters.FLASH_MODE_OFF;
	private static final int FOCUS_NONE = 0, FOCUS_FAIL = 1, FOCUS_DONE = 2;
	/**
	 * Result of the last focus attempt: FOCUS_NONE while waiting, then FOCUS_DONE or FOCUS_FAIL as
	 * set by mCallback.
	 */
	private int mFocusState = FOCUS_FAIL;
	/**
	 * Pinch zoom factor, held between 1 and 4 once a pinch runs; it starts at 0, which the first
	 * onScale multiplies and then clamps up to 1.
	 */
	private float zoomRange = 0;
	
	// Activity callback interface 
	private CameraActivity.CameraFragmentCallback mActivityCb = null;
	
	// Gesture detector 
	private ScaleGestureDetector mScaleGestureDetector;
	/**
	 * Counts finished pinches so that a delayed hide can tell whether a newer pinch ended after it
	 * was posted.
	 */
	private int mScaleEndCount = 0;
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scaleFactor = detector.getScaleFactor();
			zoomRange *= scaleFactor;
			// Example: a factor of 3.5 scaled by 1.5 gives 5.25, which is held at 4.
			zoomRange = Math.max(1, Math.min(zoomRange, 4));

			// Maps the 1..4 factor onto 0..1 for the preview, e.g. a factor of 2.5 gives 0.5.
			float normRange = (zoomRange-1) / 3;
			mPreview.setZoom(normRange);
			
	        // Clears the 512x512 bitmap, redraws the fixed inner ring (radius 100) and outer ring
	        // (radius 250), then draws a thicker ring between them whose radius grows with zoom:
	        // 0.5 gives 100 + 75 = 175.
	        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	        Paint paint = new Paint();
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
	    	paint.setARGB(0x80, 0xff, 0xff, 0xff);
	    	paint.setStrokeWidth(1);
	        mCanvas.drawCircle(255, 255, 100, paint);
	        mCanvas.drawCircle(255, 255, 250, paint);

	    	paint.setStrokeWidth(3);
	        mCanvas.drawCircle(255, 255, 100+(150*normRange), paint);

	        mCameraImageView.setVisibility(View.VISIBLE);
	        mCameraImageView.setImageDrawable(new BitmapDrawable(getResources(), mBitmap));
	        mCameraImageView.invalidate();
	        
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mScaleEndCount += 1;
			
	        // Each pinch end posts a hide after 1 s that carries the count at that moment. Only
	        // the newest pending hide still matches mScaleEndCount, so a new pinch within the
	        // second keeps the ring showing.
	        mHandler.postDelayed(new Runnable() {
	        	private int _scaleEnd = mScaleEndCount;
	        	
				@Override
				public void run() {
					if (_scaleEnd == mScaleEndCount) {
						mCameraImageView.setVisibility(View.INVISIBLE);
					}
				}
	        }, 1000);
		}	
	}
	
    // OrientationEventListener
    private int mOrientation = 0;
    private OrientationEventListener mOrientationEventListener;
    
	
    /**
     * Show the progress view when the shutter fires.
     */
    private final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        	mProgressContainer.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Handles data for jpeg picture.
     */
    private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {

    	public void onPictureTaken(byte[] data, Camera camera) {
            // Stop camera.
        	Log.d(TAG, "mJpegCallback");
            // The preview stays stopped while the file is written and is started again at the end
            // of this callback.
            camera.stopPreview();

    		File imgfile = null;
    		FileOutputStream os = null;
    		boolean success = true;

    		try {
    			imgfile = createImageFile();
    			os = new FileOutputStream(imgfile);
    			os.write(data);
    		} catch (Exception e) {
    			Log.e(TAG, "Error writing to file " + imgfile.toString(), e);
    			success = false;
    		} finally {
    			if (os != null) {
    				try {
    					os.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    		
    		try {
				// Orientation is written after the file is closed, using the last sensor angle; an
				// IOException here is only logged and the saved file is kept.
				int rot = orientationToRotate(mOrientation);
				Log.d(TAG,"Rot:"+rot+" "+mOrientation);
				ExifInterface exif = new ExifInterface(imgfile.getAbsolutePath());
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(rot));
				exif.saveAttributes();
			} catch (IOException e) {
				e.printStackTrace();
			}

    		// A media scan is requested only when the JPEG bytes were written, so only a saved
    		// picture is offered to the media store.
    		if (success) {
    			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    			intent.setData(Uri.fromFile(imgfile));
    			mContext.sendBroadcast(intent);
    			Log.i(TAG, "jpg saved at " + imgfile.toString());
    		}
    		mProgressContainer.setVisibility(View.INVISIBLE);
            // Restart the camera.
    		camera.cancelAutoFocus();
    		camera.startPreview();
    		// Clearing the flag last lets takePicture accept the next shot.
    		mProcessPicture = false;
        }
    };

	private File createImageFile() throws IOException {
		// Names have one-second resolution, so a later shot within the same second gets a numbered
		// name rather than overwriting the first.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "IMG_" + timeStamp;
		File storageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "wink");
		// A failed mkdirs is only logged; the path inside the folder is still returned.
		if (!storageDir.exists()) {
			if (!storageDir.mkdirs()) {
	    		Log.e(TAG, "failed to create directory");
			}
		}
		File imgfile = new File(	storageDir.getPath() + 
									File.separator+imageFileName+".jpg");
		for (int i = 1; imgfile.exists(); i++) {
			imgfile = new File(storageDir.getPath() + File.separator+imageFileName+"_"+i+".jpg");
		}
		return imgfile;
	}

    /**
     * Maps a sensor angle in degrees to an EXIF orientation by 90-degree sectors centred on 90,
     * 180 and 270. For example, 100 falls in (45,135] and gives ROTATE_180. Angles from 0 to 45,
     * angles above 315 and the -1 reported when the device lies flat take the last branch. The 180
     * and 0 sectors also depend on whether the back or the front camera is in use.
     */
    private int orientationToRotate(int orientation) {
    	int or,rot;
    	
    	if ((orientation > 90-45) && (orientation <= 90+45)) {
    		or = ExifInterface.ORIENTATION_ROTATE_180;
    	} else if ((orientation > 180-45) && (orientation <= 180+45)) {
    		or = mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? ExifInterface.ORIENTATION_ROTATE_90 : ExifInterface.ORIENTATION_ROTATE_270;
    	} else if ((orientation > 270-45) && (orientation <= 270+45)) {
    		or = ExifInterface.ORIENTATION_NORMAL;
    	} else {
    		or = mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_ROTATE_90;
    	}

		// The written value is not the EXIF constant chosen above: ROTATE_270 is written as
		// ROTATE_90 and ROTATE_90 as ROTATE_270, so the two are swapped on output.
		switch(or) {
		case ExifInterface.ORIENTATION_ROTATE_180:
			rot = ExifInterface.ORIENTATION_ROTATE_180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rot = ExifInterface.ORIENTATION_ROTATE_90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			rot = ExifInterface.ORIENTATION_ROTATE_270;
			break;
		case ExifInterface.ORIENTATION_NORMAL:
		default:
			rot = ExifInterface.ORIENTATION_NORMAL;
			break;
		}
    	return rot;
    }
	/**
	 * Implemented by mCallback, which focusAndTakePicture hands to the preview.
	 */
	public interface FocusedCallback {
        void onAutoFocused(boolean done);
    }
	
	private FocusedCallback mCallback = new FocusedCallback() {
        public void onAutoFocused(boolean done) {
        	// The shot is taken whether focus succeeded or failed; only mFocusState records the
        	// difference.
        	mFocusState = done ? FOCUS_DONE : FOCUS_FAIL;
        	takePicture();
        }
    };
    
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup parent, Bundle saveInstanceState) {

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_camera, parent, false);

		mContext = getActivity().getBaseContext();
		mHandler = new Handler();
	    
		mProgressContainer = v.findViewById(R.id.camera_progressContainer);
		mStatus = (TextView)v.findViewById(R.id.textViewStatus);
		
		// Take picture button 
		ImageButton takePictureButton = (ImageButton)v.findViewById(R.id.camera_takePictureButton);
		takePictureButton.setRotation(270);
		takePictureButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Posting runs the focus-and-shoot on a later handler turn rather than inside the
				// click itself.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						focusAndTakePicture();			
					}
					
				});
			}
		});
		
		// Switch to front/back camera button
		ImageButton switchFrontBackCameraButton = (ImageButton)v.findViewById(R.id.camera_cameraSelectButton);
		switchFrontBackCameraButton.setRotation(270);
		switchFrontBackCameraButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mActivityCb != null) {
					mActivityCb.onSwitchCamera();
				}			
			}
		});

		// Flash button
		final ImageButton flashButton = (ImageButton)v.findViewById(R.id.camera_FlashButton);
		flashButton.setRotation(270);
		flashButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap cycles OFF to ON to AUTO and back to OFF, swapping the icon; any other
				// mode string is left unchanged.
				if (mCameraFlashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
					mCameraFlashMode = Camera.Parameters.FLASH_MODE_ON;
					flashButton.setImageResource(R.drawable.ic_action_flash_on);
				} else if (mCameraFlashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
					mCameraFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
					flashButton.setImageResource(R.drawable.ic_action_flash_automatic);
				} else if (mCameraFlashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
					mCameraFlashMode = Camera.Parameters.FLASH_MODE_OFF;
					flashButton.setImageResource(R.drawable.ic_action_flash_off);
				}
				// The new mode reaches the camera at once through the preview, and onResume
				// applies it again after the camera is reopened.
				if (mPreview != null) {
					mPreview.setFlashMode(mCameraFlashMode);
				}
			}
		});
		

		// Flash is offered only for the back camera; setCameraId must be called before the view is
		// created for this check to see the chosen camera.
		if (mCameraId != Camera.CameraInfo.CAMERA_FACING_BACK) {
			flashButton.setVisibility(View.GONE);
		}
		
		mCameraImageView = (ImageView)v.findViewById(R.id.camera_imageView);
		mCameraImageView.getViewTreeObserver().addOnPreDrawListener(
			    new ViewTreeObserver.OnPreDrawListener() {
			        @Override 
			        public boolean onPreDraw() {
			        	// Refreshes the recorded size before every draw and returns true so the
			        	// draw goes ahead.
			        	mImageHeight = mCameraImageView.getHeight();
			            mImageWidth = mCameraImageView.getWidth();
			            return true;
			        }
			        
			    }
			);

        // Initial ring image: a 1 px outer ring and a 3 px inner ring, both centred at (255,255)
        // on a transparent 512x512 bitmap. onScale later redraws on the same canvas.
        mBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    	paint.setARGB(0x80, 0xff, 0xff, 0xff);
    	paint.setStrokeWidth(1);
        mCanvas.drawCircle(255, 255, 250, paint);

    	paint.setStrokeWidth(3);
        mCanvas.drawCircle(255, 255, 100, paint);
        mCameraImageView.setImageDrawable(new BitmapDrawable(getResources(), mBitmap));
	
		mSurfaceView = (SurfaceView)v.findViewById(R.id.camera_surfaceView);
		
		mFrameLayout = (FrameLayout)v.findViewById(R.id.camera_preview);

		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The preview is sized to the full display in pixels, as reported by Display.getSize.
		layoutParams.width = size.x;
		layoutParams.height = size.y;

		mPreview = new CameraPreview(mContext, mSurfaceView);
		mPreview.setLayoutParams(layoutParams);
		mFrameLayout.addView(mPreview);
		mPreview.setKeepScreenOn(true);
		
		mScaleGestureDetector = new ScaleGestureDetector(mContext, new ScaleListener());

		// Every touch on the root view goes to the pinch detector and is consumed by returning
		// true.
		v.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                mScaleGestureDetector.onTouchEvent(event);
				return true;
			}
		});

		mOrientationEventListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
			
			@Override
			public void onOrientationChanged(int orientation) {
				// Keeps only the latest angle; the JPEG callback reads it when the picture
				// arrives.
				mOrientation = orientation;
			}
		};
		
		return v;
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");

		super.onResume();

		// The first pass sleeps 0 ms and each later pass sleeps 500 ms; tries counts the attempts.
		int tries = 0;
		boolean retry = true;
		// Tries the camera up to three times, 500 ms apart; a camera still held elsewhere leaves the
		// screen without a preview until it is opened again.
		while (retry) {
			try {
				try {
					Thread.sleep(tries++ > 0 ? 500 : 0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mCamera == null) {
					mCamera = Camera.open(mCameraId);
					Log.d(TAG, "Open Camera");
				} else {
					Log.d(TAG, "Existed Camera");
				}
				mPreview.setCamera(mCamera, mCameraId);
				mPreview.setFlashMode(mCameraFlashMode);
				retry = false;
			} catch(Exception e) {
				Log.e(TAG, "Can't open Camera");
				// A camera left half set up is released and cleared so that the next pass opens it
				// afresh.
				if (mCamera != null) {
					mCamera.release();
				}
				mCamera = null;
				e.printStackTrace();
				// After the third failure the loop ends with mCamera still null.
				retry = tries < 3;
			}
		}
        // Hides the progress view and the zoom ring 1.5 s after resume.
        mHandler.postDelayed(new Runnable() {
            public void run () {
        		mProgressContainer.setVisibility(View.INVISIBLE);
        		mCameraImageView.setVisibility(View.INVISIBLE);
            }
        }, 1500);        	

        mOrientationEventListener.enable();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");

		mOrientationEventListener.disable();

		// The preview is stopped and detached from CameraPreview before release, and mCamera is
		// cleared so that onResume opens the camera again.
		if (mCamera != null) {
			mCamera.stopPreview();
			mPreview.setCamera(null, 0);
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}	
    /**
     * Press Shutter Button to Take a Picture
     */
    public void takePicture() {
    	Log.d(TAG, "takePicture in "+mProcessPicture);
        // The flag is set before the call, so a second tap during a capture is ignored until
        // mJpegCallback clears it.
        if (mCamera != null && !mProcessPicture) {
        		mProcessPicture = true;
                mCamera.takePicture(mShutterCallback, null, mJpegCallback);
        }
        Log.d(TAG, "takePicture out "+mProcessPicture);
    }
    
    public void focusAndTakePicture() {
        // An attempt is skipped only when there is no camera or a capture is pending and the last
        // back-camera attempt began under 10 s ago. Example: a tap at t=0 starts focus, a tap at
        // t=3 s while busy is skipped, and a tap at t=11 s goes ahead.
        if ((mCamera == null || mProcessPicture) && ((System.currentTimeMillis() - mShutterTime) < 10000)) {
        	Log.d(TAG,"skip focusAndTakePicture");
        } else {
	    	if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
	        	mFocusState = FOCUS_NONE;
	        	mShutterTime = System.currentTimeMillis();
	        	// Gives mCallback to the preview; its onAutoFocused records the focus result and
	        	// takes the picture.
	        	mPreview.setOnFocused(mCallback);
	        } else {
	        	takePicture();
	        }
        }
    }
    
    
	public void setCallback(CameraActivity.CameraFragmentCallback cb) {
		mActivityCb = cb;
	}

	public void setCameraId(int cameraId) {
		mCameraId = cameraId;
	}
	
	/**
	 * mStatus is assigned in onCreateView, so this setter and the next one need the view to exist
	 * first.
	 */
	public void setStatusText(String text) {
		mStatus.setText(text);
	}

	public void setStatusVisibility(int visibility) {
		mStatus.setVisibility(visibility);
	}
	
	
	private TextView mStatus;

	public boolean isProcessPicture() {
		return mProcessPicture;
	}
	

}
