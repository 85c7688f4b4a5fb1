/*
 * Robolectric tests of the row context menu, which sets a track as the ringtone, notification or
 * alarm sound, or shares it. They also cover the action bar's share provider, the About dialog,
 * and the action bar's title over the screen's background image. Screens get tracks either from
 * their shipped arrays or from startWith, which puts a playlist into the static manager state and
 * broadcasts PLAYLIST_LOADED, the same path a manager takes. Sound results are read back from the
 * media store, from Settings.System and from the SetRingtoneService broadcasts, and refusals are
 * read from the latest toast.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/** A row's sound and share items, the action bar's share, About, and the action bar's title. */
@RunWith(RobolectricTestRunner.class)
public class SoundShareAboutTest
{
	/**
	 * A share activity known only to the shadow package manager. Once registered, it is the one
	 * target the action bar's share provider lists.
	 */
	private static final ComponentName TARGET = new ComponentName("org.example.chat", "org.example.chat.Share");
	/**
	 * Prefix of SetRingtoneService broadcast actions. The tests expect RINGTONE_SET or ERROR after
	 * it.
	 */
	private static final String SET = "com.fenbefen.videolaguanak.sekolahminggu.SetRingtoneService.";

	@After
	public void dropHandedPlaylists()
	{
		// Both managers keep the handed playlist in static state, so it is cleared to stop it
		// reaching the next test.
		Audio103399_PlaylistManager.setCurrentPlaylist(null);
		Audio60022_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Long-presses a row and picks the item of the context menu dialog with that label; false when it is not offered. */
	private static boolean longPress(final ListActivity screen, final int row, final String label)
	{
		final ListView list = screen.getListView();
		// Selecting the row scrolls it into view, and advancing 100 ms lets the list lay it out
		// before its child is looked up.
		list.setSelection(row);
		Host.advance(100);
		// A ListView only holds views for visible rows, so the child index is the row minus the
		// first visible position.
		list.getChildAt(row - list.getFirstVisiblePosition()).performLongClick();
		// The context menu is shown as an AlertDialog, so the latest dialog is the menu just
		// opened.
		final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		final ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (label.equals(items.getItem(i).toString()))
			{
				shadowOf(menu).clickOnItem(i);
				Host.pump();
				return true;
			}
		// Dismissed when the label is absent, so the menu does not stay open while the test goes
		// on.
		menu.dismiss();
		return false;
	}

	/** Starts the screen and hands it a playlist of these items as its playlist manager does. */
	private static <T extends ListActivity> T startWith(final Class<T> type, final AudioItem... items)
	{
		final T screen = Host.start(type).get();
		final String name = type.getSimpleName();
		// Id and title are the class name and the path is name + "/test". Any class other than
		// Audio103399 goes to the Audio60022 manager.
		final Playlist playlist = new PlaylistExpander(name, name).setPath(name + "/test")
				.addTracks(Arrays.asList(items)).build();
		if (type == Audio103399.class)
			Audio103399_PlaylistManager.setCurrentPlaylist(playlist);
		else
			Audio60022_PlaylistManager.setCurrentPlaylist(playlist);
		// The screen takes the playlist from its manager only after this broadcast, which is why
		// the playlist is set first.
		screen.sendBroadcast(new Intent("com.fenbefen.videolaguanak.sekolahminggu." + name
				+ ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
		Host.pump();
		return screen;
	}

	private static AudioItem item(final String uri, final String type, final String... details)
	{
		// Title "Song" and an empty description. details must hold at least three values, each of
		// which may be null.
		return new AudioItem(uri, "Song", "", type, details[0], details[1], details[2]);
	}

	/** The last SetRingtoneService broadcast's action, or null. */
	private static String lastResult(final ListActivity screen)
	{
		String result = null;
		// Scans every broadcast the application sent, so a result from another screen of the same
		// application counts too.
		for (final Intent intent : shadowOf(screen.getApplication()).getBroadcastIntents())
			if (intent.getAction().startsWith(SET))
				result = intent.getAction();
		return result;
	}

	/** The default of that setting is a media-store row with the flag set, holding these bytes. */
	private static void assertDefault(final ListActivity screen, final String setting, final String flag,
			final byte[] bytes) throws Exception
	{
		final ContentResolver resolver = screen.getContentResolver();
		// The setting holds a content URI; the row behind it must have the flag column set to 1
		// and hold exactly the expected bytes.
		final Uri uri = Uri.parse(Settings.System.getString(resolver, setting));
		try (Cursor row = resolver.query(uri, new String[] { flag }, null, null, null))
		{
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(0));
		}
		try (InputStream in = resolver.openInputStream(uri))
		{
			assertArrayEquals(bytes, in.readAllBytes());
		}
		assertEquals(SET + "RINGTONE_SET", lastResult(screen));
	}

	@Test
	public void longPressSetsTheTrackAsRingtoneNotificationOrAlarmSound() throws Exception
	{
		// Sounds are set only while external storage reads as mounted; a later test checks the
		// refusal once it is removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final Audio60022 screen = Host.start(Audio60022.class).get();
		assertTrue(longPress(screen, 1, "Set as ringtone"));
		// The bytes of row 1's asset, track02.wav, which the media store row must match.
		final byte[] asset = screen.getAssets().open("Audio60022/playlist_457783_495624_60022/track02.wav").readAllBytes();
		assertDefault(screen, Settings.System.RINGTONE, "is_ringtone", asset);
		assertTrue(longPress(screen, 1, "Set as notification sound"));
		assertDefault(screen, Settings.System.NOTIFICATION_SOUND, "is_notification", asset);
		final byte[] remote = { 'R', 'I', 'F', 'F', 1, 2, 3 };
		// The server is closed when the block ends, after the alarm sound has been downloaded and
		// checked.
		try (LocalServer server = new LocalServer().serve("/song.wav", "audio/x-wav", remote))
		{
			final Audio103399 other = startWith(Audio103399.class, item(server.url("/song.wav"), "file", null, null, null));
			assertTrue(longPress(other, 0, "Set as alarm sound"));
			assertDefault(other, Settings.System.ALARM_ALERT, "is_alarm", remote);
		}
	}

	@Test
	public void soundsAreRefusedForStreamsWithoutStorageOrPhoneAndFailuresBroadcastError() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (LocalServer server = new LocalServer().serve("/song", "audio/mpeg", new byte[] { 1, 2, 3 }))
		{
			// Rows are a stream, a file the server does not have (/gone.wav), and /song, whose
			// name has no extension.
			final Audio60022 screen = startWith(Audio60022.class, item(server.url("/live"), "stream", null, null, null),
					item(server.url("/gone.wav"), "file", null, null, null), item(server.url("/song"), "file", null, null, null));
			assertTrue(longPress(screen, 0, "Set as notification sound"));
			assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
			// The refusal toast is the only result: nothing is broadcast for the stream.
			assertNull(lastResult(screen));
			// A file the server does not have, and one whose name gives the media store no audio type.
			for (int row = 1; row <= 2; row++)
			{
				// Cleared before each row so that lastResult can only find this row's outcome.
				shadowOf(screen.getApplication()).clearBroadcastIntents();
				assertTrue(longPress(screen, row, "Set as alarm sound"));
				assertEquals(SET + "ERROR", lastResult(screen));
			}
			// Neither failure may leave an alarm sound setting behind.
			assertNull(Settings.System.getString(screen.getContentResolver(), Settings.System.ALARM_ALERT));

			shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			// With no phone, the ringtone item is not offered in the menu.
			assertFalse(longPress(screen, 1, "Set as ringtone"));
			// A hand-built item with id 1 and group 1 goes straight to onContextItemSelected,
			// checking that the handler refuses on its own and not just the menu.
			final RoboMenuItem ringtone = new RoboMenuItem(1);
			ringtone.setGroupId(1);
			screen.onContextItemSelected(ringtone);
			assertEquals("This device has no phone to set a ringtone on", ShadowToast.getTextOfLatestToast());

			// Removed storage is refused with a toast before any service result.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			shadowOf(screen.getApplication()).clearBroadcastIntents();
			assertTrue(longPress(screen, 1, "Set as alarm sound"));
			assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
			final Audio103399 other = Host.start(Audio103399.class).get();
			assertTrue(longPress(other, 0, "Set as notification sound"));
			// lastResult reads the shared application's broadcasts, so this covers both screens'
			// attempts.
			assertNull(lastResult(screen));
		}
	}

	/** The text of the ACTION_SEND intent the screen started last. */
	private static String sharedText(final ListActivity screen)
	{
		// Takes the next started activity off the shadow's queue, so each call checks a different
		// start.
		final Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Picks the share target that the action bar's share provider lists; gives the text it was handed. */
	private static String actionBarShare(final SherlockListActivity screen)
	{
		final MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		// Performing the share item fills its submenu with the targets that resolve ACTION_SEND
		// text/plain, here only TARGET.
		menu.performIdentifierAction(R.id.share, 0);
		final SubMenu targets = menu.findItem(R.id.share).getSubMenu();
		targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
		final Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(TARGET, send.getComponent());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String title(final ListActivity screen, final int row)
	{
		return ((AudioItem) screen.getListAdapter().getItem(row)).getTitle();
	}

	@Test
	public void shareFromTheRowAndFromTheActionBar() throws Exception
	{
		final IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
		// The default category is needed for an implicit ACTION_SEND to resolve to TARGET.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(TARGET);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(TARGET, filter);
		final List<SherlockListActivity> screens = Arrays.asList(Host.start(Audio103399.class).get(),
				Host.start(Audio60022.class).get());
		// Before anything plays the playlist's current track is the first.
		for (final SherlockListActivity screen : screens)
			assertEquals("Listening to " + title(screen, 0), actionBarShare(screen));
		for (final SherlockListActivity screen : screens)
		{
			final String text = "Listening to " + title(screen, 1);
			// Sharing from a row uses that row's title whether or not the row is playing.
			assertTrue(longPress(screen, 1, "Share"));
			assertEquals(text, sharedText(screen));
			// Clicking row 1 makes it current, and the action bar share then follows it.
			shadowOf(screen.getListView()).performItemClick(1);
			Host.pump();
			assertEquals(text, actionBarShare(screen));
		}
	}

	@Test
	public void aboutShowsTheAppsLines()
	{
		for (final Class<? extends ListActivity> type : Arrays.asList(Audio103399.class, Audio60022.class))
		{
			final ListActivity screen = Host.start(type).get();
			assertTrue(shadowOf(screen).clickMenuItem(R.id.about));
			// The About dialog is created under dialog id 0.
			final AlertDialog about = (AlertDialog) shadowOf(screen).getDialogById(0);
			assertTrue(about.isShowing());
			assertEquals("About Lagu Anak Sekolah Minggu", shadowOf(about).getTitle().toString());
			assertEquals("Version 1.0", text(about, R.id.app_version));
			assertEquals("Developed by Brightleaf Studio", text(about, R.id.app_developer));
			assertEquals("Build 4.6.2/336", text(about, R.id.build_version));
			assertEquals("Copyright \u00a9 2016", text(about, R.id.copyright));
			// The analytics notice is hidden on both screens.
			assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
		}
	}

	private static String text(final AlertDialog dialog, final int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void actionBarShowsTheAppTitleOverTheScreensBackground()
	{
		assertScreen(Host.start(Audio103399.class).get(), R.drawable.audio103399_background_image);
		assertScreen(Host.start(Audio60022.class).get(), R.drawable.audio60022_background_image);
	}

	private static void assertScreen(final SherlockListActivity screen, final int background)
	{
		assertEquals("Lagu Anak Sekolah Minggu", screen.getSupportActionBar().getTitle());
		final ImageView image = (ImageView) screen.findViewById(R.id.background_image);
		// Checks that the background was built from the screen's own drawable resource.
		assertEquals(background, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shareTextsLeaveOutMissingAlbumArtistAndYear()
	{
		// The items vary which of artist, album and year are null or empty. One has an http URI,
		// and the last has an empty title.
		final AudioItem[] items = { item("a.wav", "file", "Artist", "Album", "1999"), item("b.wav", "file", null, "Album", ""),
				item("c.wav", "file", "Artist", null, "1999"), item("d.wav", "file", null, null, "1999"),
				item("e.wav", "file", null, null, null), item("http://h/f.mp3", "file", "Artist", null, null),
				new AudioItem("g.wav", "", "", "file", "Artist", null, null) };
		// Null or empty parts are left out along with their commas, and parentheses only appear
		// when a part is left. Only the http URI is added to the text, and an empty title shares
		// the file name instead.
		assertShares(startWith(Audio103399.class, items), "Song (Album, Artist, 1999)", "Song (Album)", "Song (Artist, 1999)",
				"Song (1999)", "Song", "Song (Artist) http://h/f.mp3", "g.wav");
		// Same items as on Audio103399, but here the first two parts come in the other order.
		assertShares(startWith(Audio60022.class, items), "Song (Artist, Album, 1999)", "Song (Album)", "Song (Artist, 1999)",
				"Song (1999)", "Song", "Song (Artist) http://h/f.mp3", "g.wav");
	}

	private static void assertShares(final ListActivity screen, final String... texts)
	{
		for (int row = 0; row < texts.length; row++)
		{
			assertTrue(longPress(screen, row, "Share"));
			// Every share text starts with "Listening to ", followed by the expected text for that
			// row.
			assertEquals("Listening to " + texts[row], sharedText(screen));
		}
	}
}
