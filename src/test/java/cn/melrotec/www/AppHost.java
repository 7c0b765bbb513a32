/*
 * Base for the Robolectric tests, acting as the app's host. After each click, host() idles the
 * main looper and feeds recorded service starts into one RelexService. It destroys that service
 * when a stop is recorded and opens each started activity, and it repeats until a pass starts
 * nothing. Tests log in through the real screens against a loopback DoorServer, and await() polls
 * until the service's threads have delivered their results.
 */
package cn.melrotec.www;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import doorserver.DoorServer;

/**
 * 宿主的一份：Robolectric 只记下 startService、stopService 和 startActivity。这里把每个启动意图交给
 * 同一个 RelexService，停止时销毁它，打开所启动的界面，并在服务的线程发来消息后处理主线程的消息。
 */
public abstract class AppHost {
	/**
	 * This holds the single live service, or null once it has been destroyed.
	 */
	ServiceController<RelexService> service = null;
	// 最后打开的界面
	Activity activity = null;
	// 最后一个发给别的程序的意图（图片选择）
	Intent external = null;
	/**
	 * Each startCommand gets a new start id, counting 1, 2, 3 and so on.
	 */
	int startId = 0;
	DoorServer server = null;

	static int port() {
		return Integer.parseInt(RuntimeEnvironment.getApplication().getString(
				R.string.port));
	}

	/** 本机的门控服务器替身，用户 admin，密码 secret */
	void serve() throws Exception {
		server = new DoorServer(port(), "admin", "secret");
		server.start();
	}

	/** 关掉服务器和服务，等服务的线程结束，免得它们的消息落到下一个测试 */
	@After
	public void stop() throws Exception {
		if (server != null) {
			server.close();
		}
		if (service != null) {
			service.destroy();
		}
		// Threads whose class is nested in RelexService get up to five seconds each to end.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getEnclosingClass() == RelexService.class) {
				thread.join(5000);
			}
		}
	}

	/** 在服务器设置里填上这个IP，再用这对用户名和密码登录 */
	void logIn(String ip, String username, String password) {
		launch();
		click(R.id.login_layout_server_button);
		type(R.id.login_layout_ip, ip);
		click(R.id.login_layout_server_ok_button);
		type(R.id.login_layout_username, username);
		type(R.id.login_layout_password, password);
		click(R.id.login_layout_login_button);
	}

	void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** 从桌面启动：打开启动界面 */
	LoginActivity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("cn.melrotec.www");
		activity = Robolectric.buildActivity(LoginActivity.class, intent)
				.setup().get();
		return (LoginActivity) activity;
	}

	void click(int id) {
		// performClick returns true only when a click listener ran, so this also proves the view
		// is wired.
		assertTrue(activity.findViewById(id).performClick());
		host();
	}

	@SuppressWarnings("unchecked")
	void host() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// A started activity may start a service or another activity in turn, so passes continue
		// until one pass finds nothing new.
		for (boolean more = true; more;) {
			shadowOf(Looper.getMainLooper()).idle();
			more = false;
			Intent intent;
			while ((intent = app.getNextStartedService()) != null) {
				if (service == null) {
					service = Robolectric.buildService(RelexService.class,
							intent).create();
				}
				service.withIntent(intent).startCommand(0, ++startId);
				more = true;
			}
			// At most one recorded stop is consumed per pass.
			if (app.getNextStoppedService() != null && service != null) {
				service.destroy();
				service = null;
			}
			while ((intent = app.getNextStartedActivity()) != null) {
				// An intent with no component goes to another app, such as an image picker, so it
				// is kept instead of being opened.
				if (intent.getComponent() == null) {
					external = intent;
					continue;
				}
				try {
					activity = Robolectric.buildActivity(
							(Class<Activity>) Class.forName(intent
									.getComponent().getClassName()), intent)
							.setup().get();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				more = true;
			}
		}
	}

	/** 等服务的线程做完：一直处理消息，至多五秒 */
	void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// host() runs before every check, so messages the service posted can change what done
		// sees.
		for (host(); !done.getAsBoolean(); host()) {
			assertTrue("超时", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
