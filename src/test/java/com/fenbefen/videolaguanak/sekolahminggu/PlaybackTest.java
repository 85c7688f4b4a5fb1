package com.fenbefen.videolaguanak.sekolahminggu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Playback from the screens' transport controls through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Prefix of the service's broadcast and extra names, for example X +
	 * "broadcast.STATE_CHANGED".
	 */
	private static final String X = "com.fenbefen.videolaguanak.sekolahminggu.";

	/**
	 * A test body that may throw checked exceptions, which Runnable cannot.
	 */
	private interface Job
	{
		void run(SherlockListActivity screen, AudioService service) throws Exception;
	}

	/** Runs a job on each of the two screens, each from its start with a fresh service. */
	private static void onEachScreen(final Job job) throws Exception
	{
		for (final Class<? extends SherlockListActivity> type : List.of(Audio103399.class, Audio60022.class))
		{
			// Forgets the previous screen's services, so this start creates a new AudioService.
			Host.resetHost();
			// Lets sent() and states() see only this screen's broadcasts.
			shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
			final ActivityController<? extends SherlockListActivity> controller = Host.start(type);
			job.run(controller.get(), Host.service(AudioService.class));
			controller.pause().stop().destroy();
			// Host's unbindService destroys nothing, so the service is ended here by hand.
			Host.service(AudioService.class).onDestroy();
		}
	}

	private static String text(final Activity screen, final int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static boolean shown(final Activity screen, final int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void click(final Activity screen, final int id)
	{
		// Pumps after the click, so the service's work and the screen's updates are done before
		// any check.
		screen.findViewById(id).performClick();
		Host.pump();
	}

	private static void tapRow(final SherlockListActivity screen, final int row)
	{
		// Passes the row as both position and id, with no view.
		screen.getListView().performItemClick(null, row, row);
		Host.pump();
	}

	private static String title(final SherlockListActivity screen, final int row)
	{
		return ((AudioItem) screen.getListAdapter().getItem(row)).getTitle();
	}

	private static Playlist playlist(final Activity screen)
	{
		// Each screen keeps its playlist under the same field name but in its own class.
		return (screen instanceof Audio103399) ? ((Audio103399) screen).playlist : ((Audio60022) screen).playlist;
	}

	/** The screen's own options menu, as the action bar creates and prepares it. */
	private static MenuBuilder menu(final SherlockListActivity screen)
	{
		// A new menu each call, so its checked items reflect the screen's state at that moment.
		final MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static void pick(final SherlockListActivity screen, final int id)
	{
		// Also checks that the screen handled the item.
		assertTrue(screen.onOptionsItemSelected(menu(screen).findItem(id)));
		Host.pump();
	}

	private static List<Intent> sent(final String action)
	{
		final List<Intent> found = new ArrayList<>();
		for (final Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ((X + "broadcast." + action).equals(intent.getAction()))
				found.add(intent);
		return found;
	}

	private static List<String> states()
	{
		final List<String> found = new ArrayList<>();
		for (final Intent intent : sent("STATE_CHANGED"))
			found.add(intent.getStringExtra(X + "extra.STATE"));
		return found;
	}

	private static void send(final Context context, final String action, final int track)
	{
		// TRACK_INDEX tells the service which playlist entry the action is for.
		context.startService(new Intent(action, null, context, AudioService.class).putExtra(X + "extra.TRACK_INDEX", track));
		Host.pump();
	}

	private static int drawable(final Activity screen, final int id)
	{
		// The resource the image's drawable was made from, which tells which indicator icon is
		// showing.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playOrARowPlaysTheTrackAndTheControlsFollowIt() throws Exception
	{
		onEachScreen((screen, service) -> {
			click(screen, R.id.play);
			assertEquals(PlaybackState.Playing, service.getState());
			assertEquals(title(screen, 0), service.getCurrentItem().getTitle());
			tapRow(screen, 1);
			// Each start goes through Preparing to Playing, so two starts give four states.
			assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states());
			assertEquals(title(screen, 1), text(screen, R.id.track_title));
			assertFalse(shown(screen, R.id.play));
			assertTrue(shown(screen, R.id.pause));
			// The 5000 ms length shows as minutes and zero-padded seconds.
			assertEquals("0:05", text(screen, R.id.time_total));
			assertEquals("0:00", text(screen, R.id.time_current));
			// One second later the shown time reads 0:01.
			Host.advance(1000);
			assertEquals("0:01", text(screen, R.id.time_current));
			Host.advance(1000);
			assertEquals("0:02", text(screen, R.id.time_current));
			// The seek bar counts in milliseconds, so two seconds is at least 2000.
			assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
		});
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() throws Exception
	{
		onEachScreen((screen, service) -> {
			tapRow(screen, 0);
			Host.advance(1500);
			click(screen, R.id.pause);
			assertEquals(PlaybackState.Paused, service.getState());
			assertTrue(shown(screen, R.id.play));
			assertFalse(shown(screen, R.id.pause));
			final int position = service.getPosition();
			// While paused the time blinks: hidden 500 ms after the pause, shown again after
			// another 500, and the position does not move.
			Host.advance(500);
			assertFalse(shown(screen, R.id.time_current));
			Host.advance(500);
			assertTrue(shown(screen, R.id.time_current));
			assertEquals(position, service.getPosition());
			click(screen, R.id.play);
			assertEquals(PlaybackState.Playing, service.getState());
			// Play resumes from the paused position rather than from the start, on the same row.
			assertTrue(service.getPosition() >= position);
			assertEquals(0, service.getPlaylist().getCurrentIndex());
			Host.advance(1000);
			assertTrue(shown(screen, R.id.time_current));
		});
	}

	@Test
	public void previousAndNextPlayThroughTheServiceAndATrackEndGoesOn() throws Exception
	{
		onEachScreen((screen, service) -> {
			tapRow(screen, 0);
			click(screen, R.id.next);
			assertEquals(PlaybackState.Playing, service.getState());
			assertEquals(title(screen, 1), service.getCurrentItem().getTitle());
			assertEquals(title(screen, 1), text(screen, R.id.track_title));
			click(screen, R.id.prev);
			assertEquals(title(screen, 0), service.getCurrentItem().getTitle());
			// Running past the end of track 1, with repeat off, moves on to the next row and keeps
			// playing.
			Host.advance(Host.TRACK_DURATION + 100);
			assertEquals(PlaybackState.Playing, service.getState());
			assertEquals(title(screen, 1), text(screen, R.id.track_title));
		});
	}

	@Test
	public void draggingTheSeekBarSeeksAndTheTimeFollows() throws Exception
	{
		onEachScreen((screen, service) -> {
			tapRow(screen, 0);
			final SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
			// Called as if the user dragged the bar to 3000 ms (fromUser true).
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
			Host.pump();
			assertTrue(service.getPosition() >= 3000);
			assertEquals("0:03", text(screen, R.id.time_current));
			assertEquals(3000, bar.getProgress());
		});
	}

	@Test
	public void shuffleAndRepeatAreSetStoredShownAndFollowed() throws Exception
	{
		onEachScreen((screen, service) -> {
			// One click on the repeat box moves repeat from OFF to ONE_TRACK, so the track end
			// replays row 0.
			click(screen, R.id.indicator_repeat_box);
			assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
			assertEquals(R.drawable.ic_indicator_repeat_one, drawable(screen, R.id.indicator_repeat));
			tapRow(screen, 0);
			Host.advance(Host.TRACK_DURATION + 100);
			assertEquals(PlaybackState.Playing, service.getState());
			assertEquals(title(screen, 0), service.getCurrentItem().getTitle());
			// The options menu sets repeat too; the shuffle box toggles shuffle on.
			pick(screen, R.id.repeat_mode_all);
			assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
			assertEquals(R.drawable.ic_indicator_repeat_all, drawable(screen, R.id.indicator_repeat));
			click(screen, R.id.indicator_shuffle_box);
			assertEquals(ShuffleMode.SHUFFLE, service.getShuffleMode());
			assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
			// Both screens store the modes in the file named by Audio103399.PREF_FILE, under these
			// keys, by name.
			assertEquals("SHUFFLE", screen.getSharedPreferences(Audio103399.PREF_FILE, 0).getString("PLAYLIST_MODE", null));
			assertEquals("ALL_TRACKS", screen.getSharedPreferences(Audio103399.PREF_FILE, 0).getString("REPEAT_MODE", null));
			assertTrue(menu(screen).findItem(R.id.repeat_mode_all).isChecked());
			assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
			// Puts both modes back to off.
			pick(screen, R.id.repeat_mode_off);
			click(screen, R.id.indicator_shuffle_box);
			assertEquals(RepeatMode.OFF, service.getRepeatMode());
			assertEquals(ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		});
	}

	@Test
	public void aScreenWhosePlaylistIsNotPlayingKeepsItsControlsOff()
	{
		final List<Class<? extends SherlockListActivity>> screens = List.of(Audio103399.class, Audio60022.class);
		// Runs twice: each screen plays while the other is opened.
		for (int i = 0; i < 2; i++)
		{
			Host.resetHost();
			final ActivityController<? extends SherlockListActivity> first = Host.start(screens.get(i));
			final AudioService service = Host.service(AudioService.class);
			final Playlist playing = playlist(first.get());
			assertSame(playing, service.getPlaylist());
			tapRow(first.get(), 0);
			// The first screen is stopped, not destroyed, and the service keeps playing its
			// playlist.
			first.pause().stop();
			final ActivityController<? extends SherlockListActivity> otherScreen = Host.start(screens.get(1 - i));
			final SherlockListActivity other = otherScreen.get();
			final String otherTitle = text(other, R.id.track_title);
			// The other screen's playlist is not the service's, so its seek bar stays disabled.
			assertFalse(other.findViewById(R.id.seekbar).isEnabled());
			// Past the track's end, the service moves on to row 1 of the playing playlist while
			// the other screen keeps its own title, play button and 0:00.
			Host.advance(Host.TRACK_DURATION + 1500);
			assertSame(playing.getItem(1), service.getCurrentItem());
			assertEquals(otherTitle, text(other, R.id.track_title));
			assertTrue(shown(other, R.id.play));
			assertEquals("0:00", text(other, R.id.time_current));
			// Next only moves this screen's current track.
			click(other, R.id.next);
			assertEquals(1, playlist(other).getCurrentIndex());
			assertSame(playing.getItem(1), service.getCurrentItem());
			// The playing screen opened again takes the service's playlist and shows it.
			final ActivityController<? extends SherlockListActivity> againScreen = Host.start(screens.get(i));
			final SherlockListActivity again = againScreen.get();
			assertSame(playing, playlist(again));
			assertTrue(again.findViewById(R.id.seekbar).isEnabled());
			assertTrue(shown(again, R.id.pause));
			assertEquals(playing.getItem(1).getTitle(), text(again, R.id.track_title));
			otherScreen.pause().stop();
			againScreen.pause().stop();
			// Ends this round's service before the next round resets Host.
			service.onDestroy();
		}
	}

	@Test
	public void aTrackThatCannotBePlayedEndsStoppedWithItsErrorAsTitle() throws Exception
	{
		onEachScreen((screen, service) -> {
			// Every track opened from a file descriptor maps to the source "asset", which is set
			// to throw IOException, so the tapped track cannot be set up.
			DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
			ShadowMediaPlayer.addException(DataSource.toDataSource("asset"), new IOException());
			tapRow(screen, 1);
			assertEquals(PlaybackState.Stopped, service.getState());
			// The same formatted message is broadcast with ERROR and shown in place of the title.
			final String message = screen.getString(R.string.unable_to_play_track, title(screen, 1));
			assertEquals(message, sent("ERROR").get(0).getStringExtra(X + "extra.ERROR_MESSAGE"));
			assertEquals(message, text(screen, R.id.track_title));
			assertTrue(shown(screen, R.id.play));
		});
	}

	@Test
	public void optionsMenuGoesToTheCurrentTrackAndStopStops() throws Exception
	{
		onEachScreen((screen, service) -> {
			tapRow(screen, 1);
			Host.advance(2000);
			// Going to the current track selects row 1 and shows no toast.
			final int toasts = ShadowToast.shownToastCount();
			pick(screen, R.id.goto_current_track);
			assertEquals(1, screen.getListView().getSelectedItemPosition());
			assertEquals(toasts, ShadowToast.shownToastCount());
			// Stop resets the seek bar, the time and the title.
			pick(screen, R.id.stop);
			assertEquals(PlaybackState.Stopped, service.getState());
			assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
			assertEquals("0:00", text(screen, R.id.time_current));
			assertEquals("", text(screen, R.id.track_title));
			assertTrue(shown(screen, R.id.play));
			// With nothing current, the same item only shows the no_current_track toast.
			pick(screen, R.id.goto_current_track);
			assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		});
	}

	@Test
	public void serviceStateRules() throws Exception
	{
		final Audio60022 screen = Host.start(Audio60022.class).get();
		final AudioService service = Host.service(AudioService.class);
		final List<DataSource> sources = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(Host.TRACK_DURATION, 1000);
		});
		// While a track prepares, its position and length are unknown and pause is ignored.
		send(screen, service.getPlayAction(), 0);
		// A pause while preparing is ignored; position and length read -1 until the track is
		// prepared.
		send(screen, service.getPauseAction(), 0);
		assertEquals(PlaybackState.Preparing, service.getState());
		assertEquals(-1, service.getPosition());
		assertEquals(-1, service.getDuration());
		// Two seconds in: one second of preparing, then about one second of playing.
		Host.advance(2000);
		assertEquals(Host.TRACK_DURATION, service.getDuration());
		// PLAY of the paused track resumes it; PLAY of another one starts that.
		send(screen, service.getPauseAction(), 0);
		final int position = service.getPosition();
		// About 2000 ms advanced minus 1000 ms of preparing leaves at least 1000 ms played.
		assertTrue(position >= 1000);
		send(screen, service.getPlayAction(), 0);
		assertEquals(PlaybackState.Playing, service.getState());
		// Resuming keeps the paused position, within 100 ms.
		assertTrue(service.getPosition() - position < 100);
		send(screen, service.getPauseAction(), 0);
		// PLAY for row 1 while row 0 is paused starts row 1, which goes back to Preparing.
		send(screen, service.getPlayAction(), 1);
		assertEquals(PlaybackState.Preparing, service.getState());
		assertEquals(screen.playlist.getItem(1), service.getCurrentItem());
		// STOP ends playback and the service.
		send(screen, service.getStopAction(), 0);
		assertEquals(PlaybackState.Stopped, service.getState());
		assertEquals(0, service.getPosition());
		assertEquals(screen.getString(R.string.no_track), service.getNowPlayingText());
		// STOP also makes the service call stopSelf.
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Remote files and streams play by their URL.
		final LocalServer server = new LocalServer();
		final String[] urls = { server.url("/track.mp3"), server.url("/live") };
		// Two tracks given by URL; the last array marks the first as a file and the second as a
		// stream.
		final Playlist remote = new PlaylistExpander("remote", "Remote")
				.addTrackResources(urls, new String[] { "File", "Live" }, new String[] { "", "" }, new String[] { "file", "stream" })
				.build();
		service.setPlaylist(remote);
		// Refreshes the playlist the service has just been given.
		service.refreshPlaylist();
		send(screen, service.getPlayAction(), 1);
		// Passes the 1000 ms preparation so the stream is playing.
		Host.advance(1000);
		server.close();
		// The stream was handed to the player by its URL itself.
		assertEquals(DataSource.toDataSource(urls[1]), sources.get(sources.size() - 1));
		assertTrue(service.isStreaming());
		assertEquals("Live", service.getNowPlayingText());
		// A playlist from another source stops the one that plays; the same source does not.
		service.setPlaylist(remote);
		assertEquals(PlaybackState.Playing, service.getState());
		service.setPlaylist(screen.playlist);
		assertEquals(PlaybackState.Stopped, service.getState());
		// An error while playing ends in Stopped and an ERROR broadcast.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_DURATION, 0);
			// Each source fails 1000 ms into playback, so advancing 1500 ms passes the error.
			info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		// This provider has no preparation delay, so the track plays at once.
		send(screen, service.getPlayAction(), 2);
		assertEquals(PlaybackState.Playing, service.getState());
		Host.advance(1500);
		assertEquals(PlaybackState.Stopped, service.getState());
		assertEquals(screen.getString(R.string.unable_to_play_track, screen.playlist.getItem(2).getTitle()),
				text(screen, R.id.track_title));
	}

	@Test
	public void aTrackEndGoesOnByTheRepeatMode()
	{
		final Audio103399 screen = Host.start(Audio103399.class).get();
		final AudioService service = Host.service(AudioService.class);
		// OFF: playback stops after the last track.
		send(screen, service.getPlayAction(), 2);
		Host.advance(Host.TRACK_DURATION + 100);
		assertEquals(PlaybackState.Stopped, service.getState());
		assertEquals(PlaybackState.Stopped, screen.playlist.getState());
		// ONE_TRACK: the track plays again.
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		send(screen, service.getPlayAction(), 1);
		Host.advance(Host.TRACK_DURATION + 100);
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals(1, screen.playlist.getCurrentIndex());
		// The replay starts from the beginning, so less than one second has played.
		assertTrue(service.getPosition() < 1000);
		// ALL_TRACKS: the first track follows the last.
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(screen, service.getPlayAction(), 2);
		Host.advance(Host.TRACK_DURATION + 100);
		assertEquals(PlaybackState.Playing, screen.playlist.getState());
		// After the last row the playlist wraps to row 0 and keeps playing.
		assertEquals(0, screen.playlist.getCurrentIndex());
	}
}
