/*
 * Runs the camera screen under Robolectric with the JpegCamera shadow in place of the platform
 * camera. Each test opens the settings screen for a registered tag, taps the camera row and builds
 * CameraActivity from the intent that tap started. Preview starts only after open() calls the
 * surface callbacks. From there, the tests press buttons, pinch the root view or send tag key
 * codes. Results are read from the last opened Camera, the shared Parameters, the files written
 * under Pictures/wink and the broadcasts the app sent. The static held and opened fields carry
 * state across calls, so setUp resets held before anything opens a camera.
 */
package kr.co.zenredex.winks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.view.SurfaceView;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

/**
 * The shadow listed here replaces Robolectric's default for android.hardware.Camera in every test
 * of this class, so every Camera.open in the app goes through JpegCamera.open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.JpegCamera.class)
public class CameraTest {
    /** Robolectric's camera, taking a picture that is a JPEG (SOI, EOI) rather than no bytes. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Set on each successful open, including the one in setUp. Once the app opens its own
         * camera, this is the app's camera, and camera() returns it.
         */
        static Camera opened;
        /** How many more opens fail, as while another app holds the camera. */
        static int held;
        /**
         * The Camera object this shadow belongs to; takePicture hands it back to the jpeg callback
         * as the camera that took the picture.
         */
        @RealObject private Camera camera;

        /**
         * While held is positive, each call uses up one failure and throws. For example, held = 5
         * and a screen that tries three times leaves held at 2, and a later screen then fails
         * twice and opens on its third try.
         */
        @Implementation
        protected static Camera open(int id) {
            if (held > 0) {
                held--;
                throw new RuntimeException("Fail to connect to camera service");
            }
            opened = ShadowCamera.open(id);
            return opened;
        }

        /**
         * Both callbacks run inside the call, so the picture is saved before takePicture returns.
         * The raw callback is ignored, and shutter must not be null.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            shutter.onShutter();
            jpeg.onPictureTaken(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}, camera);
        }
    }

    private MainActivity main;
    private ActivityController<CameraActivity> controller;
    private CameraActivity camera;
    /**
     * The back camera's parameters from setUp. The tests read the app's flash mode and zoom from
     * this object, and add zoom support to it before open().
     */
    private Camera.Parameters parameters;

    @Before
    public void setUp() {
        // Saves a registered tag, so MainActivity shows its settings list rather than sending the
        // user to ConnectActivity.
        Host.registered();
        // held is static and outlives each test. It must be zero before the Camera.open below,
        // which would otherwise throw.
        JpegCamera.held = 0;
        // Registers camera 0 with facing 0 (back) and camera 1 with facing 1 (front), which gives
        // the camera-select button a second camera to switch to.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        // Opens and releases the back camera once, only to offer three flash modes that the flash
        // button can cycle through.
        Camera back = Camera.open(0);
        parameters = back.getParameters();
        shadowOf(parameters).setSupportedFlashModes("off", "on", "auto");
        back.release();
        main = Robolectric.setupActivity(MainActivity.class);
    }

    /** The camera preference opens the camera screen, and the system creates its surface. */
    private void open() {
        Host.click(main, "camera");
        // Builds the activity from the intent MainActivity started and drives it to resumed, so
        // its camera setup has run before the surface exists.
        controller = Robolectric.buildActivity(CameraActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        camera = controller.get();
        Host.idle();
        SurfaceView surface = (SurfaceView) camera.findViewById(R.id.camera_surfaceView);
        // The fake holder only records callbacks. Calling surfaceCreated on each one does what the
        // system would do when the surface appears, and the preview starts from there.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    @Test
    public void previewShutterFlashAndSwitch() throws Exception {
        open();
        assertTrue(shadowOf(camera()).isPreviewing());

        // The shutter asks for autofocus first. The picture is taken only when the focus callback
        // reports success, which is why the test invokes it by hand.
        camera.findViewById(R.id.camera_takePictureButton).performClick();
        Host.idle();
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        File[] pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "wink").listFiles();
        assertEquals(1, pictures.length);
        // Eight digits, an underscore, six digits and .jpg.
        assertTrue(pictures[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        // No orientation reading yet: the back camera's picture is written as EXIF 6.
        assertEquals("6", new ExifInterface(pictures[0].getAbsolutePath()).getAttribute(ExifInterface.TAG_ORIENTATION));
        // The app asks the media scanner to index the new file.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Host.last(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).getAction());
        // Previewing again after the shot means the app restarted the preview once the picture was
        // saved.
        assertTrue(shadowOf(camera()).isPreviewing());
        // Two more shots at once, the same second's among them: each is kept beside the others.
        for (int shot = 0; shot < 2; shot++) {
            camera.findViewById(R.id.camera_takePictureButton).performClick();
            Host.idle();
            shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        }
        // Three files mean that shots taken within the same second got distinct names and none
        // overwrote another.
        assertEquals(3, pictures[0].getParentFile().list().length);

        ImageButton flash = (ImageButton) camera.findViewById(R.id.camera_FlashButton);
        String[] modes = {"on", "auto", "off"};
        int[] icons = {R.drawable.ic_action_flash_on, R.drawable.ic_action_flash_automatic, R.drawable.ic_action_flash_off};
        // Each press moves to the next mode in the order on, auto, off and sets the matching icon.
        // After three presses the mode is back where the cycle started.
        for (int i = 0; i < modes.length; i++) {
            flash.performClick();
            assertEquals(modes[i], parameters.getFlashMode());
            assertEquals(icons[i], shadowOf(flash.getDrawable()).getCreatedFromResId());
        }

        // Switching saves camera id 1, starts a fresh CameraActivity and finishes this one, so the
        // new screen opens the other camera.
        camera.findViewById(R.id.camera_cameraSelectButton).performClick();
        assertEquals(1, new BLEPreferences(camera).getValue(BLEPreferences.CAMERA_ID, 0));
        assertEquals(CameraActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        assertTrue(camera.isFinishing());
    }

    /** A camera held elsewhere: three tries, then the screen goes on without it; opened again, the third try gets it. */
    @Test
    public void aCameraHeldElsewhereIsOpenedWhenTheScreenOpensAgain() {
        JpegCamera.held = 5;
        open();
        // Two failures left means the screen tried three times before going on without a camera.
        assertEquals(2, JpegCamera.held);
        // The shutter is pressed while there is no camera, and the test expects no exception.
        camera.findViewById(R.id.camera_takePictureButton).performClick();
        Host.idle();

        // Pausing the screen finishes it. The next open() builds a new activity, which fails twice
        // and then gets the camera.
        controller.pause();
        assertTrue(camera.isFinishing());
        open();
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void pinchZoomsAndShowsTheRing() {
        // Zoom support must be set before open(), so the screen sees it when it reads the
        // parameters.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 30);
        open();
        View root = camera.findViewById(R.id.camera_preview).getRootView();
        ImageView ring = (ImageView) camera.findViewById(R.id.camera_imageView);
        // After 1600 ms the ring has been hidden, so it starts out invisible.
        Host.idleFor(1600);
        assertEquals(View.INVISIBLE, ring.getVisibility());

        root.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 1));
        // The second finger's pointer index, 1, is shifted into the action bits to make a
        // pointer-down for that finger.
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 2));
        // Spreads grow 40, 80 … 400. The gap between the fingers widens from 140 to 500 pixels,
        // which the app reads as a zoom-in.
        for (int step = 1; step <= 10; step++) {
            root.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, step * 40, 2));
        }
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertTrue(parameters.getZoom() > 0);
        // Lifting the second finger ends the pinch. The ring must then hide again within 1100 ms.
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 2));
        Host.idleFor(1100);
        assertEquals(View.INVISIBLE, ring.getVisibility());
    }

    /** Two fingers about the screen's middle, spread by the given distance. */
    private static MotionEvent touch(int action, int spread, int fingers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        // Finger 0 lies left of x 240 and finger 1 to its right, each 50 + spread/2 away. Spread 0
        // gives x 190 and 290.
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 240 + (i == 0 ? -1 : 1) * (50 + spread / 2f);
            coords[i].y = 400;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The event time is the spread, so the events of a pinch come in order. The down time is
        // 0, and precision and pressure are 1.
        return MotionEvent.obtain(0, spread, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void tagKeysShootActivateAndClose() {
        // Turning on the connect switch makes the app ask for BLEService. startService then runs
        // it, and connectTag brings up the link with an 80 % battery.
        Host.click(main, "connect");
        Host.startService();
        Host.connectTag(80);
        open();
        // The service rebroadcasts the raw bytes as upper-case hex, each followed by a space.
        // After these three bytes, the test expects one camera-activated broadcast.
        Host.keys(0xFF, 0x55, 0x99);
        assertEquals("FF 55 99 ", Host.last(BLEService.ACTION_DATA_AVAILABLE).getStringExtra(BLEService.EXTRA_STRING));
        assertEquals(1, Host.count(BLEService.SERVICE_CAMERA_ACTIVATED));
        Host.keys(0xFF, 0x33, 0xBB);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        // After these bytes, the screen is expected to close and one camera-stop broadcast to go
        // out.
        Host.keys(0xFF, 0x00, 0x11);
        assertTrue(camera.isFinishing());
        assertEquals(1, Host.count(BLEService.SERVICE_CAMERA_STOP));
        // Once the screen has closed, further key bytes must add no data broadcast, so the count
        // is taken first and compared afterwards.
        int reports = Host.count(BLEService.ACTION_DATA_AVAILABLE);
        Host.keys(0xFF, 0x33, 0xBB);
        assertEquals(reports, Host.count(BLEService.ACTION_DATA_AVAILABLE));
    }

    /**
     * Null until some call has opened a camera.
     */
    private static Camera camera() {
        return JpegCamera.opened;
    }
}
