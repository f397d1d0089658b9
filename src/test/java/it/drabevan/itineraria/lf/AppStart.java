/*
 * Launches the app through AppTestBase and waits until the lvList list has rows. It then lays out
 * the decor view at 1080 by 1920 pixels, prints every visible non-empty text and renders the
 * screen to a PNG. Native graphics mode makes the draw call produce real pixels.
 */
package it.drabevan.itineraria.lf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (mvn test -Dtest=AppStart): starts the content server's stand-in and
 * the app through its launcher, then prints the first screen's texts and draws it to
 * target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		LfMainActivity main = launch(null);
		await(() -> {
			View list = main.findViewById(it.drabevan.semcaskel.R.id.lvList);
			return list instanceof ViewGroup && ((ViewGroup) list).getChildCount() > 0;
		});
		View root = main.getWindow().getDecorView();
		// No display lays the window out here, so measure and layout are forced with exact specs
		// that match the bitmap's size.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		printTexts(root);
		Bitmap b = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("target/start-screen.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("Screen drawn to target/start-screen.png");
	}

	private static void printTexts(View v) {
		// A hidden view ends the walk for its whole branch, so texts under a GONE or INVISIBLE
		// parent are not printed.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
	}
}
