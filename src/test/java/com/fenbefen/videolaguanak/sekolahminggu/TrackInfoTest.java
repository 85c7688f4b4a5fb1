/*
 * Drives the track-info flow on both list screens through each screen's own context-menu
 * callbacks. ask() picks the menu item, info() checks that the progress dialog shows, pumps
 * through Host and returns the result dialog, and sections() reads its six text views. Metadata
 * comes from Robolectric's shadow retriever for bundled assets, or from hand-built ID3v2 files and
 * a statistics page served by LocalServer and handed over as a playlist. Every test loops over
 * SCREENS, so both activity classes must keep the same view ids, menu group and reflected field
 * names.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** "Track info" from a row's long press on Audio103399 and Audio60022: dialogs 3 and 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private static final List<Class<? extends ListActivity>> SCREENS = Arrays.asList(Audio103399.class, Audio60022.class);
	/**
	 * The expected statistics texts join their lines with the system line separator.
	 */
	private static final String NL = System.getProperty("line.separator");

	/** Long-presses a row and picks "Track info" (group 6) from the screen's own context menu. */
	private static void ask(final ListActivity screen, final int row)
	{
		// The screen fills a real menu itself, so the test finds the item the way the app's menu
		// would hold it.
		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The menu info has a null target view and uses the row as both position and id, so the
		// screen must take the row from these numbers alone.
		screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
		MenuItem info = null;
		// The last item in group 6 wins; if there is none, the assertNotNull below fails.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == 6)
				info = menu.getItem(i);
		assertNotNull(info);
		screen.onContextItemSelected(info);
	}

	/** Asks for a row's info and returns dialog 2 once the screen has shown it; dialog 3 is gone. */
	private static Dialog info(final ListActivity screen, final int row)
	{
		ask(screen, row);
		// Right after asking, the latest dialog must be dialog 3, already showing before any
		// background work has run.
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Pumping lets the load finish and the screen swap dialog 3 for dialog 2.
		Host.pump();
		assertFalse(progress.isShowing());
		return shown();
	}

	private static Dialog shown()
	{
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** The text of a dialog 2 section, or null when the section is hidden. */
	private static String text(final Dialog dialog, final int id)
	{
		final TextView view = (TextView) dialog.findViewById(id);
		// Hidden sections become null, so expected lists can mark a missing field directly.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Title, artist, album, year, statistics and description as dialog 2 shows them. */
	private static List<String> sections(final Dialog dialog)
	{
		return Arrays.asList(text(dialog, R.id.title_text), text(dialog, R.id.artist_text), text(dialog, R.id.album_text),
				text(dialog, R.id.year_text), text(dialog, R.id.shoutcast_text), text(dialog, R.id.description_text));
	}

	/** Hands the screen a playlist as the app does: the manager's playlist and its PLAYLIST_LOADED. */
	private static void handOver(final ListActivity screen, final String folder, final AudioItem... items)
	{
		final Playlist playlist = new Playlist("test", folder, "Test", "", null, 0, screen.getClass().getName(), Arrays.asList(items));
		// Each screen reads its own static playlist manager, so the playlist must go to the one
		// matching the screen's class.
		if (screen instanceof Audio103399)
			Audio103399_PlaylistManager.setCurrentPlaylist(playlist);
		else
			Audio60022_PlaylistManager.setCurrentPlaylist(playlist);
		// The action is built from the simple name; for Audio60022 it ends in
		// "Audio60022.PlaylistManager.broadcast.PLAYLIST_LOADED", and Host.pump delivers it.
		screen.sendBroadcast(new Intent("com.fenbefen.videolaguanak.sekolahminggu." + screen.getClass().getSimpleName()
				+ ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
		Host.pump();
	}

	private static void size(final ByteArrayOutputStream out, final int n, final int bytes, final int bits)
	{
		// Writes n big-endian as `bytes` chunks of `bits` bits each. For example, 200 in 4
		// seven-bit bytes gives 0,0,1,72 (1·128+72), and in 4 eight-bit bytes gives 0,0,0,200.
		for (int i = bytes - 1; i >= 0; i--)
			out.write(n >> (i * bits) & ((1 << bits) - 1));
	}

	/** A file with an ID3v2 tag of the given version (2, 3 or 4) holding Latin-1 text frames (id, text pairs). */
	private static byte[] id3(final int version, final String... frames)
	{
		final ByteArrayOutputStream tag = new ByteArrayOutputStream();
		for (int i = 0; i < frames.length; i += 2)
		{
			// The leading zero byte selects Latin-1 text encoding and is counted in the frame
			// size.
			final byte[] text = ("\0" + frames[i + 1]).getBytes(ISO_8859_1);
			tag.writeBytes(frames[i].getBytes(ISO_8859_1));
			// Version 2.2 frames take a 3-byte size, 2.3 four plain bytes and 2.4 four seven-bit
			// bytes.
			size(tag, text.length, version == 2 ? 3 : 4, version == 4 ? 7 : 8);
			// Versions 2.3 and 2.4 add two zero flag bytes after the size; 2.2 frames have none.
			if (version > 2)
				tag.writeBytes(new byte[2]);
			tag.writeBytes(text);
		}
		// Zero padding after the last frame marks the end of the frames for a reader.
		tag.writeBytes(new byte[16]);
		final ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The header holds "ID3", the major version, a zero revision and zero flags.
		file.writeBytes(new byte[] {'I', 'D', '3', (byte) version, 0, 0});
		// The tag size is always written in seven-bit bytes and counts the frames and padding but
		// not the ten header bytes.
		size(file, tag.size(), 4, 7);
		file.writeBytes(tag.toByteArray());
		// Zero bytes follow the tag as the file body.
		file.writeBytes(new byte[512]);
		return file.toByteArray();
	}

	private static AudioItem item(final String uri, final String title, final String type)
	{
		return new AudioItem(uri, title, title + " notes", type, null, null, null);
	}

	@Test
	public void assetTrackShowsItsTags()
	{
		for (final Class<? extends ListActivity> type : SCREENS)
		{
			final ListActivity screen = Host.start(type).get();
			// Every file-descriptor source maps to the key "asset", so the metadata added below
			// reaches whichever bundled file the screen opens.
			DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
			ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
			ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
			final AudioItem track = (AudioItem) screen.getListView().getAdapter().getItem(1);
			// Album and statistics were never supplied, so they must be hidden.
			assertEquals(Arrays.asList(track.getTitle(), "Artist", null, "1999", null, track.getDescription()),
					sections(info(screen, 1)));
		}
	}

	@Test
	public void remoteFileShowsTagsReadOverHttp() throws Exception
	{
		try (LocalServer server = new LocalServer())
		{
			server.serve("/tagged.mp3", "audio/mpeg", id3(3, "TIT2", "Song", "TPE1", "Singer", "TALB", "Album", "TYER", "2001"))
					.serve("/plain.mp3", "audio/mpeg", new byte[2048]);
			for (final Class<? extends ListActivity> type : SCREENS)
			{
				final ListActivity screen = Host.start(type).get();
				handOver(screen, "", item(server.url("/tagged.mp3"), "Tagged", "file"), item(server.url("/plain.mp3"), "Plain", "file"));
				assertEquals(Arrays.asList("Tagged", "Singer", "Album", "2001", null, "Tagged notes"), sections(info(screen, 0)));
				// The result dialog is dismissed first, so the next getLatestDialog finds the new
				// one.
				shown().dismiss();
				assertEquals(Arrays.asList("Plain", null, null, null, null, "Plain notes"), sections(info(screen, 1)));
			}
		}
	}

	@Test
	public void liveStreamShowsServerStatistics() throws Exception
	{
		// Closing a server right after taking its URL leaves an address that refuses connections.
		final LocalServer gone = new LocalServer();
		final String unreachable = gone.url("/live");
		gone.close();
		try (LocalServer server = new LocalServer())
		{
			// The screen fetches /7.html from the stream's host. Read in order, the fields give
			// listeners 3, status 1 (online), peak 9, max 100, unique 2 and bitrate 128. The song
			// "Band - Song, live" stays whole despite its comma and is added to the title after a
			// blank line.
			server.serve("/7.html", "text/html", "<html><body>3,1,9,100,2,128,Band - Song, live</body></html>".getBytes(ISO_8859_1));
			for (final Class<? extends ListActivity> type : SCREENS)
			{
				final ListActivity screen = Host.start(type).get();
				handOver(screen, "", item(server.url("/live"), "Radio", "stream"), item(unreachable, "Gone", "stream"));
				assertEquals(Arrays.asList("Radio" + NL + NL + "Band - Song, live", null, null, null,
						"Status: online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 9" + NL + "Max listeners: 100"
								+ NL + "Bitrate: 128 kbps", "Radio notes"), sections(info(screen, 0)));
				// lastHtml holds the last stream URL fetched, which is why asking about the same
				// stream again skips the fetch.
				assertEquals(server.url("/live"), getField(screen, "lastHtml"));
				shown().dismiss();
				// Asked again, the same stream is not fetched: no statistics.
				assertEquals(Arrays.asList("Radio", null, null, null, null, "Radio notes"), sections(info(screen, 0)));
				shown().dismiss();
				assertEquals(Arrays.asList("Gone", null, null, null, null, "Gone notes"), sections(info(screen, 1)));
				// A failed fetch still records its URL.
				assertEquals(unreachable, getField(screen, "lastHtml"));
			}
		}
	}

	@Test
	public void cancellingDismissingAndRotating()
	{
		for (final Class<? extends ListActivity> type : SCREENS)
		{
			final ActivityController<? extends ListActivity> controller = Host.start(type);
			final List<Runnable> background = new ArrayList<>();
			// Background work is queued here rather than run, so the test decides when loading
			// finishes.
			ShadowPausedAsyncTask.overrideExecutor(background::add);
			ask(controller.get(), 0);
			final Dialog progress = ShadowDialog.getLatestDialog();
			// Cancelling dialog 3 before the work runs must clear the pending item and the loader
			// field; the two screens name that field differently.
			progress.cancel();
			Host.pump();
			assertFalse(progress.isShowing());
			assertNull(getField(controller.get(), "pendingItem"));
			assertNull(getField(controller.get(), type == Audio103399.class ? "trackInfoLoader" : "trackInfoTask"));
			// Work that finishes after a cancel must show nothing: the cancelled dialog stays the
			// latest.
			background.forEach(Runnable::run);
			Host.pump();
			assertEquals(progress, ShadowDialog.getLatestDialog());

			// Rotated while dialog 3 shows: the new screen asks again and shows dialog 2.
			ask(controller.get(), 2);
			// The old screen's queued work is dropped, so only the request the recreated screen
			// makes itself runs.
			background.clear();
			controller.recreate();
			background.forEach(Runnable::run);
			Host.pump();
			final ListActivity screen = controller.get();
			final String title = ((AudioItem) screen.getListView().getAdapter().getItem(2)).getTitle();
			assertEquals(title, text(shown(), R.id.title_text));

			// Rotated while dialog 2 shows: it shows again with the same info.
			controller.recreate();
			final AlertDialog dialog = (AlertDialog) shown();
			assertEquals(title, text(dialog, R.id.title_text));
			// While showingTrackInfo is true, dialog 2 comes back after recreation; both the OK
			// button and a cancel must clear it.
			assertTrue((Boolean) getField(controller.get(), "showingTrackInfo"));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.pump();
			assertFalse(dialog.isShowing());
			assertFalse((Boolean) getField(controller.get(), "showingTrackInfo"));
			Host.install();
			info(controller.get(), 1).cancel();
			Host.pump();
			assertFalse((Boolean) getField(controller.get(), "showingTrackInfo"));
		}
	}

	@Test
	public void fallbacksAndParsingRules() throws Exception
	{
		// An asset the retriever cannot read, and a missing one, show the title and description only.
		for (final Class<? extends ListActivity> type : SCREENS)
		{
			final ListActivity screen = Host.start(type).get();
			DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
			// The retriever throws for the "asset" source, which must leave only title and
			// description.
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
			final AudioItem track = (AudioItem) screen.getListView().getAdapter().getItem(0);
			assertEquals(Arrays.asList(track.getTitle(), null, null, null, null, track.getDescription()), sections(info(screen, 0)));
			shown().dismiss();
			// A relative file under a folder that does not exist must fall back the same way.
			handOver(screen, "nowhere", item("track01.wav", "B", "file"));
			assertEquals(Arrays.asList("B", null, null, null, null, "B notes"), sections(info(screen, 0)));
		}

		// The statistics page: unreachable gives -1; no page (404), or anything but seven fields in a
		// body, gives -3; each is followed by no figures.
		final List<Object> heard = new ArrayList<>();
		// The listener records error codes and metadata in arrival order, so each expected list
		// reads as the error followed by empty metadata.
		final AudioEventListener listener = new AudioEventListener()
		{
			@Override
			public void onTrackLoaded(final TrackMetadata metadata)
			{
				heard.add(metadata);
			}

			@Override
			public void onError(final String uri, final int code)
			{
				heard.add(code);
			}
		};
		final LocalServer gone = new LocalServer();
		gone.close();
		new AudioInfoTask(listener).execute(gone.url("/live"));
		assertEquals(Arrays.asList(-1, TrackMetadata.empty()), heard);
		// The cases are: no page (404), a page without a body, a body with six fields, and a
		// non-number field. Each must give -3.
		for (final String page : new String[] {null, "3,1,9,100,2,128,Song", "<body>3,1,9,100,2,128</body>", "<body>3,1,9,x,2,128,Song</body>"})
		{
			heard.clear();
			try (LocalServer server = new LocalServer())
			{
				if (page != null)
					server.serve("/7.html", "text/html", page.getBytes(ISO_8859_1));
				new AudioInfoTask(listener).execute(server.url("/;stream.mp3"));
			}
			assertEquals(page, Arrays.asList(-3, TrackMetadata.empty()), heard);
		}

		// Tags of versions 2.2 and 2.4 (sizes in seven-bit bytes, the year from a recording time); no tag.
		final String album = "Album " + "x".repeat(200);
		TrackDetails details = new TrackDetailsParser().parse(new ByteArrayInputStream(
				id3(4, "TIT2", "Title", "TALB", album, "TPE1", "Artist", "TDRC", "2004-05-06")));
		assertEquals(Arrays.asList("Title", "Artist", album, "2004", Arrays.asList("ID3v2.4")),
				Arrays.asList(details.title, details.artist, details.album, details.year, details.tags));
		details = new TrackDetailsParser().parse(new ByteArrayInputStream(id3(2, "TT2", "T", "TP1", "A", "TAL", "L", "TYE", "1990")));
		assertEquals(Arrays.asList("T", "A", "L", "1990"), Arrays.asList(details.title, details.artist, details.album, details.year));
		// Zero bytes carry no "ID3" header, so every field is an empty string and no tag versions
		// are listed.
		details = new TrackDetailsParser().parse(new ByteArrayInputStream(new byte[64]));
		assertEquals(Arrays.asList("", "", "", "", Arrays.asList()),
				Arrays.asList(details.title, details.artist, details.album, details.year, details.tags));
	}
}
