/*
 * Robolectric tests that drive the two playlist screens and their playlist manager services as the
 * app does: each request starts a manager service with an action intent, lets queued work run with
 * Host.pump, and then reads the broadcasts the manager sent. TrackArrays shadows Resources so that
 * a test can swap in its own track arrays for chosen resource ids, and a local server can then
 * serve the M3U lists those arrays point at. Each manager's current playlist is static and shared,
 * so the after hook clears it and no test sees another test's playlist. The tests cover list rows,
 * expansion, saving and loading, the refresh spinner, Playlist comparison and advance rules, and
 * the status each failed request reports.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Parcel;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The playlist model, the screens' lists and the playlist managers, as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * P is the package prefix from which service class names and action strings are built; X
	 * prefixes every manager extra key, such as FILENAME, STATUS and the four *_RES_ID keys.
	 */
	private static final String P = "com.fenbefen.videolaguanak.sekolahminggu.";
	private static final String X = P + "PlaylistManager.extra.";

	/** Hands in track arrays as an app with a remote M3U playlist ships them (the shipped ones have none). */
	@Implements(Resources.class)
	public static class TrackArrays extends ShadowResources
	{
		/**
		 * Static, so registrations outlive a single test; only set clears them, and any test that
		 * relies on the map calls set first.
		 */
		static final Map<Integer, String[]> given = new HashMap<>();
		/**
		 * The real Resources behind this shadow, needed to reach the original getStringArray.
		 */
		@RealObject
		Resources res;

		@Implementation
		protected String[] getStringArray(final int id)
		{
			final String[] a = given.get(id);
			return (a != null) ? a : reflector(Raw.class, res).getStringArray(id);
		}

		@ForType(Resources.class)
		interface Raw
		{
			@Direct
			String[] getStringArray(int id);
		}

		/**
		 * Replaces every registration and pairs ids[i] with arrays[i]; arrays must have at least
		 * as many entries as ids. For example, set(A60022, files, titles, descriptions, types)
		 * maps the four ids in that order.
		 */
		static void set(final int[] ids, final String[]... arrays)
		{
			given.clear();
			for (int i = 0; i < ids.length; i++)
				given.put(ids[i], arrays[i]);
		}
	}

	/**
	 * The four ids are listed as files, titles, descriptions, types: the same order in which ask
	 * pairs them with its extra keys and TrackArrays.set pairs them with arrays.
	 */
	private static final int[] A103399 = {R.array.Audio103399_track_files, R.array.Audio103399_track_titles,
			R.array.Audio103399_track_descriptions, R.array.Audio103399_track_types};
	private static final int[] A60022 = {R.array.Audio60022_track_files, R.array.Audio60022_track_titles,
			R.array.Audio60022_track_descriptions, R.array.Audio60022_track_types};

	private static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Sends a screen's manager an intent as the screen builds it and returns the manager's last broadcast. */
	private static Intent ask(final String screen, final String action, final String file, final int... arrays)
	{
		// For example, ask("Audio60022", "SAVE", "x.json") targets the class
		// Audio60022_PlaylistManager with the action P + "Audio60022.PlaylistManager.action.SAVE".
		final Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action).setClassName(app(),
				P + screen + "_PlaylistManager");
		// A null file leaves the FILENAME extra out, which is how the LOAD-without-file case is
		// sent.
		if (file != null)
			intent.putExtra(X + "FILENAME", file);
		// Array ids are matched to keys by position, so passing none sends no resource ids; more
		// than four would run past keys.
		final String[] keys = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
		for (int i = 0; i < arrays.length; i++)
			intent.putExtra(X + keys[i], arrays[i]);
		app().startService(intent);
		// Pumping before reading means whatever the manager broadcasts for this request is already
		// in the list.
		Host.pump();
		final List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		// The list keeps every broadcast sent so far in the test, so the last one is taken; null
		// only when nothing has been broadcast at all.
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	private static void assertBroadcast(final String action, final String status, final Intent broadcast)
	{
		// The action text is the failure message, so a wrong broadcast shows its full action. A
		// null broadcast throws here.
		assertTrue(broadcast.getAction(), broadcast.getAction().endsWith(".broadcast." + action));
		// A null status asserts that the STATUS extra is absent.
		assertEquals(status, broadcast.getStringExtra(X + "STATUS"));
	}

	private static Playlist list(final String id, final String... files)
	{
		final String[] types = new String[files.length];
		java.util.Arrays.fill(types, "file");
		// Each file serves as uri, title and description, with type "file" and title "T". Two
		// calls with the same arguments give distinct objects with the same source.
		return new PlaylistExpander(id, "T").addTrackResources(files, files, files, types).build();
	}

	private static TextView row(final ListAdapter adapter, final int i, final int view)
	{
		// Passing a null convertView makes the adapter build a fresh row on every call.
		return (TextView) adapter.getView(i, null, null).findViewById(view);
	}

	/** The options menu as the action bar builds it; the screen's refresh item is in it when shown. */
	private static Menu menu(final Activity screen)
	{
		// Built directly, so the test can see which items onCreateOptionsMenu adds without showing
		// an action bar.
		final Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	private static void assertRows(final Activity screen, final int current, final String... titles)
	{
		final ListAdapter adapter = ((android.app.ListActivity) screen).getListView().getAdapter();
		assertEquals(titles.length, adapter.getCount());
		for (int i = 0; i < titles.length; i++)
		{
			assertEquals(titles[i], row(adapter, i, android.R.id.text1).getText().toString());
			// defaultFromStyle hands back a shared instance, so == tests whether the row uses the
			// bold default face.
			final boolean marked = row(adapter, i, android.R.id.text1).getTypeface() == Typeface.defaultFromStyle(Typeface.BOLD);
			// A row counts as marked only when it is both bold and selected, and exactly the row
			// at current must be marked.
			assertEquals("row " + i, i == current, marked && adapter.getView(i, null, null).isSelected());
		}
	}

	@After
	public void forgetSharedPlaylists()
	{
		// setCurrentPlaylist is static, so a playlist left here would be seen by the next test's
		// screens and managers.
		Audio103399_PlaylistManager.setCurrentPlaylist(null);
		Audio60022_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void eachScreenListsTitleAndDescriptionAndMarksTheCurrentTrack()
	{
		for (final Class<? extends Activity> type : java.util.Arrays.asList(Audio103399.class, Audio60022.class))
		{
			final Activity screen = Host.start(type).get();
			final String name = type.getSimpleName();
			final Resources res = screen.getResources();
			// The array name comes from the class name, for example "Audio103399_track_titles", so
			// the same loop checks both screens against their shipped arrays.
			final String[] titles = res.getStringArray(res.getIdentifier(name + "_track_titles", "array", screen.getPackageName()));
			final String[] descriptions = res.getStringArray(res.getIdentifier(name + "_track_descriptions", "array",
					screen.getPackageName()));
			assertRows(screen, 0, titles);
			final ListAdapter adapter = ((android.app.ListActivity) screen).getListView().getAdapter();
			for (int i = 0; i < descriptions.length; i++)
				assertEquals(descriptions[i], row(adapter, i, android.R.id.text2).getText().toString());
			// Pressing next must move the mark from row 0 to row 1 once the pump has run.
			screen.findViewById(R.id.next).performClick();
			Host.pump();
			assertRows(screen, 1, titles);
			// The shipped arrays hold no remote M3U track, so the menu has no refresh item.
			assertNull("no refresh item for a list that is not expandable", menu(screen).findItem(R.id.refresh));
		}
	}

	@Test
	@Config(shadows = TrackArrays.class)
	public void expandableListIsExpandedSavedAndLoadedOnTheNextStart() throws Exception
	{
		final LocalServer server = new LocalServer();
		// The list has two entries: duration 125 with the relative path songs/one.mp3, and
		// duration -1 with the absolute URL of /live.
		server.serve("/list.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:125,Morning song\nsongs/one.mp3\n#EXTINF:-1,Radio\n"
				+ server.url("/live") + "\n").getBytes(StandardCharsets.UTF_8));
		// Tracks are a served M3U, an M3U the server does not have (/gone.m3u), and a plain asset
		// file.
		TrackArrays.set(A103399, new String[] {server.url("/list.m3u"), server.url("/gone.m3u"), "track01.wav"},
				new String[] {"List", "Gone", "Asset"}, new String[] {"d1", "d2", "d3"}, new String[] {"m3u", "m3u", "file"});
		final ActivityController<Audio103399> first = Host.start(Audio103399.class);
		final Audio103399 screen = first.get();
		// The served list's two entries take the place of its M3U track, /gone.m3u adds no row,
		// and the asset stays as it is.
		assertRows(screen, 0, "Morning song", "Radio", "Asset");
		// The relative path is resolved against the list's own URL, which gives /songs/one.mp3 on
		// the same server.
		assertEquals(server.url("/songs/one.mp3"), screen.playlist.getUri(0));
		// The entry with duration 125 plays as FILE, while the one with duration -1 plays as
		// STREAM.
		assertEquals(PlayerType.FILE, screen.playlist.getItem(0).getPlayerType());
		assertEquals(PlayerType.STREAM, screen.playlist.getItem(1).getPlayerType());
		// Entries take the description of the M3U track they came from, here d1.
		assertEquals("d1", screen.playlist.getItem(1).getDescription());
		// No action view on the refresh item means the spinner was removed once expansion
		// finished.
		assertNull("spinner hidden", menu(screen).findItem(R.id.refresh).getActionView());
		assertTrue(new java.io.File(screen.getFilesDir(), "Audio103399_playlist.json").exists());
		// Keeps only the last segment of each manager action, so the check reads as a sequence of
		// status words.
		String actions = "";
		for (final Intent b : shadowOf(app()).getBroadcastIntents())
			if (b.getAction().contains("PlaylistManager"))
				actions += b.getAction().substring(b.getAction().lastIndexOf('.') + 1) + " ";
		// The start first tries to load, finds no saved file, expands, and then saves.
		assertTrue(actions, actions.startsWith("PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED"));
		// The server is closed after the screen is torn down, so the next start cannot fetch
		// anything and has to use the saved file.
		first.pause().stop().destroy();
		Host.pump();
		server.close();
		// nothing can be fetched now: the next start shows the saved playlist
		final Audio103399 next = Host.start(Audio103399.class).get();
		// Same rows as before, read back from Audio103399_playlist.json.
		assertRows(next, 0, "Morning song", "Radio", "Asset");
		assertTrue(shadowOf(app()).getBroadcastIntents().stream()
				.anyMatch(b -> b.getAction().endsWith("Audio103399.PlaylistManager.broadcast.PLAYLIST_LOADED")));
	}

	@Test
	@Config(shadows = TrackArrays.class)
	public void refreshExpandsAgainWithTheSpinnerUntilTheManagerAnswers() throws Exception
	{
		// The server exists before the screen starts, but nothing is served at /list.m3u yet.
		try (LocalServer server = new LocalServer())
		{
			TrackArrays.set(A60022, new String[] {server.url("/list.m3u"), "track01.wav"}, new String[] {"List", "Asset"},
					new String[] {"d1", "d2"}, new String[] {"m3u", "file"});
			final Audio60022 screen = Host.start(Audio60022.class).get();
			// Nothing could be fetched, so only the asset row is shown.
			assertRows(screen, 0, "Asset");
			// The list is served only now, so the rows can change only through refresh.
			server.serve("/list.m3u", "audio/x-mpegurl", "#EXTINF:3,New\nnew.mp3\n".getBytes(StandardCharsets.UTF_8));
			final Menu menu = menu(screen);
			final MenuItem refresh = menu.findItem(R.id.refresh);
			assertNull(refresh.getActionView());
			assertTrue(screen.onOptionsItemSelected(refresh));
			// The spinner is the refresh item's action view, set when the request goes out and
			// kept until the manager answers.
			assertNotNull("spinner while expanding", refresh.getActionView());
			Host.pump();
			assertNull("spinner hidden", refresh.getActionView());
			// After the manager answers, the fetched entry takes the M3U track's place ahead of
			// the asset.
			assertRows(screen, 0, "New", "Asset");
		}
	}

	@Test
	public void savedPlaylistKeepsItsTracksIndexStateAndModesAndItemsSurviveAParcel() throws Exception
	{
		// The third track has a null description, which checks that a null survives the save and
		// is not turned into text.
		final Playlist saved = new PlaylistExpander("Audio60022/folder", "Title").setDescription("About")
				.setCoverImage("cover.png").setDateCreated(1234L)
				.addTrackResources(new String[] {"a.wav", "http://radio/s", "http://files/f.mp3"},
						new String[] {"A", "S", "F"}, new String[] {"da", "ds", null}, new String[] {"file", "stream", "file"})
				.setShuffleMode(ShuffleMode.SHUFFLE).setRepeatMode(RepeatMode.ALL_TRACKS).build();
		saved.setCurrentIndex(2);
		saved.setState(PlaybackState.Paused);
		// SAVE writes the manager's current playlist, so it has to be set first.
		Audio60022_PlaylistManager.setCurrentPlaylist(saved);
		assertBroadcast("PLAYLIST_SAVED", null, ask("Audio60022", "SAVE", "x.json"));
		// Cleared, so the playlist that LOAD yields can only come from x.json.
		Audio60022_PlaylistManager.setCurrentPlaylist(null);
		assertBroadcast("PLAYLIST_LOADED", null, ask("Audio60022", "LOAD", "x.json"));
		final Playlist loaded = Audio60022_PlaylistManager.getCurrentPlaylist();
		assertNotSame(saved, loaded);
		assertEquals("Audio60022/folder", loaded.getId());
		// Here the folder reads the same as the id.
		assertEquals("Audio60022/folder", loaded.getFolder());
		assertEquals("Title|About|cover.png|1234", loaded.getTitle() + "|" + loaded.getDescription() + "|"
				+ loaded.getCoverImage() + "|" + loaded.getDateCreated());
		assertEquals(3, loaded.size());
		for (int i = 0; i < 3; i++)
		{
			final AudioItem a = saved.getItem(i), b = loaded.getItem(i);
			// Concatenation turns a null description into "null", so this check alone could not
			// tell null apart from that string.
			assertEquals(a.getUri() + a.getTitle() + a.getDescription() + a.getPlayerType(),
					b.getUri() + b.getTitle() + b.getDescription() + b.getPlayerType());
		}
		// This check is what covers the null description.
		assertNull(loaded.getItem(2).getDescription());
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(PlaybackState.Paused, loaded.getState());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
		assertEquals(ShuffleMode.SHUFFLE, loaded.getShuffleMode());

		final Parcel parcel = Parcel.obtain();
		// Writes item 1, the stream, and rewinds to position 0 so the read starts at the item.
		parcel.writeParcelable(saved.getItem(1), 0);
		parcel.setDataPosition(0);
		final AudioItem item = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(item.isSameAs(saved.getItem(1)));
		assertEquals("S|ds|STREAM", item.getTitle() + "|" + item.getDescription() + "|" + item.getPlayerType());
		parcel.recycle();
	}

	@Test
	@Config(shadows = TrackArrays.class)
	public void sourceOrderIndexAndAdvanceRules()
	{
		// a and b share id and files but are distinct objects; c has the same files under another
		// id.
		final Playlist a = list("x", "a", "b", "c"), b = list("x", "a", "b", "c"), c = list("y", "a", "b", "c");
		// isSameSource goes by the id: true for b, false for c and for null.
		assertTrue(a.isSameSource(b) && !a.isSameSource(c) && !a.isSameSource(null));
		// isIdentical holds only for the very same object.
		assertTrue(a.isIdentical(a) && !a.isIdentical(b));
		// hasSameItems is true for b, but false for a itself and for c, whose id differs.
		assertTrue(a.hasSameItems(b) && !a.hasSameItems(a) && !a.hasSameItems(c));
		// hasSameOrder ignores the id, as c shows, but fails when the files are reordered or one
		// is missing.
		assertTrue(a.hasSameOrder(c) && !a.hasSameOrder(list("x", "a", "c", "b")) && !a.hasSameOrder(list("x", "a", "b")));
		// indexOf matches the item object itself, so b's equal item is not found.
		assertEquals(-1, a.indexOf(b.getItem(1)));
		assertEquals(1, a.indexOf(a.getItem(1)));
		assertEquals(1, a.indexOfUri("b"));
		// Valid indexes run from 0 to size-1, so for three tracks, 3 and -1 are out of range.
		assertTrue(a.isValidIndex(2) && !a.isValidIndex(3) && !a.isValidIndex(-1));
		assertNull(a.getItem(3));
		assertNull(a.getUri(-1));
		// isSame is true for two nulls and for equal items from different lists.
		assertTrue(AudioItem.isSame(null, null) && AudioItem.isSame(a.getItem(0), b.getItem(0)));

		// Trace from the last track: AUTOMATIC under the initial repeat mode gives -1 and leaves
		// the index at 2, MANUAL wraps to 0, and previous wraps back to 2.
		a.setCurrentIndex(2);
		assertEquals(-1, a.next(AdvanceMode.AUTOMATIC));
		assertEquals(2, a.getCurrentIndex());
		assertEquals(0, a.next(AdvanceMode.MANUAL));
		assertEquals(2, a.previous());
		a.setRepeatMode(RepeatMode.ALL_TRACKS);
		// ALL_TRACKS lets AUTOMATIC wrap from 2 to 0.
		assertEquals(0, a.next(AdvanceMode.AUTOMATIC));
		a.setRepeatMode(RepeatMode.ONE_TRACK);
		// ONE_TRACK keeps AUTOMATIC on 0, while MANUAL still moves on to 1.
		assertEquals(0, a.next(AdvanceMode.AUTOMATIC));
		assertEquals(1, a.next(AdvanceMode.MANUAL));

		// Ten tracks make it very unlikely that a shuffled round matches the plain order 1..9, 0
		// by chance.
		final Playlist big = list("z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9");
		big.setShuffleMode(ShuffleMode.SHUFFLE);
		final java.util.List<Integer> order = new java.util.ArrayList<>();
		for (int i = 0; i < 10; i++)
			order.add(big.next(AdvanceMode.MANUAL));
		assertEquals("a shuffled round plays each track once", 10, new java.util.HashSet<>(order).size());
		assertNotEquals(java.util.Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 0), order);
		final int from = big.getCurrentIndex();
		big.next(AdvanceMode.MANUAL);
		// After shuffling, previous returns the track that was current before the last next, not
		// the one at index minus one.
		assertEquals(from, big.previous());

		// With TrackArrays active, id 1 holds the files and id 2 their types. An M3U with an http
		// URL makes the list expandable.
		TrackArrays.set(new int[] {1, 2}, new String[] {"http://lists/l.m3u"}, new String[] {"m3u"});
		assertTrue(Playlist.isExpandable(app(), 2, 1));
		// A relative M3U name is not enough to make it expandable, even beside a stream track.
		TrackArrays.set(new int[] {1, 2}, new String[] {"l.m3u", "http://radio/s"}, new String[] {"m3u", "stream"});
		assertFalse(Playlist.isExpandable(app(), 2, 1));
	}

	@Test
	public void managerEndsEachFailedRequestWithItsStatus() throws Exception
	{
		final String file = "Audio103399_playlist.json";
		// No FILENAME extra is an ERROR broadcast, not PLAYLIST_NOT_LOADED.
		assertBroadcast("ERROR", "ERROR_LOADING", ask("Audio103399", "LOAD", null));
		assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", ask("Audio103399", "LOAD", file));
		Audio103399_PlaylistManager.setCurrentPlaylist(list("p", "a"));
		assertBroadcast("PLAYLIST_SAVED", null, ask("Audio103399", "SAVE", file));
		final java.io.File saved = new java.io.File(app().getFilesDir(), file);
		final JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		// Moves the saved timestamp back 25 hours (25 × 3,600,000 = 90,000,000 ms), after which
		// LOAD reports STALE.
		json.put("timestamp", json.getLong("timestamp") - 25 * 3600000L);
		try (FileOutputStream out = new FileOutputStream(saved))
		{
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", ask("Audio103399", "LOAD", file));
		try (FileOutputStream out = new FileOutputStream(saved))
		{
			// Valid JSON that does not have the shape of a playlist, so LOAD fails with
			// ERROR_LOADING.
			out.write("{\"tracks\": 3}".getBytes(StandardCharsets.UTF_8));
		}
		assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING", ask("Audio103399", "LOAD", file));
		// EXPAND without the four array ids fails.
		assertBroadcast("ERROR", "ERROR_EXPANDING", ask("Audio103399", "EXPAND", file));
		Audio103399_PlaylistManager.setCurrentPlaylist(null);
		// With the ids but no current playlist, EXPAND fails as well.
		assertBroadcast("ERROR", "ERROR_EXPANDING", ask("Audio103399", "EXPAND", file, A103399));
		Audio103399_PlaylistManager.setCurrentPlaylist(list("p", "a"));
		// After CANCEL, both the next LOAD and the next EXPAND end as cancelled, each with its own
		// status.
		ask("Audio103399", "CANCEL", null);
		assertBroadcast("ERROR", "CANCELLED_LOADING", ask("Audio103399", "LOAD", file));
		assertBroadcast("ERROR", "CANCELLED_EXPANDING", ask("Audio103399", "EXPAND", file, A103399));
		// readStatus gives back the status of the last request, which here is the cancelled
		// expansion.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio103399_PlaylistManager.readStatus(app()));
	}
}
