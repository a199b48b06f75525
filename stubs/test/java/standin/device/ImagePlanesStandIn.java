/*
 * Stand-in for the pixel planes of images taken from an ImageReader, which Robolectric's image
 * reader shadow does not provide (its images have a size and a format but no planes). A test names
 * this shadow in its @Config; each image then has one RGBA plane of its size, tightly packed and
 * blank, as the capture of a screen the host cannot render.
 */
package standin.device;

import android.media.Image;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ImagePlanesStandIn extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject private Image image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage)
            throws ClassNotFoundException {
        int width = image.getWidth();
        int height = image.getHeight();
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Object planes = Array.newInstance(planeClass, 1);
        Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass,
                ClassParameter.from(image.getClass(), image),
                ClassParameter.from(int.class, width * 4),
                ClassParameter.from(int.class, 4),
                ClassParameter.from(ByteBuffer.class, ByteBuffer.allocateDirect(width * height * 4))));
        return planes;
    }
}
