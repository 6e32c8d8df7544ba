/*
 * Drives the face channels as the Dart side would. Before each test, a fresh messenger gets the
 * engine-setup and face-detection plugins. FlutterHostExample.call then idles the main looper
 * until the reply comes, or throws after 60 s. The tests pin three kinds of reply: the activation
 * result with and without the phone-state permission, the failure map from detection, and null for
 * unknown methods.
 */
package lanmevio;

import static lanmevio.FlutterHostExample.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.plugin.common.BinaryMessenger;
import lanmevio.detectfaces.DetectFacesPlugin;
import lanmevio.setupFaceEngine.SetupFaceEnginePlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FaceChannelsTest {
    private BinaryMessenger messenger;

    /**
     * Runs before each test, so each test starts from plugins newly attached to a new binding.
     */
    @Before
    public void attach() {
        messenger = FlutterHostExample.attach(new SetupFaceEnginePlugin(), new DetectFacesPlugin()).getBinaryMessenger();
    }

    @Test
    public void setupFaceEngineNeedsThePhoneStateAndIsRefusedByTheLicenceServer() throws Exception {
        // Nothing has granted READ_PHONE_STATE yet, so activation stops at the permission check.
        assertEquals("ERR_ASF_READ_PHONE_STATE_DENIED", call(messenger, "SetupFaceEngineChannel", "setupFaceEngine", null));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String reply = (String) call(messenger, "SetupFaceEngineChannel", "setupFaceEngine", null);
        // The code must be a whole number from 1 up with no leading zero: Code：1 passes, Code：0
        // fails.
        assertTrue(reply, reply.matches("FaceEngine引擎激活失败，Code：[1-9]\\d*"));
    }

    @Test
    public void detectImageWithPathFailsBehindTheLicenceCheckAndRetriesTheInit() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(6, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what the plugins print so the init attempts can be counted; autoflush puts each
        // println in the buffer at once.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // A decodable image and a path with no file behind it get the same failure map.
            assertEquals(Collections.singletonMap("isSuc", "0"), call(messenger, "DetectFacesChannel", "detectImageWithPath", image.getPath()));
            assertEquals(Collections.singletonMap("isSuc", "0"), call(messenger, "DetectFacesChannel", "detectImageWithPath", image.getPath() + ".missing"));
        } finally {
            // Restored in finally so that a failed assertion does not leave System.out pointing at
            // the buffer.
            System.setOut(stdout);
        }
        // Each call tries the init again, as the one before it failed.
        assertEquals(2, printed.toString("UTF-8").split("initEngine: init: ", -1).length - 1);
    }

    @Test
    public void unknownMethodsAnswerNull() throws Exception {
        // call returns the completed value, so null means the handler replied with null; no reply
        // at all would end in call's AssertionError.
        assertNull(call(messenger, "SetupFaceEngineChannel", "other", null));
        assertNull(call(messenger, "DetectFacesChannel", "other", null));
    }
}
