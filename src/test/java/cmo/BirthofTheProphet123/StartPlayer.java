/*
 * Drives the real start-up path without naming classes: the launcher comes from the package
 * manager, and every queued service is built from its intent's component.
 */
package cmo.BirthofTheProphet123;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app here, with Robolectric as the host: launches the manifest's launcher activity,
 * runs the services it starts as Android would, prints the listed tracks and saves a picture of
 * the screen to target/player-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPlayer extends AndroidHost {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Activity activity = Robolectric.buildActivity(
			(Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch)
			.setup().get();
		// Drains the queue until it is empty, so services started while another one is being
		// handled also run.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
			Class<? extends IntentService> service =
				(Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			handle(Robolectric.buildService(service, intent).create().get(), intent);
		}
		// Idling delivers the services' results to the activity before the list is read.
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		// The cast assumes the launcher is the player activity.
		RecyclerView tracks = ((Audioplayer_1603436131_0fdb96cc0d) activity).recyclerView;
		for (int i = 0; i < tracks.getChildCount(); i++)
			System.out.println(((TextView) tracks.getChildAt(i)).getText());
		// Uses the decor view's size after layout. The relative target path must already exist in
		// the working directory.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/player-screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath());
	}
}
