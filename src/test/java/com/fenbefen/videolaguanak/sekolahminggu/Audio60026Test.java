package com.fenbefen.videolaguanak.sekolahminggu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

/** The Audio60026 screen, each job from the screen's start as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio60026Test
{
	private static final String ID = "Audio60026/playlist_457783_495624_60026";

	private static void click(final Audio60026 screen, final int id)
	{
		screen.findViewById(id).performClick();
		Host.pump();
	}

	private static boolean shows(final Audio60026 screen, final int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(final View view, final int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The service is handed a stream list of this screen's source; the screen adopts it when it binds. */
	private static Audio60026 streamScreen(final String uri)
	{
		Host.start(Audio60026.class);
		final AudioService service = Host.service(AudioService.class);
		service.setPlaylist(new PlaylistExpander(ID, "Live").addTrackResources(new String[] { uri },
				new String[] { "Radio" }, new String[] { "On air" }, new String[] { "stream" }).build());
		final Audio60026 screen = Host.start(Audio60026.class).get();
		assertSame(service.getPlaylist(), screen.playlist);
		return screen;
	}

	/** Robolectric's removeDialog only forgets a dialog: dialog 3 is gone once the screen no longer keeps it. */
	private static void assertProgressGone(final Audio60026 screen)
	{
		assertNull(shadowOf(screen).getDialogById(3));
	}

	/** Long-presses a row, picks the context menu's track-info item and lets the answer arrive. */
	private static Dialog trackInfo(final Audio60026 screen, final int row)
	{
		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
		assertTrue(screen.onContextItemSelected(menu.getItem(0)));
		Host.pump();
		return shadowOf(screen).getDialogById(2);
	}

	@Test
	public void opensWithItsPlaylistControlsAndBackground()
	{
		final Audio60026 screen = Host.start(Audio60026.class).get();
		final String[] descriptions = screen.getResources().getStringArray(R.array.Audio60026_track_descriptions);
		final ListAdapter adapter = screen.getListView().getAdapter();
		assertEquals(ID, screen.playlist.getFolder());
		assertEquals(descriptions.length, adapter.getCount());
		for (int i = 0; i < descriptions.length; i++)
			assertEquals(descriptions[i], text(adapter.getView(i, null, screen.getListView()), android.R.id.text2));
		assertTrue(shows(screen, R.id.play));
		assertFalse(shows(screen, R.id.pause));
		assertTrue(shows(screen, R.id.seekbar));
		final ImageView background = (ImageView) screen.findViewById(R.id.background_image);
		assertEquals(R.drawable.audio60026_background_image, shadowOf(background.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void playOrRowTapPlaysAndTransportControlsFollowTheService()
	{
		final Audio60026 screen = Host.start(Audio60026.class).get();
		final AudioService service = Host.service(AudioService.class);
		click(screen, R.id.play);
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals("track01.wav", service.getCurrentItem().getUri());
		screen.getListView().performItemClick(null, 1, 1);
		Host.pump();
		assertSame(screen.playlist, service.getPlaylist());
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals("track02.wav", service.getCurrentItem().getUri());
		assertTrue(shows(screen, R.id.pause));
		assertFalse(shows(screen, R.id.play));

		click(screen, R.id.pause);
		assertEquals(PlaybackState.Paused, service.getState());
		assertTrue(shows(screen, R.id.play));
		assertFalse(shows(screen, R.id.pause));
		click(screen, R.id.play);
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals("track02.wav", service.getCurrentItem().getUri());
		assertTrue(shows(screen, R.id.pause));

		click(screen, R.id.next);
		assertEquals("track03.wav", service.getCurrentItem().getUri());
		click(screen, R.id.prev);
		click(screen, R.id.prev);
		assertEquals("track01.wav", service.getCurrentItem().getUri());
		assertEquals(PlaybackState.Playing, service.getState());

		final MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.stop)));
		Host.pump();
		assertEquals(PlaybackState.Stopped, service.getState());
		assertTrue(shows(screen, R.id.play));
		assertFalse(shows(screen, R.id.pause));
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void seekBarFollowsPlaybackDragSeeksAndPausedTimeBlinks()
	{
		final Audio60026 screen = Host.start(Audio60026.class).get();
		screen.getListView().performItemClick(null, 0, 0);
		Host.pump();
		final AudioService service = Host.service(AudioService.class);
		final View window = screen.getWindow().getDecorView();
		final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(Host.TRACK_DURATION, bar.getMax());
		assertEquals("0:05", text(window, R.id.time_total));
		// Each frame drawn moves Robolectric's clock by a few ms, so positions are checked to the second.
		Host.advance(1000);
		assertEquals(1, bar.getProgress() / 1000);
		assertEquals("0:01", text(window, R.id.time_current));
		Host.advance(1000);
		assertEquals(2, bar.getProgress() / 1000);
		assertEquals("0:02", text(window, R.id.time_current));

		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3500, true);
		Host.pump();
		assertEquals(35, service.getPosition() / 100);
		assertEquals("0:03", text(window, R.id.time_current));

		click(screen, R.id.pause);
		final int paused = service.getPosition();
		final View time = screen.findViewById(R.id.time_current);
		Host.advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		Host.advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		Host.advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		assertEquals(paused, service.getPosition());
		click(screen, R.id.play);
		assertEquals(View.VISIBLE, time.getVisibility());
		Host.advance(1000);
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals("0:04", text(window, R.id.time_current));
	}

	@Test
	public void bindsBothServicesOnStartAndUnbindsOnStop()
	{
		final ActivityController<Audio60026> controller = Host.start(Audio60026.class);
		final Audio60026 screen = controller.get();
		final AudioCacheService cache = Host.service(AudioCacheService.class);
		assertTrue(screen.serviceBound);
		assertSame(Host.service(AudioService.class), screen.audioService);
		assertSame(screen.playlist, screen.audioService.getPlaylist());
		assertTrue(screen.cacheBound);
		assertSame(cache, screen.cacheService);
		assertEquals("Audio60026_cache.dat", cache.currentFileName);

		controller.pause().stop();
		assertEquals(2, Host.unbound.size());
		assertTrue(Host.unbound.get(0) instanceof PlayerServiceConnection);
		assertTrue(Host.unbound.get(1) instanceof AudioCacheConnection);
		assertFalse(screen.serviceBound);
		assertFalse(screen.cacheBound);

		controller.start();
		Host.pump();
		assertTrue(screen.serviceBound);
		assertTrue(screen.cacheBound);
	}

	@Test
	public void longPressShowsTrackInfo()
	{
		final Audio60026 screen = Host.start(Audio60026.class).get();
		final Dialog dialog = trackInfo(screen, 1);
		assertProgressGone(screen);
		assertTrue(dialog instanceof AlertDialog);
		assertTrue(dialog.isShowing());
		assertEquals(screen.getResources().getStringArray(R.array.Audio60026_track_titles)[1], text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals(screen.getResources().getStringArray(R.array.Audio60026_track_descriptions)[1], text(dialog.getWindow().getDecorView(), R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void streamInfoComesFromItsServerAndItsUriIsRemembered() throws Exception
	{
		try (LocalServer server = new LocalServer())
		{
			server.serve("/7.html", "text/html", "<html><body>3,1,9,100,2,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8));
			final String uri = server.url("/stream");
			final Audio60026 screen = streamScreen(uri);

			final Dialog dialog = trackInfo(screen, 0);
			assertProgressGone(screen);
			final String ls = System.getProperty("line.separator");
			assertTrue(dialog.isShowing());
			assertEquals("Radio" + ls + ls + "Artist - Song", text(dialog.getWindow().getDecorView(), R.id.title_text));
			final String figures = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
			assertTrue(figures, figures.startsWith(screen.getString(R.string.metadata_status_online)));
			assertTrue(figures, figures.contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
			assertTrue(figures, figures.endsWith(screen.getString(R.string.metadata_bitrate, 128)));
			assertEquals("On air", text(dialog.getWindow().getDecorView(), R.id.description_text));
			assertEquals(uri, screen.lastInfoHtml);

			// The same stream again is not fetched: its info comes without figures.
			trackInfo(screen, 0);
			assertProgressGone(screen);
			assertEquals("Radio", screen.trackInfoTitle);
			assertEquals("", screen.trackInfoShoutcast);
		}
	}

	@Test
	public void anotherScreensPlaybackIsLeftAloneUntilPlay()
	{
		final Audio60022 other = Host.start(Audio60022.class).get();
		other.getListView().performItemClick(null, 0, 0);
		Host.pump();
		final AudioService service = Host.service(AudioService.class);
		final Playlist playing = service.getPlaylist();
		assertEquals(PlaybackState.Playing, service.getState());

		final Audio60026 screen = Host.start(Audio60026.class).get();
		assertFalse(screen.playlist.isSameSource(playing));
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
		assertTrue(shows(screen, R.id.play));
		assertFalse(shows(screen, R.id.pause));
		click(screen, R.id.next);
		assertEquals(1, screen.playlist.getCurrentIndex());
		assertSame(playing, service.getPlaylist());
		assertEquals(PlaybackState.Playing, service.getState());

		click(screen, R.id.play);
		assertSame(screen.playlist, service.getPlaylist());
		assertEquals("track02.wav", service.getCurrentItem().getUri());
		assertEquals(PlaybackState.Playing, service.getState());
		assertTrue(shows(screen, R.id.pause));
		assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void streamWhosePageHasNoFiguresIsRemembered() throws Exception
	{
		try (LocalServer server = new LocalServer())
		{
			server.serve("/7.html", "text/html", "<html><body>no figures</body></html>".getBytes(StandardCharsets.UTF_8));
			final String uri = server.url("/stream");
			final Audio60026 screen = streamScreen(uri);

			final Dialog dialog = trackInfo(screen, 0);
			assertEquals(uri, screen.lastInfoHtml);
			assertProgressGone(screen);
			assertTrue(dialog.isShowing());
			assertEquals("Radio", text(dialog.getWindow().getDecorView(), R.id.title_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		}
	}
}
