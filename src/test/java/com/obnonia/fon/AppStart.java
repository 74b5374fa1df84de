/*
 * Boots the app as a launcher tap would and records what appears. If credentials are given,
 * CredentialsActivity receives them as a Base64 JSON extra. Next the launcher activity is resolved
 * and set up, and the main looper is advanced 1.5 seconds; if that started another screen, that
 * screen is set up instead. Finally the decor view is walked to collect visible text and drawn
 * into a bitmap saved as PNG.
 */
package com.obnonia.fon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric (README): launches the manifest's launcher activity, lets the splash
 * delay pass, opens the screen it asks for, prints that screen's visible text and writes target/app-start.png.
 * With -Dcredentials=user:password they are first stored through CredentialsActivity, as another app would.
 * Not part of the test run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		String credentials = System.getProperty("credentials", "");
		if (credentials.contains(":")) {
			// The limit of 2 splits only on the first colon, so the password may contain colons,
			// e.g. "u:p:q" gives user "u" and password "p:q".
			String[] up = credentials.split(":", 2);
			String json = "{\"Username\":\"" + up[0] + "\",\"Password\":\"" + up[1] + "\"}";
			Robolectric.buildActivity(CredentialsActivity.class, new Intent(CredentialsActivity.STORE_CREDENTIALS)
					.putExtra("store_credentials", Base64.encodeToString(json.getBytes("UTF-8"), Base64.DEFAULT)))
					.create();
		}
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = show(launcher);
		// idleFor advances the paused main looper's clock by 1.5 s and runs messages posted with
		// delays up to that, such as a delayed start of the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			System.out.println("START next screen: " + next);
			activity = show(next);
		}
		StringBuilder text = new StringBuilder();
		visibleText(activity.getWindow().getDecorView(), text);
		System.out.println("START showing " + activity.getClass().getName() + ":" + text);
		View root = activity.getWindow().getDecorView();
		// A view that was never laid out reports zero width or height, and createBitmap rejects
		// sizes of zero, so each side is clamped to at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/app-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("START screenshot " + png.getAbsolutePath());
	}

	private static Activity show(Intent intent) throws Exception {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		if (info == null) {
			throw new IllegalStateException("no activity declared for " + intent);
		}
		// The resolved component is loaded by its class name so Robolectric can build it; the cast
		// is unchecked because Class.forName returns Class<?>.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		// setup() runs create, start, postCreate, resume and visible, so the layout exists before
		// its text is collected.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void visibleText(View view, StringBuilder out) {
		// A view that is not visible is skipped together with its subtree, except a view without a
		// parent, such as the decor view, which is always walked.
		if (view.getVisibility() != View.VISIBLE && view.getParent() != null) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				visibleText(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
