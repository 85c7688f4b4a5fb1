/*
 * Tests the audio download cache end to end. Each test starts AudioCacheService through Host with
 * a START intent and serves files from a LocalServer on the loopback address. It then drives the
 * service with intents or direct calls and reads its broadcasts back through events(). setUp must
 * run Host.install before anything starts, and the Wi-Fi network it sets is what lets downloads go
 * ahead; tests go offline with network(-1). events() keeps a cursor in seen, so a bare call to it
 * throws away everything sent so far and the next call reports only the step under test.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache: AudioCacheService as the app starts it, the services it starts, the screens' bindings. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
	/**
	 * Prefix of every action and extra name the cache uses; post builds, for example, P +
	 * "AudioCache.action.DOWNLOAD" and P + "extra.FROM_URI".
	 */
	private static final String P = "com.fenbefen.videolaguanak.sekolahminggu.";
	/**
	 * The bytes a served track consists of; tests compare the cached file with them byte for byte,
	 * and their length is sent as the response length.
	 */
	private static final byte[] AUDIO = "ID3 not really audio".getBytes();
	private Application app;
	private AudioCacheService service;
	private LocalServer server;
	/**
	 * How many of the application's broadcasts events() has already reported. JUnit makes a new
	 * CacheTest for each test, so it starts at 0 each time.
	 */
	private int seen;

	@Before
	public void setUp() throws Exception
	{
		// Must come before the service starts, so that its AsyncTasks run inline on the thread
		// that pumps and finish inside send.
		Host.install();
		app = RuntimeEnvironment.getApplication();
		// Every test starts online; the last test shows that a DOWNLOAD with no active network
		// does nothing.
		network(ConnectivityManager.TYPE_WIFI);
		server = new LocalServer();
		// send pumps, so by the next line Host has created the single AudioCacheService instance
		// and delivered START to it.
		send("START", null, null);
		// Host keeps one instance per service class, so this is the very object every later intent
		// reaches.
		service = Host.service(AudioCacheService.class);
	}

	@After
	public void tearDown()
	{
		// Frees the server's port after every test, passed or failed.
		server.close();
	}

	/**
	 * A negative type installs no active network, so the connectivity manager reports offline; any
	 * other value becomes a connected network of that type.
	 */
	private void network(final int type)
	{
		final ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Sends a cache action as the app does, with one extra, without running it. */
	private void post(final String action, final String extra, final String value)
	{
		// An explicit intent naming AudioCacheService; Host.startService finds the instance from
		// its component.
		final Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		// A null extra sends the action with no URI or file name, which the last test uses to show
		// that nothing runs.
		if (extra != null)
			intent.putExtra(P + "extra." + extra, value);
		// AUTOPLAY is always sent as true, so the first test can check that the DOWNLOADED
		// broadcast carries it back.
		intent.putExtra(P + "extra.AUTOPLAY", true);
		// Host only posts onStartCommand to the main looper here; nothing runs until that looper
		// is idled, which lets the cancel test step it by hand.
		app.startService(intent);
	}

	private void send(final String action, final String extra, final String value)
	{
		post(action, extra, value);
		// Runs the main looper and every worker looper until idle, so the action's download and
		// broadcasts are complete when send returns.
		Host.pump();
	}

	/** The cache service's broadcasts since the last call: the action's last word, then STATUS or FILENAME. */
	private List<String> events()
	{
		// Robolectric records every broadcast the application sends, in order; the prefix check
		// below skips those not from the cache.
		final List<Intent> all = shadowOf(app).getBroadcastIntents();
		final List<String> out = new ArrayList<>();
		for (final Intent intent : all.subList(seen, all.size()))
		{
			final String action = intent.getAction();
			if (!action.startsWith(P + "AudioCache.broadcast."))
				continue;
			// STATUS wins over FILENAME. A status change with STATUS DOWNLOADING gives
			// "STATUS_CHANGE DOWNLOADING", a save with FILENAME x.dat gives "SAVED x.dat", and a
			// broadcast with neither extra gives just its last word, such as "DOWNLOADED".
			String detail = intent.getStringExtra(P + "extra.STATUS");
			if (detail == null)
				detail = intent.getStringExtra(P + "extra.FILENAME");
			out.add(action.substring(action.lastIndexOf('.') + 1) + (detail == null ? "" : " " + detail));
		}
		// The cursor also moves past skipped broadcasts, so the next call starts exactly where
		// this one ended.
		seen = all.size();
		return out;
	}

	/**
	 * The newest broadcast of any kind, used to read the extras of the last event; it throws if
	 * nothing has been sent.
	 */
	private Intent last()
	{
		final List<Intent> all = shadowOf(app).getBroadcastIntents();
		return all.get(all.size() - 1);
	}

	@Test
	public void downloadFetchesIntoTheCacheOnceAndRefusesAPage() throws Exception
	{
		final List<String> accepts = new ArrayList<>();
		// Records each request's Accept header, so the test can check the header and also count
		// requests.
		server.handle("/a.mp3", exchange -> {
			accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(AUDIO);
			}
		});
		final String uri = server.url("/a.mp3");
		send("DOWNLOAD", "FROM_URI", uri);
		final File file = new File(service.getFilePath(uri));
		// The file lands directly in the application's cache directory.
		assertEquals(app.getCacheDir(), file.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertEquals(asList("audio/*"), accepts);
		assertTrue(service.isCached(uri));
		// A fresh download moves through QUEUED and DOWNLOADING, and each of DOWNLOADING and
		// DOWNLOADED is announced twice: first as a status change, then as its own broadcast.
		assertEquals(asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), events());
		assertEquals(file.getPath(), last().getStringExtra(P + "extra.TO_PATH"));
		assertTrue(last().getBooleanExtra(P + "extra.AUTOPLAY", false));

		// A second download of a cached URI makes no request (accepts still holds one entry) and
		// answers ALREADY_IN_CACHE with the same path.
		send("DOWNLOAD", "FROM_URI", uri);
		assertEquals(asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events());
		assertEquals(file.getPath(), last().getStringExtra(P + "extra.TO_PATH"));
		assertEquals(1, accepts.size());

		// An HTML page behind an .mp3 path: the service goes by the response's Content-Type, not
		// the name, ends in ERROR naming the type, and leaves no file.
		final String page = server.serve("/page.mp3", "text/html", "<html></html>".getBytes()).url("/page.mp3");
		send("DOWNLOAD", "FROM_URI", page);
		assertEquals(asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE ERROR", "ERROR"), events());
		assertEquals(page, last().getStringExtra(P + "extra.FILE"));
		assertTrue(last().getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(service.isCached(page));
		assertFalse(new File(service.getFilePath(page)).exists());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		// requested opens once the first chunk is flushed, so the download is surely under way;
		// release holds the rest of the body back until after the cancel.
		final CountDownLatch requested = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		server.handle("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Length 0 makes the JDK server send a chunked body of unknown length, so the client
			// cannot finish before release.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(AUDIO);
				out.flush();
				requested.countDown();
				// Waits at most 10 seconds, so the handler ends even if release never opens.
				release.await(10, TimeUnit.SECONDS);
				out.write(AUDIO);
			}
			catch (InterruptedException e)
			{
				// HttpHandler.handle may only throw IOException, so the interrupt is wrapped in an
				// unchecked exception.
				throw new IllegalStateException(e);
			}
		});
		final String uri = server.url("/slow.mp3");
		// post rather than send: pumping here would run the download to its end, blocking until
		// release.
		post("DOWNLOAD", "FROM_URI", uri);
		// Delivers onStartCommand, which starts the download.
		ShadowLooper.idleMainLooper();
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		// Runs whatever was posted to the main looper while the request was being answered, before
		// the status is read.
		ShadowLooper.idleMainLooper();
		assertEquals(DownloadStatus.DOWNLOADING, service.getStatus(uri));
		// Cancelled directly on the service while the server is still holding the body back.
		service.cancelDownload(uri);
		ShadowLooper.idleMainLooper();
		// Only now does the rest of the body go out, so the test sees a partial download removed
		// rather than completed.
		release.countDown();
		// Lets the download's worker and the results it posts finish.
		Host.pump();
		assertEquals(DownloadStatus.CANCELLED, service.getStatus(uri));
		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheEntry() throws Exception
	{
		final String uri = server.serve("/d.mp3", "audio/mpeg", AUDIO).url("/d.mp3");
		send("DOWNLOAD", "FROM_URI", uri);
		final File file = new File(service.getFilePath(uri));
		assertTrue(file.exists());
		// Throws away the download's events so the next check sees only the delete's.
		events();
		send("DELETE", "FROM_URI", uri);
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		// Deleting resets the entry to READY and broadcasts DELETED with the path of the removed
		// file.
		assertEquals(asList("STATUS_CHANGE READY", "DELETED"), events());
		assertEquals(file.getPath(), last().getStringExtra(P + "extra.TO_PATH"));

		// Second round: the file is removed outside the service. DELETE still resets the entry but
		// sends only the READY status change, no DELETED.
		send("DOWNLOAD", "FROM_URI", uri);
		assertTrue(file.delete());
		events();
		send("DELETE", "FROM_URI", uri);
		assertFalse(service.isCached(uri));
		assertEquals(asList("STATUS_CHANGE READY"), events());
	}

	@Test
	public void saveAndLoadCacheWriteAndReadTheWholeMap()
	{
		final String a = server.url("/a.mp3");
		final String b = server.url("/b.mp3");
		// a becomes complete and downloaded at its generated path; b only gets an ERROR status.
		service.setFilePath(a, service.generatePath(a));
		service.setCompleted(a, true);
		service.setStatus(a, DownloadStatus.DOWNLOADED);
		service.setStatus(b, DownloadStatus.ERROR);
		events();
		// SAVE_CACHE writes the whole map to the application file x.dat and names that file in
		// SAVED.
		send("SAVE_CACHE", "FILENAME", "x.dat");
		assertEquals(asList("SAVED x.dat"), events());
		assertTrue(app.getFileStreamPath("x.dat").length() > 0);

		// Both entries change after the save. LOAD_CACHE must replace them with the saved values,
		// not merge: a is back to complete and DOWNLOADED, and b loses the later "elsewhere".
		service.setCompleted(a, false);
		service.setStatus(a, DownloadStatus.PLAYING);
		service.setFilePath(b, "elsewhere");
		events();
		send("LOAD_CACHE", "FILENAME", "x.dat");
		assertEquals(asList("LOADED x.dat"), events());
		assertTrue(service.isCached(a));
		assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(a));
		assertEquals(service.generatePath(a), service.getFilePath(a));
		assertFalse(service.isCached(b));
		assertEquals(DownloadStatus.ERROR, service.getStatus(b));
		assertEquals("", service.getFilePath(b));
	}

	@Test
	public void queueLoadSavesTheCurrentFileFirstAndKeepsItOnABadFile() throws Exception
	{
		final String uri = server.url("/u.mp3");
		// a.dat has not been written yet; loading it still broadcasts LOADED, and the map it gives
		// is empty.
		service.queueLoad("a.dat");
		Host.pump();
		assertEquals(asList("LOADED a.dat"), events());
		assertFalse(service.hasItem(uri));
		service.setCompleted(uri, true);
		events();

		// Switching files first saves the current map under its own name, then loads the new file,
		// so a.dat now holds the completed URI and b.dat has nothing.
		service.queueLoad("b.dat");
		Host.pump();
		assertEquals(asList("SAVED a.dat", "LOADED b.dat"), events());
		assertFalse(service.hasItem(uri));
		// Back to a.dat: saving b.dat first, then the completed URI returns from a.dat.
		service.queueLoad("a.dat");
		Host.pump();
		assertEquals(asList("SAVED b.dat", "LOADED a.dat"), events());
		assertTrue(service.isCached(uri));
		// Queuing the file that is already current neither saves nor loads and broadcasts nothing.
		service.queueLoad("a.dat");
		Host.pump();
		assertEquals(emptyList(), events());

		// Writes a parcel with a count of 1, a URI, and a status string that no DownloadStatus
		// has; loading it must fail.
		final Parcel parcel = Parcel.obtain();
		parcel.writeInt(1);
		parcel.writeString(uri);
		parcel.writeString("NOT_A_STATUS");
		Files.write(app.getFileStreamPath("bad.dat").toPath(), parcel.marshall());
		parcel.recycle();
		// A failed load broadcasts only ERROR and keeps a.dat as the current file, with its map as
		// it was.
		send("LOAD_CACHE", "FILENAME", "bad.dat");
		assertEquals(asList("ERROR"), events());
		assertEquals("a.dat", service.currentFileName);
		assertTrue(service.isCached(uri));
	}

	@Test
	public void statusChangesGoOutAsBroadcastsAlsoFromALoadedMap()
	{
		final String uri = server.url("/s.mp3");
		// Setting the same status twice broadcasts once, and setCompleted broadcasts nothing, so
		// exactly one event follows.
		service.setStatus(uri, DownloadStatus.PLAYING);
		service.setStatus(uri, DownloadStatus.PLAYING);
		service.setCompleted(uri, true);
		assertEquals(asList("STATUS_CHANGE PLAYING"), events());
		assertEquals(uri, last().getStringExtra(P + "extra.FILE"));

		// After a load replaces the map, status changes on its entries still go out as broadcasts.
		send("LOAD_CACHE", "FILENAME", "y.dat");
		events();
		service.setStatus(uri, DownloadStatus.PAUSED);
		assertEquals(asList("STATUS_CHANGE PAUSED"), events());
	}

	private static boolean bound(final SherlockListActivity screen)
	{
		// Each screen keeps its bound flag under its own field name.
		return screen instanceof Audio103399 ? ((Audio103399) screen).cacheServiceBound : ((Audio60022) screen).cacheBound;
	}

	private void assertBindsAndReconciles(final Class<? extends SherlockListActivity> type) throws Exception
	{
		// Host.start delivers the screen's start intents after setup and then connects its binding
		// before returning.
		final ActivityController<? extends SherlockListActivity> controller = Host.start(type);
		final SherlockListActivity screen = controller.get();
		assertTrue(bound(screen));
		// The binding reached the same instance setUp created, not a second one.
		assertSame(service, Host.service(AudioCacheService.class));
		// Each screen loads a cache file named after its class, for example Audio60022_cache.dat.
		assertEquals(type.getSimpleName() + "_cache.dat", service.currentFileName);

		// Row 1 is marked playing and complete but has no file on disk; row 2 below gets a real
		// file at its generated path.
		final String uri = ((AudioItem) screen.getListAdapter().getItem(1)).getUri();
		service.setStatus(uri, DownloadStatus.PLAYING);
		service.setCompleted(uri, true);
		final String kept = ((AudioItem) screen.getListAdapter().getItem(2)).getUri();
		service.setFilePath(kept, service.generatePath(kept));
		Files.write(new File(service.getFilePath(kept)).toPath(), AUDIO);
		service.setCompleted(kept, true);
		// Counts the adapter's change notifications; an array so the anonymous observer can
		// increment it.
		final int[] redraws = {0};
		screen.getListAdapter().registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				redraws[0]++;
			}
		});
		// Stopping the screen unbinds it; the network then goes away before the restart.
		controller.pause().stop();
		assertFalse(bound(screen));
		network(-1);
		controller.restart().resume();
		Host.pump();
		assertTrue(bound(screen));
		// The restart's task turns a PLAYING entry into STOPPED, marks a complete entry without
		// its file as not cached, keeps the one whose file exists, and redraws the list exactly
		// once.
		assertEquals(DownloadStatus.STOPPED, service.getStatus(uri));
		assertFalse(service.isCached(uri));
		assertTrue(service.isCached(kept));
		assertEquals(1, redraws[0]);
		controller.pause().stop().destroy();
	}

	@Test
	public void screensBindTheCacheOnStartAndRunTheirTask() throws Exception
	{
		// Both screens run against the same service from setUp, one after the other; the second
		// start switches currentFileName to its own file.
		assertBindsAndReconciles(Audio103399.class);
		assertBindsAndReconciles(Audio60022.class);
	}

	@Test
	public void pathsStayInTheCacheAndNothingRunsWithoutUriOrNetwork()
	{
		// A URI with dot segments and a query. Its generated path must still sit directly in the
		// cache directory, end in .mp3 and differ from the path for /a.mp3.
		final String uri = server.url("/x/../../a.mp3?b=c");
		final File path = new File(service.generatePath(uri));
		// A plain AudioCacheMap gives the same path, so the service and the map share one naming
		// rule.
		assertEquals(path.getPath(), new AudioCacheMap().generatePath(uri));
		assertEquals(app.getCacheDir(), path.getParentFile());
		assertTrue(path.getName().endsWith(".mp3"));
		assertNotEquals(path.getPath(), service.generatePath(server.url("/a.mp3")));

		// A missing URI, an empty URI, an empty delete and an offline download each do nothing: no
		// entry, no broadcast, and no FileDownloader was ever started.
		send("DOWNLOAD", null, null);
		send("DOWNLOAD", "FROM_URI", "");
		send("DELETE", "FROM_URI", "");
		network(-1);
		send("DOWNLOAD", "FROM_URI", uri);
		assertFalse(service.hasItem(uri));
		assertEquals(emptyList(), events());
		assertNull(Host.service(FileDownloader.class));
	}
}
