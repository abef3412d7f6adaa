package host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's media scanner: Robolectric's only records the paths, while a device reports each
 * file scanned, which the app waits for before it crops a camera photo. Registered in
 * robolectric.properties.
 */
@Implements(MediaScannerConnection.class)
public class MediaScanner {
	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		for (int i = 0; callback != null && i < paths.length; i++) {
			callback.onScanCompleted(paths[i], Uri.fromFile(new File(paths[i])));
		}
	}
}
