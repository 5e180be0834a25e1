package com.belritro.dyh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belritro.dyh.util.HttpConn;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/** Shared set-up: a fresh shop server stand-in on 127.0.0.1 for each test, the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {
	protected ShopServer server;

	@Before
	public void startServer() throws Exception {
		server = ShopServer.start();
		HttpConn.RootWeb = server.root();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Stores the prefs that UserLogin stores for the seed member. */
	protected void login(String payPassword) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("islogin", true).putString("name", "demo").putString("username", "demo")
				.putString("PayPW", payPassword).commit();
	}

	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().visible().get();
	}

	protected <T extends Activity> T open(Class<T> cls) {
		return start(cls).get();
	}

	/** Opens cls as open does and keeps its controller, for a test that leaves the screen and comes back. */
	protected <T extends Activity> ActivityController<T> start(Class<T> cls) {
		return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().visible();
	}

	/** Runs the main looper until the condition holds: worker threads post their results there. */
	protected static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls to the last row and lets the list report that scrolling stopped there. */
	protected static void scrollToEnd(ListView lv) {
		int last = lv.getCount() - 1;
		lv.setSelection(last);
		await(() -> lv.getLastVisiblePosition() == last);
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Gives a load's worker thread time to finish, then lays lv out at a new size before its result has reached the main
	 * looper, as a device may at any moment (the keyboard opens, say): a list whose adapter already counts rows it was
	 * not told of throws IllegalStateException.
	 */
	protected static void relayoutBeforeResult(ListView lv) {
		try { Thread.sleep(500); } catch (InterruptedException e) { throw new RuntimeException(e); }
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom() - 1);
	}

	/** Waits for a toast with this text. */
	protected static void awaitToast(String text) {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The activity that a started next, or null. */
	protected static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Waits until a starts an activity of class cls and returns its intent. */
	protected static Intent awaitStarted(Activity a, Class<?> cls) {
		Intent[] found = new Intent[1];
		await(() -> {
			Intent i = next(a);
			while (i != null && !cls.getName().equals(i.getComponent().getClassName())) i = next(a);
			found[0] = i;
			return i != null;
		});
		return found[0];
	}
}
