/*
 * Logs in through the login screen as the account named by the "user" system property (default
 * "ana"), then measures, lays out and draws the member-list window at 480×800. The drawing goes to
 * target/screen.png, and the text of every visible, non-empty TextView is printed in tree order.
 */
package com.syrevan.BliveFitness;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the stand-in server, the login screen, a seeded employee's login,
 * then the member list; prints the screen's text and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity main = TestSupport.login(System.getProperty("user", "ana"));
		View decor = main.getWindow().getDecorView();
		// Without measure and layout at the bitmap's size, the views keep zero size and draw
		// nothing.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder text = new StringBuilder();
		collect(decor, text);
		System.out.println("=== Screen ===\n" + text + "=== Saved " + png.getAbsolutePath());
	}

	/**
	 * Pre-order walk. A view that is not VISIBLE is skipped along with its whole subtree, and
	 * buttons and edit fields count because they are TextViews.
	 */
	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
