package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The host's part under Robolectric: what Android itself does around the app. It launches the
 * manifest's LAUNCHER activity, builds every activity and service that the app starts, keeps the
 * activity stack (pause, resume, finish, results), and answers the camera, gallery and crop
 * intents as a device would. Shared by the tests and the start.
 */
public final class Host {
	private static final class Screen {
		ActivityController<? extends Activity> controller;
		Screen parent;
		int requestCode = -1;
		Intent intent;
	}

	private static Backend backend;

	private final Deque<Screen> stack = new ArrayDeque<Screen>();
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	/** Intents for other apps (dial, install, ...), in the order the app sent them. */
	public final List<Intent> outside = new ArrayList<Intent>();
	private Pictures pictures;

	/** The device's media player plays whatever sound it is given, for a second. */
	public Host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Starts the replacement backend and prosody once per JVM and points the app at them (GUIDE:
	 * the SOCKS setting for HTTP, xmpp.host/xmpp.port for XMPP).
	 */
	public static synchronized Backend servers() throws Exception {
		if (backend == null) {
			backend = Backend.start();
			Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
			System.setProperty("socksProxyHost", "127.0.0.1");
			System.setProperty("socksProxyPort", String.valueOf(backend.socksPort));
			System.setProperty("xmpp.host", "127.0.0.1");
			System.setProperty("xmpp.port", String.valueOf(backend.xmppPort));
		}
		return backend;
	}

	/**
	 * Another golfer, as their own phone would make them: SMS code, register, profile, and a
	 * nearby query from where they stand. Returns the user id.
	 */
	public static String golfer(String phone, String password, String nickname, double lat, double lon)
			throws Exception {
		post("smsInterface", "mobileNo=" + phone + "&action=NEW");
		JsonObject reply = post("registerInterface", "mobileNo=" + phone + "&passwd=" + password + "&smsCode="
				+ backend.smsCode(phone));
		String id = reply.get("userId").getAsString();
		JsonObject profile = new JsonObject();
		profile.addProperty("userid", id);
		profile.addProperty("nickname", nickname);
		profile.addProperty("aliasname", nickname);
		profile.addProperty("sex", "M");
		post("setPersonalProfile", "personProfie=" + encode(profile.toString()));
		JsonObject where = new JsonObject();
		where.addProperty("userid", id);
		where.addProperty("lon", String.valueOf(lon));
		where.addProperty("lat", String.valueOf(lat));
		where.addProperty("page", "1");
		post("getBearbyInterface", "userid=" + id + "&type=U&params=" + encode(where.toString()));
		return id;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/** A form POST straight to the replacement backend; fails unless its result is "S". */
	public static JsonObject post(String name, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.httpPort
				+ "/golf/interface/" + name).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
					.getAsJsonObject();
			if (!"S".equals(reply.get("result").getAsString())) {
				throw new IOException(name + ": " + reply);
			}
			return reply;
		}
	}

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the activity that the manifest's LAUNCHER intent names, as Android does. */
	public Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		ComponentName launcher = app().getPackageManager().resolveActivity(main, 0).getComponentInfo()
				.getComponentName();
		main.setComponent(launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		start(null, -1, main);
		pump();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.peek().controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> type) {
		Activity top = top();
		if (!type.isInstance(top)) {
			throw new AssertionError("on screen: " + top + ", expected " + type.getSimpleName());
		}
		return (T) top;
	}

	/** Turns the device: the screen on top saves its state, is destroyed and made again from it. */
	public void rotate() {
		stack.peek().controller.recreate();
		pump();
	}

	/** Presses back on the screen on top, then lets the app react. */
	public void back() {
		top().onBackPressed();
		pump();
	}

	/**
	 * Runs what is due: the main looper's work one task at a time, and after each task the services
	 * and activities that it started (in the order asked, as Android does) and the screens that
	 * finished. Repeats until nothing is left.
	 */
	public void pump() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		boolean changed = true;
		while (changed) {
			changed = startServices() | startActivities() | closeFinished();
			if (!main.isIdle()) {
				main.runOneTask();
				changed = true;
			}
		}
	}

	/** Pumps until the condition holds, for at most 20 seconds of real time. */
	public void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; on screen: " + top());
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private boolean startServices() {
		ShadowApplication shadow = shadowOf(app());
		Intent intent = shadow.getNextStartedService();
		if (intent == null) {
			return false;
		}
		for (; intent != null; intent = shadow.getNextStartedService()) {
			Class<?> type = classOf(intent.getComponent());
			Service service = services.get(type);
			if (service == null) {
				// onCreate directly: the controller's create() would run the main looper's other work first.
				service = Robolectric.buildService(type.asSubclass(Service.class), intent).get();
				service.onCreate();
				services.put(type, service);
			}
			service.onStartCommand(intent, 0, 0);
		}
		return true;
	}

	private boolean startActivities() {
		List<Intent> intents = new ArrayList<Intent>();
		for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null;) {
			intents.add(0, intent);
		}
		List<IntentForResult> forResults = new ArrayList<IntentForResult>();
		if (!stack.isEmpty()) {
			for (IntentForResult r; (r = shadowOf(top()).getNextStartedActivityForResult()) != null;) {
				forResults.add(r);
			}
		}
		for (Intent intent : intents) {
			int requestCode = -1;
			for (IntentForResult r : forResults) {
				if (r.intent == intent) {
					requestCode = r.requestCode;
				}
			}
			Screen from = stack.peek();
			if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
				answerDevice(from, requestCode, intent);
			} else {
				start(from, requestCode, intent);
			}
		}
		return !intents.isEmpty();
	}

	private void start(Screen from, int requestCode, Intent intent) {
		Screen screen = new Screen();
		// A closing screen (a login running its action) asks for nothing: the first live one below does.
		for (screen.parent = from; screen.parent != null && screen.parent.controller.get().isFinishing();) {
			screen.parent = screen.parent.parent;
		}
		screen.requestCode = requestCode;
		screen.intent = intent;
		if (from != null && !from.controller.get().isFinishing()) {
			from.controller.pause();
		}
		screen.controller = Robolectric.buildActivity(classOf(intent.getComponent()).asSubclass(Activity.class), intent);
		stack.push(screen);
		screen.controller.setup();
		if (from != null && !from.controller.get().isFinishing()) {
			from.controller.stop();
		}
	}

	private boolean closeFinished() {
		boolean closed = false;
		for (Screen screen : new ArrayList<Screen>(stack)) {
			Activity activity = screen.controller.get();
			if (!activity.isFinishing()) {
				continue;
			}
			closed = true;
			boolean wasTop = screen == stack.peek();
			stack.remove(screen);
			screen.controller.pause().stop().destroy();
			if (screen.requestCode >= 0 && screen.parent != null && stack.contains(screen.parent)) {
				deliver(screen.parent, screen.intent, shadowOf(activity).getResultCode(),
						shadowOf(activity).getResultIntent());
			}
			if (wasTop && !stack.isEmpty() && !stack.peek().controller.get().isFinishing()) {
				stack.peek().controller.restart().resume();
			}
		}
		return closed;
	}

	/** Hands a result back to the screen that asked for it with this intent. */
	private void deliver(Screen to, Intent request, int resultCode, Intent data) {
		shadowOf(to.controller.get()).receiveResult(request, resultCode, data);
	}

	/**
	 * The device's own apps: the camera writes a photo where it was told, the gallery picks a
	 * picture, the crop writes its output; anything else (dial, install, ...) is only recorded.
	 */
	private void answerDevice(Screen from, int requestCode, Intent intent) {
		String action = intent.getAction();
		Intent result = null;
		try {
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || "com.android.camera.action.CROP".equals(action)) {
				writePicture((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Color.rgb(40, 120, 200));
				result = new Intent();
			} else if (Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action)) {
				File picture = new File(app().getExternalFilesDir(null), "picked_" + System.nanoTime() + ".jpg");
				writePicture(Uri.fromFile(picture), Color.rgb(200, 120, 40));
				if (pictures == null) {
					pictures = Robolectric.buildContentProvider(Pictures.class).create(MediaStore.AUTHORITY).get();
				}
				pictures.paths.add(picture.getPath());
				result = new Intent().setData(Uri.fromFile(picture));
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		outside.add(intent);
		if (result != null && from != null && requestCode >= 0) {
			deliver(from, intent, Activity.RESULT_OK, result);
		}
	}

	/** The device's media store, as far as apps ask it: the gallery's pictures by id, or by path (_data). */
	public static final class Pictures extends ContentProvider {
		final List<String> paths = new ArrayList<String>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; i < paths.size(); i++) {
				String id = String.valueOf(i + 1);
				if (id.equals(uri.getLastPathSegment()) || args != null && paths.get(i).equals(args[0])) {
					Object[] row = new Object[projection.length];
					for (int c = 0; c < row.length; c++) {
						row[c] = MediaStore.Images.Media._ID.equals(projection[c]) ? id : paths.get(i);
					}
					cursor.addRow(row);
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The device's recorder: once started, a short 3GPP recording lies where MediaRecorder was told to
	 * write. Registered in robolectric.properties.
	 */
	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		@Override
		@Implementation
		protected void start() {
			super.start();
			try (OutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4', 0, 0, 0, 0, 'i', 's', 'o', 'm',
						'3', 'g', 'p', '4', 0, 0, 0, 8, 'm', 'd', 'a', 't'});
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
	}

	private void writePicture(Uri target, int color) throws IOException {
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		File file = new File(target.getPath());
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static Class<?> classOf(ComponentName component) {
		try {
			return Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts that the screen shows, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Draws the screen into a PNG (needs Robolectric's NATIVE graphics mode). */
	public static void screenshot(Activity activity, File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
