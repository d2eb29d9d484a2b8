/* The start: plays the AppCan engine under Robolectric. It makes the plug-in -Dplugin in an activity,
 * calls its method -Dmethod with -Darg0, -Darg1, ... and prints what reaches the page and the user.
 * -Dalipay=new: Alipay is installed and comes back with a new intent; -Dalipay=back: it is installed
 * and the user comes back without it; no -Dalipay: no Alipay. -Dpress=<button> presses a dialog's button. */
package com.pelronor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.Button;

import com.pelronor.zmface.PelronorActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.zywx.wbpalmstar.engine.EBrowserView;
import org.zywx.wbpalmstar.engine.universalex.EUExBase;

/**
 * run is the only test; system properties choose the plug-in, the method, the arguments and the
 * Alipay case, so one JUnit run makes one plug-in call.
 */
@RunWith(RobolectricTestRunner.class)
public class Engine {
	@Test
	public void run() throws Exception {
		Activity host = startHost();
		String alipay = System.getProperty("alipay");
		if (alipay != null) {
			installAlipay(host);
		}
		// The override never calls WebView.loadUrl, so the page's JavaScript appears only on
		// standard output and nothing is recorded as loaded.
		EBrowserView page = new EBrowserView(host) {
			@Override
			public void loadUrl(String js) {
				System.out.println("page: " + js);
			}
		};
		List<String> args = new ArrayList<>();
		// Arguments are read from arg0 upward until the first missing index, so arg0, arg1 and
		// arg3 give only two.
		for (int i = 0; System.getProperty("arg" + i) != null; i++) {
			args.add(System.getProperty("arg" + i));
		}
		EUExBase plugin = (EUExBase) Class.forName(System.getProperty("plugin"))
				.getConstructor(Context.class, EBrowserView.class).newInstance(host, page);
		// Casting the array to Object passes it as the one String[] parameter; without the cast,
		// invoke would spread it as its own varargs.
		plugin.getClass().getMethod(System.getProperty("method"), String[].class).invoke(plugin, (Object) args.toArray(new String[0]));
		printShown();
		// Only peeks, so runForResult can still take the request for the activity that the call
		// asked for.
		if (shadowOf(host).peekNextStartedActivityForResult() != null) {
			runForResult(host, plugin, controller -> {
				printShown();
				if ("new".equals(alipay)) {
					// Delivers a VIEW intent through onNewIntent to the running activity, as
					// Alipay coming back would.
					controller.newIntent(new Intent(Intent.ACTION_VIEW));
				} else if ("back".equals(alipay)) {
					// Pauses, stops and restarts the activity with no new intent, as a user who
					// switches back by hand.
					controller.pause().stop().restart();
				}
			});
		}
		printShown();
	}

	/** The engine's activity, on a clock that has been running as a device's has. */
	public static Activity startHost() {
		// idleFor moves the main looper's clock ten seconds on and runs whatever falls due by
		// then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Another program on the device that opens alipays links. */
	public static void installAlipay(Context context) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("alipays");
		ComponentName alipay = new ComponentName("com.eg.android.AlipayGphone", "Alipay");
		// The activity is added first because the shadow package manager adds filters only to an
		// activity it already knows.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(alipay);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(alipay, filter);
	}

	/** Starts the activity that the plug-in asked its host for, lets the user act on it, waits until it
	 * finishes and hands its result to the plug-in, as the engine's activity does. */
	public static void runForResult(Activity host, EUExBase plugin, Consumer<ActivityController<PelronorActivity>> user) throws InterruptedException {
		// Takes and removes the oldest pending request; there must be one, since request.intent is
		// read at once.
		ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
		ActivityController<PelronorActivity> controller = Robolectric.buildActivity(PelronorActivity.class, request.intent).setup();
		user.accept(controller);
		PelronorActivity activity = controller.get();
		// Up to 200 rounds of 50 ms, about ten seconds: the real sleep lets other threads post to
		// the main looper, and idle runs what they posted.
		for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (activity.isFinishing()) {
			ShadowActivity shadow = shadowOf(activity);
			// The request code matches the plug-in's own request; the code and intent are whatever
			// the activity set with setResult.
			plugin.onActivityResult(request.requestCode, shadow.getResultCode(), shadow.getResultIntent());
		}
	}

	/** Prints the activities started, the toast and the dialog shown since the last call, and presses -Dpress. */
	private static void printShown() {
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			System.out.println("started: " + intent.toUri(0));
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		// Kept before the reset below clears it, so the recursive call reports only dialogs shown
		// after the click.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowToast.reset();
		ShadowAlertDialog.reset();
		if (dialog != null && dialog.isShowing()) {
			// Both buttons must be set, since a missing one gives null and getText then throws.
			Button[] buttons = {dialog.getButton(AlertDialog.BUTTON_POSITIVE), dialog.getButton(AlertDialog.BUTTON_NEGATIVE)};
			System.out.println("dialog: " + shadowOf(dialog).getMessage() + " [" + buttons[0].getText() + "] [" + buttons[1].getText() + "]");
			for (Button button : buttons) {
				// Without -Dpress, getProperty gives null and equals is false, so nothing is
				// pressed.
				if (button.getText().toString().equals(System.getProperty("press"))) {
					button.performClick();
					// Runs what the click posted to the main thread, then reports what it led to.
					shadowOf(Looper.getMainLooper()).idle();
					printShown();
				}
			}
		}
	}
}
