/*
 * Robolectric tests that drive the Audio60026 screen through Host, which starts activities, hands
 * out the running services and moves the main looper on with pump and advance. The helpers click
 * views, long-press rows to open track info, and start a stream screen whose playlist the
 * AudioService already holds. LocalServer serves playlists and statistics pages over HTTP. Tests
 * that hold AsyncTask work with ShadowPausedAsyncTask.overrideExecutor call Host.install before
 * they end.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The Audio60026 screen, each job from the screen's start as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio60026Test
{
	/**
	 * The folder the screen's own playlist reports; streamScreen builds its stream list under the
	 * same folder.
	 */
	private static final String ID = "Audio60026/playlist_457783_495624_60026";
	/** A stream server's statistics page with its figures. */
	private static final byte[] FIGURES = "<html><body>3,1,9,100,2,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8);

	private static void click(final Audio60026 screen, final int id)
	{
		// pump lets whatever work the click posted run before the test looks at the screen.
		screen.findViewById(id).performClick();
		Host.pump();
	}

	private static boolean shows(final Audio60026 screen, final int id)
	{
		// INVISIBLE and GONE both count as not shown.
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(final View view, final int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The service is handed a stream list of this screen's source; the screen adopts it when it binds. */
	private static ActivityController<Audio60026> streamScreen(final String uri)
	{
		// The first start brings up the AudioService that Host.service returns, so the list can be
		// set on it before the second screen starts and binds.
		Host.start(Audio60026.class);
		final AudioService service = Host.service(AudioService.class);
		// A single stream track: URI, title Radio, description On air and type stream, each as a
		// one-element parallel array.
		service.setPlaylist(new PlaylistExpander(ID, "Live").addTrackResources(new String[] { uri },
				new String[] { "Radio" }, new String[] { "On air" }, new String[] { "stream" }).build());
		final ActivityController<Audio60026> screen = Host.start(Audio60026.class);
		// The same object, not an equal copy: the screen must take the service's playlist
		// instance.
		assertSame(service.getPlaylist(), screen.get().playlist);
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
		// getItem(0) relies on the track-info entry being the menu's first item.
		assertTrue(screen.onContextItemSelected(menu.getItem(0)));
		Host.pump();
		// Gives null when dialog 2 was never created, which the cancel test relies on.
		return shadowOf(screen).getDialogById(2);
	}

	private static void assertTitles(final Audio60026 screen, final String... titles)
	{
		final ListAdapter adapter = screen.getListView().getAdapter();
		// The row count is checked first, so an adapter with extra rows fails even when the given
		// titles match.
		assertEquals(titles.length, adapter.getCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], text(adapter.getView(i, null, screen.getListView()), android.R.id.text1));
	}

	@Test
	@Config(shadows = PlaylistTest.TrackArrays.class)
	public void aRemoteListIsExpandedByItsManagerAndTheSavedOneLoadedOnTheNextStart() throws Exception
	{
		final LocalServer server = new LocalServer();
		server.serve("/list.m3u", "audio/x-mpegurl", "#EXTINF:3,New\nnew.mp3\n".getBytes(StandardCharsets.UTF_8));
		// The TrackArrays shadow replaces the screen's track arrays: row 0 is an m3u list on the
		// local server and row 1 a file track, and the list holds one entry titled New.
		PlaylistTest.TrackArrays.set(new int[] {R.array.Audio60026_track_files, R.array.Audio60026_track_titles,
				R.array.Audio60026_track_descriptions, R.array.Audio60026_track_types}, new String[] {server.url("/list.m3u"), "track01.wav"},
				new String[] {"List", "Asset"}, new String[] {"d1", "d2"}, new String[] {"m3u", "file"});
		final ActivityController<Audio60026> first = Host.start(Audio60026.class);
		assertTitles(first.get(), "New", "Asset");
		// The relative entry new.mp3 resolves against the list's URL on the same server.
		assertEquals(server.url("/new.mp3"), first.get().playlist.getUri(0));
		assertSame(first.get().playlist, Host.service(AudioService.class).getPlaylist());
		// The action bar's spinner shows while the manager expands.
		final View spinner = first.get().getWindow().getDecorView().findViewById(
				first.get().getResources().getIdentifier("progress_circular", "id", "android"));
		// The spinner is checked right after the expansion starts and again once pump has let it
		// finish.
		first.get().expandPlaylist();
		assertEquals(View.VISIBLE, spinner.getVisibility());
		Host.pump();
		assertEquals(View.GONE, spinner.getVisibility());
		first.pause().stop().destroy();
		// The server is closed before the next start, so New and Asset can only come from the
		// saved list.
		server.close();
		assertTitles(Host.start(Audio60026.class).get(), "New", "Asset");
		// Only the end of the broadcast action is compared.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(b -> b.getAction().endsWith("Audio60026.PlaylistManager.broadcast.PLAYLIST_LOADED")));
	}

	@Test
	public void opensWithItsPlaylistControlsAndBackground()
	{
		final Audio60026 screen = Host.start(Audio60026.class).get();
		// The resource array sets both the expected row count and each row's second line.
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
		// Compares the resource id the shadow recorded for the image with the screen's background
		// drawable.
		assertEquals(R.drawable.audio60026_background_image, shadowOf(background.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void playOrRowTapPlaysAndTransportControlsFollowTheService()
	{
		final Audio60026 screen = Host.start(Audio60026.class).get();
		final AudioService service = Host.service(AudioService.class);
		// With nothing chosen, play starts the first row's track.
		click(screen, R.id.play);
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals("track01.wav", service.getCurrentItem().getUri());
		// Tapping row 1 switches to the second track while the service keeps the same playlist
		// object.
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
		// Play after pause resumes the same track rather than starting the list over.
		click(screen, R.id.play);
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals("track02.wav", service.getCurrentItem().getUri());
		assertTrue(shows(screen, R.id.pause));

		// From track02, next reaches track03, and two prev steps then return to track01 while
		// playback continues.
		click(screen, R.id.next);
		assertEquals("track03.wav", service.getCurrentItem().getUri());
		click(screen, R.id.prev);
		click(screen, R.id.prev);
		assertEquals("track01.wav", service.getCurrentItem().getUri());
		assertEquals(PlaybackState.Playing, service.getState());

		final MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		// The stop item is the only item in the options menu.
		assertEquals(1, menu.size());
		assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.stop)));
		Host.pump();
		assertEquals(PlaybackState.Stopped, service.getState());
		assertTrue(shows(screen, R.id.play));
		assertFalse(shows(screen, R.id.pause));
		// Stopping also resets the seek bar to 0 and the current time label to 0:00.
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
		// The bar's maximum is the track length in milliseconds, which the total label shows as
		// 0:05.
		assertEquals(Host.TRACK_DURATION, bar.getMax());
		assertEquals("0:05", text(window, R.id.time_total));
		// Each frame drawn moves Robolectric's clock by a few ms, so positions are checked to the second.
		Host.advance(1000);
		assertEquals(1, bar.getProgress() / 1000);
		assertEquals("0:01", text(window, R.id.time_current));
		Host.advance(1000);
		assertEquals(2, bar.getProgress() / 1000);
		assertEquals("0:02", text(window, R.id.time_current));

		// Calls the listener as a user drag would, with fromUser true, to 3500 ms; the service
		// position is checked in tenths (35) and the label truncates to 0:03.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3500, true);
		Host.pump();
		assertEquals(35, service.getPosition() / 100);
		assertEquals("0:03", text(window, R.id.time_current));

		click(screen, R.id.pause);
		// The position at pause must stay the same through the blinking below.
		final int paused = service.getPosition();
		final View time = screen.findViewById(R.id.time_current);
		// While paused, the label alternates every 500 ms, starting hidden: invisible, visible,
		// invisible.
		Host.advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		Host.advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		Host.advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		assertEquals(paused, service.getPosition());
		click(screen, R.id.play);
		// Play shows the label at once, whatever the blink phase was, and it stays shown while
		// playing.
		assertEquals(View.VISIBLE, time.getVisibility());
		Host.advance(1000);
		assertEquals(View.VISIBLE, time.getVisibility());
		// About 3.5 s from the seek plus 1 s of play truncates to 0:04.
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
		// The cache service was handed this screen's cache file name.
		assertEquals("Audio60026_cache.dat", cache.currentFileName);

		controller.pause().stop();
		// Unbinds are recorded in order: the player connection first, then the cache connection.
		assertEquals(2, Host.unbound.size());
		assertTrue(Host.unbound.get(0) instanceof PlayerServiceConnection);
		assertTrue(Host.unbound.get(1) instanceof AudioCacheConnection);
		assertFalse(screen.serviceBound);
		assertFalse(screen.cacheBound);

		// Starting again binds both services; pump lets the connections complete.
		controller.start();
		Host.pump();
		assertTrue(screen.serviceBound);
		assertTrue(screen.cacheBound);
	}

	@Test
	public void longPressShowsTrackInfo()
	{
		final Audio60026 screen = Host.start(Audio60026.class).get();
		// Row 1 is a plain track: its dialog takes title and description from the resource arrays
		// and keeps the server figures GONE.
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
			// The screen is expected to read /7.html on the stream's own server, while the stream
			// itself is at /stream.
			server.serve("/7.html", "text/html", FIGURES);
			final String uri = server.url("/stream");
			final Audio60026 screen = streamScreen(uri).get();

			final Dialog dialog = trackInfo(screen, 0);
			assertProgressGone(screen);
			final String ls = System.getProperty("line.separator");
			assertTrue(dialog.isShowing());
			// The title text is the track title, a blank line, then the song title from the page,
			// joined with the platform line separator.
			assertEquals("Radio" + ls + ls + "Artist - Song", text(dialog.getWindow().getDecorView(), R.id.title_text));
			final String figures = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
			// The figures are checked in pieces: they start with the online status, include the
			// listener line for 3 and 2, and end with the 128 bitrate line.
			assertTrue(figures, figures.startsWith(screen.getString(R.string.metadata_status_online)));
			assertTrue(figures, figures.contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
			assertTrue(figures, figures.endsWith(screen.getString(R.string.metadata_bitrate, 128)));
			assertEquals("On air", text(dialog.getWindow().getDecorView(), R.id.description_text));
			// lastInfoHtml holds the stream's URI, not the statistics page's URL.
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
		// The playing list has a different source, so this screen does not take it, and its seek
		// bar stays disabled.
		assertFalse(screen.playlist.isSameSource(playing));
		assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
		assertTrue(shows(screen, R.id.play));
		assertFalse(shows(screen, R.id.pause));
		// Next on this idle screen only moves its own index; the service keeps playing the other
		// screen's list.
		click(screen, R.id.next);
		assertEquals(1, screen.playlist.getCurrentIndex());
		assertSame(playing, service.getPlaylist());
		assertEquals(PlaybackState.Playing, service.getState());

		// Play hands the service this screen's list, starting from the moved index at track02.wav.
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
			final Audio60026 screen = streamScreen(uri).get();

			final Dialog dialog = trackInfo(screen, 0);
			assertEquals(uri, screen.lastInfoHtml);
			assertProgressGone(screen);
			assertTrue(dialog.isShowing());
			// Without figures, the title stays just Radio, with no blank line or song title added.
			assertEquals("Radio", text(dialog.getWindow().getDecorView(), R.id.title_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		}
	}

	@Test
	public void aRecreatedScreenShowsTheSameTrackInfoDialog() throws Exception
	{
		try (LocalServer server = new LocalServer())
		{
			server.serve("/7.html", "text/html", FIGURES);
			final ActivityController<Audio60026> controller = streamScreen(server.url("/stream"));
			final List<Runnable> held = new ArrayList<>();
			// Holding the AsyncTask runnables keeps the fetch unfinished, so the screen is
			// recreated while dialog 3 is still up.
			ShadowPausedAsyncTask.overrideExecutor(held::add);
			trackInfo(controller.get(), 0);
			// Recreated while dialog 3 shows: the new screen fetches again and shows dialog 2.
			controller.recreate();
			// The held work runs only after recreation, so dialog 2 must appear on the new screen.
			held.forEach(Runnable::run);
			Host.pump();
			final String ls = System.getProperty("line.separator");
			assertEquals("Radio" + ls + ls + "Artist - Song", text(shadowOf(controller.get()).getDialogById(2).getWindow().getDecorView(), R.id.title_text));
			// Recreated while dialog 2 shows: it shows again with the same info.
			controller.recreate();
			final Dialog dialog = shadowOf(controller.get()).getDialogById(2);
			assertTrue(dialog.isShowing());
			assertEquals("Radio" + ls + ls + "Artist - Song", text(dialog.getWindow().getDecorView(), R.id.title_text));
			assertEquals("On air", text(dialog.getWindow().getDecorView(), R.id.description_text));
			// Called once the held executor is no longer needed, as the cancel test also does.
			Host.install();
		}
	}

	@Test
	public void cancellingTheFetchStopsItAndClosingTrackInfoClearsItsFlag() throws Exception
	{
		try (LocalServer server = new LocalServer())
		{
			server.serve("/7.html", "text/html", FIGURES);
			final Audio60026 screen = streamScreen(server.url("/stream")).get();
			final List<Runnable> held = new ArrayList<>();
			ShadowPausedAsyncTask.overrideExecutor(held::add);
			trackInfo(screen, 0);
			// Cancelling dialog 3 must drop the task and the pending item even though the fetch
			// has not run yet.
			shadowOf(screen).getDialogById(3).cancel();
			Host.pump();
			assertProgressGone(screen);
			assertNull(screen.trackInfoTask);
			assertNull(screen.pendingItem);
			// The held fetch runs after the cancel, and dialog 2 must still never be created.
			held.forEach(Runnable::run);
			Host.pump();
			assertNull(shadowOf(screen).getDialogById(2));
			Host.install();

			final AlertDialog dialog = (AlertDialog) trackInfo(screen, 0);
			assertTrue(screen.showingTrackInfo);
			// Both the positive button and cancelling the dialog must clear showingTrackInfo.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.pump();
			assertFalse(screen.showingTrackInfo);
			trackInfo(screen, 0).cancel();
			Host.pump();
			assertFalse(screen.showingTrackInfo);
		}
	}
}
