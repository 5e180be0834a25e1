/*
 * Starts ShopServer, points HttpConn.RootWeb at it and launches one activity under Robolectric.
 * With no "screen" property it uses the package's launch intent; otherwise it writes the logged-in
 * preferences and builds an intent for the named class, copying each extra.* system property into
 * it. After setup it alternately drains the main looper and sleeps so that worker threads can
 * reply, then prints the view tree. The server is stopped even when startup throws.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belritro.dyh.util.HttpConn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopserver.ShopServer;

/**
 * Starts the app against the shop server stand-in and prints the first screen's view tree.
 * Run: mvn -q test -Dtest=Start [-Dscreen=OrderInfo -Dextra.ordernum=20240501100000001]
 * -Dscreen starts that activity instead of the launcher one, logged in as the seed member;
 * each -Dextra.KEY=VALUE becomes a String extra of its intent.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		ShopServer server = ShopServer.start();
		try {
			// Set before any activity is built, so every request goes to the local server.
			HttpConn.RootWeb = server.root();
			Application app = RuntimeEnvironment.getApplication();
			String screen = System.getProperty("screen", "");
			Intent intent;
			if (screen.length() == 0) {
				intent = app.getPackageManager().getLaunchIntentForPackage("com.belritro.dyh");
			} else {
				// The same keys UserLogin writes on success, so screens that need a login open
				// directly.
				PreferenceManager.getDefaultSharedPreferences(app).edit().putString("name", "demo")
						.putString("username", "demo").putBoolean("islogin", true).putString("PayPW", "654321").commit();
				// A name without a dot is taken as a class in com.belritro.dyh, so "OrderInfo"
				// becomes "com.belritro.dyh.OrderInfo".
				intent = new Intent().setClassName(app, screen.contains(".") ? screen : "com.belritro.dyh." + screen);
				for (String key : System.getProperties().stringPropertyNames()) {
					// substring(6) drops "extra.", so -Dextra.ordernum=5 becomes the String extra
					// "ordernum" = "5".
					if (key.startsWith("extra.")) intent.putExtra(key.substring(6), System.getProperty(key));
				}
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start and resume.
			Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
			// let the worker threads reach the server and post their results
			for (int i = 0; i < 20; i++) {
				// idle() runs queued main-thread messages such as handler results; the 100 ms
				// sleeps give worker threads about two seconds in all.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			// A last drain picks up anything posted during the final sleep.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Screen: " + cls.getSimpleName() + "  (server " + server.root() + ")");
			print(activity.getWindow().getDecorView(), "");
		} finally {
			server.stop();
		}
	}

	private static void print(View v, String indent) {
		StringBuilder b = new StringBuilder(indent).append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID) {
			try {
				// getResourceEntryName throws for ids that are not resources, such as generated
				// ones; the numeric id is printed instead.
				b.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (Exception e) {
				b.append(" #").append(v.getId());
			}
		}
		// Visible views carry no marker.
		if (v.getVisibility() != View.VISIBLE) b.append(v.getVisibility() == View.GONE ? " [gone]" : " [invisible]");
		// Only TextViews, which include Buttons and EditTexts, with non-empty text get their text
		// quoted.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(" \"").append(((TextView) v).getText()).append('"');
		System.out.println(b);
		if (v instanceof ViewGroup) {
			// Each level adds two spaces of indent, so nesting shows in the output.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}
}
