/*
 * Checks ARMatchData against the issue 8 JSON from the stub server's data folder. It covers
 * parsing of the issue fields and tags, which tags produce DownloadTask entries and the local
 * paths they get online and offline, and unzipping of the track data. It also checks that
 * DownloadManager reports files the server lacks as failures yet still completes a later download,
 * and that matching a missing picture gives null. setUp resets the host, initialises ARUtils and
 * keeps its cache folder, which every expected local path starts with.
 */
package org.calmeza.lab.ar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.download.DownloadManager;
import org.calmeza.lab.ar.download.DownloadTask;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ARMatchDataTest {

	/**
	 * A stub.server.data system property can point the tests at another data folder; otherwise the
	 * relative path is used.
	 */
	private static final File DATA = new File(System.getProperty("stub.server.data", "stubs/server/data"));
	private String c;

	@Before
	public void setUp() {
		TestHost.prepare();
		ARUtils.Init(RuntimeEnvironment.getApplication(), true);
		// Expected local paths are built from c, so the checks hold wherever the cache folder
		// lies.
		c = ARUtils.CacheDir;
	}

	private static String issue8() throws Exception {
		return new String(Files.readAllBytes(new File(DATA, "www/static/config/yysh_8.json").toPath()), "UTF-8");
	}

	@Test
	public void parsesIssueDataAndMakesItsDownloadTasks() throws Exception {
		// Parsed with true here; the same text is parsed with false further down, which changes
		// how local paths are formed.
		ARMatchData m = ARMatchData.fromJSONString(issue8(), true);
		assertEquals(List.of("8", "yysh_8", "2013年9月1日", "/data/yysh_8/yysh_8.zip"),
				List.of(m.getNo(), m.getName(), m.getIssueDate(), m.getTrackDataUrl()));
		List<ARTag> tags = m.getTags();
		assertEquals(6, tags.size());
		ARTag photo = tags.get(2);
		// Before any download the image tag's local path is empty, while the audio and video tags
		// below already have cache paths.
		assertEquals(List.of("封面大图", "image", "page1", ""),
				List.of(photo.getName(), photo.getType(), photo.getPage(), photo.getLocalPath()));
		// Position and size are floats, compared within 1e-6.
		assertEquals(-0.2f, photo.getPosition().x, 1e-6);
		assertEquals(0.25f, photo.getSize().y, 1e-6);

		// the track zip, the image and the video's preview are fetched; url, text and audio are not
		List<String> tasks = new ArrayList<String>();
		for (DownloadTask t : m.generateDownloadTasks()) {
			// Cutting off c's length requires every task's local path to begin with the cache
			// folder.
			tasks.add(t.getUrl() + " > " + t.getLocalPath().substring(c.length()));
		}
		// Only the track zip's URL gains the server address, while the media URLs stay as relative
		// server paths. The audio tag gets a local path but no task.
		assertEquals(List.of("http://ar-server.example/data/yysh_8/yysh_8.zip > yysh_8/yysh_8.zip",
				"/data/yysh_8/media/photo.jpg > yysh_8/media/photo.jpg",
				"/data/yysh_8/media/clip_preview.jpg > yysh_8/media/clip_preview.jpg"), tasks);
		assertEquals(c + "yysh_8/media/tone.wav", tags.get(3).getLocalPath());
		// A video's local path is its clip path and its preview path joined by a pipe character.
		assertEquals(c + "yysh_8/media/clip.mp4|" + c + "yysh_8/media/clip_preview.jpg", tags.get(4).getLocalPath());
		assertEquals("", tags.get(0).getLocalPath());

		// offline the values are paths in the cache folder, a video's two of them
		ARMatchData offline = ARMatchData.fromJSONString(issue8(), false);
		// Offline, the tag value is appended to c as it is, with its leading slash and /data
		// prefix kept.
		assertEquals(c + "/data/yysh_8/media/photo.jpg", offline.getTags().get(2).getLocalPath());
		assertEquals(c + "/data/yysh_8/media/clip.mp4|" + c + "/data/yysh_8/media/clip_preview.jpg",
				offline.getTags().get(4).getLocalPath());

		ARMatchData notFound = ARMatchData.fromJSONString(
				"{\"No\":\"\",\"name\":\"NotFound\",\"IssueDate\":\"\",\"trackDataUrl\":\"\",\"tags\":[]}", true);
		// The NotFound answer still parses, but gives null rather than an empty task list.
		assertNull(notFound.generateDownloadTasks());
		// an answer lacking a key gives no match data, as no answer does
		assertNull(ARMatchData.fromJSONString("{\"No\":\"8\",\"name\":\"yysh_8\"}", true));
	}

	@Test
	public void unzipsTrackDataBesideTheZipSkippingEntriesOutsideIt() throws Exception {
		ARMatchData m = ARMatchData.fromJSONString(issue8(), true);
		// With no zip on disk, the track data path stays empty.
		m.UnZipTrackData(true); // nothing downloaded yet
		assertEquals("", m.getTrackDataPath());

		File zip = new File(c + "yysh_8/yysh_8.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// media/more/ has no entry of its own, so extraction must create the missing parent
			// folders for a.dat.
			out.putNextEntry(new ZipEntry("media/"));
			out.putNextEntry(new ZipEntry("media/more/a.dat"));
			out.write(3);
			out.putNextEntry(new ZipEntry("yysh_8.xml"));
			out.write(Files.readAllBytes(new File(DATA, "tracks/yysh_8/yysh_8.xml").toPath()));
			// An entry whose name climbs above the zip's folder must not be written outside that
			// folder.
			out.putNextEntry(new ZipEntry("../outside.txt"));
			out.write(1);
			out.putNextEntry(new ZipEntry("yysh_8.dat"));
			out.write(2);
		}
		m.UnZipTrackData(true);
		// The extracted xml becomes the track data path, and its content is the real track file,
		// which holds page2.
		assertEquals(c + "yysh_8/yysh_8.xml", m.getTrackDataPath());
		assertTrue(new String(Files.readAllBytes(new File(m.getTrackDataPath()).toPath()), "UTF-8")
				.contains("name=\"page2\""));
		assertTrue(new File(c + "yysh_8/yysh_8.dat").isFile());
		assertTrue(new File(c + "yysh_8/media/more/a.dat").isFile());
		assertFalse(new File(c + "outside.txt").exists());

		// offline the track data URL is already the path in the cache folder
		ARMatchData offline = ARMatchData.fromJSONString(issue8().replace("/data/yysh_8/yysh_8.zip", "yysh_8/yysh_8.zip"), false);
		offline.UnZipTrackData(false);
		assertEquals(c + "yysh_8/yysh_8.xml", offline.getTrackDataPath());
	}

	/** Downloads: a file the server lacks is a failure, and its answer frees the connection for the next ones. */
	@Test
	public void downloadsReportMissingFilesAndGoOn() throws Exception {
		DownloadManager dm = new DownloadManager();
		String missing = "http://ar-server.example/data/yysh_8/media/missing.jpg";
		// The downloads run on their own thread and the test waits at most 30 s. A failed
		// assertion inside the lambda makes get throw an ExecutionException, which fails the test.
		Future<Boolean> done = Executors.newSingleThreadExecutor().submit(() -> {
			// There are three failures in a row and a failing match-data download, all before the
			// real download, which must still succeed.
			for (int i = 0; i < 3; i++) {
				assertFalse(dm.downloadImg(missing, c + "missing" + i + ".jpg"));
			}
			// Renaming photo.jpg to missing.jpg makes one task fail, and the whole match-data
			// download then reports false.
			assertFalse(dm.downloadMatchData(ARMatchData.fromJSONString(issue8().replace("photo.jpg", "missing.jpg"), true)));
			return dm.downloadImg("http://ar-server.example/data/yysh_8/media/photo.jpg", c + "photo.jpg");
		});
		assertTrue(done.get(30, TimeUnit.SECONDS));
		assertTrue(new File(c + "photo.jpg").length() > 0);
	}

	@Test
	public void matchOfAMissingPictureGivesNoData() throws Exception {
		assertNull(ARUtils.GetMatchManager().match(c + "missing.jpg"));
	}
}
