package host;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;

/**
 * Robolectric's legacy graphics cannot decode a picture from a file descriptor, which is how
 * ImageView.setImageURI opens a file or content uri; this reads that file as a stream instead, as a
 * device decodes it. Registered in robolectric.properties; native graphics keep their own.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, shadowPicker = FileImageDecoder.Picker.class)
public class FileImageDecoder extends ShadowImageDecoder {
	public static final class Picker extends GraphicsShadowPicker<Object> {
		public Picker() {
			super(FileImageDecoder.class, ShadowNativeImageDecoder.class);
		}
	}

	@Implementation(minSdk = 34)
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
			ImageDecoder.Source src) {
		return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[4096], src);
	}
}
