/*
 * Starts each of the three screens fresh and checks that its list shows one AudioItem per entry of
 * its title array, in the same order. Every screen except Audio60026 must also show the no-track
 * string as the player title before anything plays.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each screen starts from its launcher entry, lists the tracks of its arrays and titles the player with no track. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	private static void assertLists(final Class<? extends SherlockListActivity> type, final int titles)
	{
		// assertLists runs three times in one test, so the host is reset before each start.
		Host.resetHost();
		final SherlockListActivity screen = Host.start(type).get();
		final String[] expected = screen.getResources().getStringArray(titles);
		final ListAdapter adapter = screen.getListView().getAdapter();
		assertEquals(expected.length, adapter.getCount());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], ((AudioItem) adapter.getItem(i)).getTitle());
		// Audio60026 is not checked for the track title text.
		if (!(screen instanceof Audio60026))
			assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void eachScreenStartsAndListsItsTracks()
	{
		assertLists(Audio103399.class, R.array.Audio103399_track_titles);
		assertLists(Audio60022.class, R.array.Audio60022_track_titles);
		assertLists(Audio60026.class, R.array.Audio60026_track_titles);
	}
}
