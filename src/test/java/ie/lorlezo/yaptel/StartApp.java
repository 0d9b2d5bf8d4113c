/*
 * Boots the app once under Robolectric and shows its first screen. It binds the engine the same
 * way SipAccountsTest does and builds whichever activity the manifest names as launcher. Then it
 * prints the account names or the empty text and draws the window into a PNG. It asserts nothing,
 * so it fails only on an exception.
 */
package ie.lorlezo.yaptel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.froute.corelib.BackgroundEngine;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as its Android host: `mvn test -Dtest=StartApp`. It launches the
 * manifest's launcher activity, prints what the account list shows and saves a screenshot to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BackgroundEngine engine = Robolectric.setupService(BackgroundEngine.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BackgroundEngine.class), engine.onBind(null));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Idling lets the binding callback run, so the list is populated before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = activity.findViewById(R.id.sipaccountslist);
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.sip_select_name)).getText());
		if (list.getChildCount() == 0)
			System.out.println(((TextView) activity.findViewById(android.R.id.empty)).getText());

		View window = activity.getWindow().getDecorView();
		// The NATIVE graphics mode makes drawing produce real pixels; the bitmap takes the decor
		// view's laid-out size.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		// The path is relative to the working directory.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
