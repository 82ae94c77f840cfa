/*
 * Stand-in for the device's graphics: under Robolectric a screenshot's hardware buffer can't
 * become a Bitmap, so wrapHardwareBuffer gives a software bitmap of the buffer's size.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

@Implements(Bitmap.class)
public class HardwareBitmap extends ShadowLegacyBitmap {

    @Implementation
    protected static Bitmap wrapHardwareBuffer(HardwareBuffer buffer, ColorSpace colorSpace) {
        return Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
