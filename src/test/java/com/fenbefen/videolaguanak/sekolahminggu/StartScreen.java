/*
 * Starts one screen under Robolectric with native graphics and prints what it shows: the
 * action-bar title, each list row's two text lines, the player buttons and the seek bar. It then
 * draws the window's decor view into a bitmap and saves it as a PNG. The class is looked up by
 * simple name in this package, so it must be a SherlockListActivity carrying every player view
 * read below, or a cast or findViewById call fails.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the screen named by -Dscreen as the launcher does, prints
 * what it shows and writes a picture of it to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen
{
	@Test
	public void start() throws Exception
	{
		// Without -Dscreen, Audio103399 is shown.
		final String name = System.getProperty("screen", "Audio103399");
		// asSubclass throws ClassCastException for a class that is not an Activity, before
		// anything is started.
		final Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name)
				.asSubclass(Activity.class);
		final Activity screen = Host.start(type).get();
		System.out.println("Screen: " + name);
		System.out.println("Title: " + ((SherlockListActivity) screen).getSupportActionBar().getTitle());
		final ListView list = ((SherlockListActivity) screen).getListView();
		final ListAdapter adapter = list.getAdapter();
		// A screen with no adapter prints no rows instead of failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
		{
			// A null convertView makes the adapter build a fresh row, which must hold both
			// android.R.id.text1 and text2.
			final View row = adapter.getView(i, null, list);
			final TextView title = row.findViewById(android.R.id.text1);
			final TextView description = row.findViewById(android.R.id.text2);
			System.out.println("Row " + (i + 1) + ": " + title.getText() + " | " + description.getText());
		}
		System.out.println("Track: " + text(screen, R.id.track_title));
		System.out.println("Play: " + shown(screen, R.id.play) + ", Pause: " + shown(screen, R.id.pause)
				+ ", Prev: " + shown(screen, R.id.prev) + ", Next: " + shown(screen, R.id.next));
		final SeekBar seekBar = screen.findViewById(R.id.seekbar);
		System.out.println("Seek bar: " + (seekBar.isEnabled() ? "enabled" : "disabled") + " at " + seekBar.getProgress()
				+ ", time " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));

		final View root = screen.getWindow().getDecorView();
		// A decor view that was never laid out has zero width or height, which makes createBitmap
		// throw.
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws
		// FileNotFoundException.
		final File picture = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(picture))
		{
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + picture.getPath());
	}

	private static String text(final Activity screen, final int id)
	{
		// String.valueOf prints a null text as "null" instead of throwing.
		return String.valueOf(((TextView) screen.findViewById(id)).getText());
	}

	private static String shown(final Activity screen, final int id)
	{
		final View view = screen.findViewById(id);
		// Visibility is checked first, so a hidden view reads "hidden" whether or not it is
		// enabled; a visible but disabled one reads "disabled".
		return view.getVisibility() != View.VISIBLE ? "hidden" : view.isEnabled() ? "shown" : "disabled";
	}
}
