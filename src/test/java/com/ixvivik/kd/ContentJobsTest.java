/*
 * Drives the app through AppDriver as a user would, against a StaticFileServer that each test
 * starts on loopback before it runs and stops afterwards. The tests cover a local content file and
 * its report-sheet links, the recent web addresses with back and forward, and the content
 * library's filters, search and download. They also cover the update check and version check at
 * start, then the list and adapter rules called directly. restart swaps in a fresh AppDriver, and
 * serve swaps in a new server and base. Singletons such as ProgramSetting and AppGlobalVar, and
 * files written under the app's directories, outlive a test because every test shares one JVM.
 */
package com.ixvivik.kd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvivik.kd.host.AppDriver;
import com.kd.util.ZipUtil;
import com.main.kdtesla.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import host.StaticFileServer;

/**
 * The content page, the content library, the update check at start and the app version check
 * (issue 8), against the content site and store page served on loopback from stubs/host/site;
 * then the rules of the content lists.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ContentJobsTest {
	/**
	 * Relative to the working directory; the tests read contents/motion.zip and store/details.html
	 * from it.
	 */
	private static final File SITE = new File("stubs/host/site");
	/**
	 * Can be set with -Dhost.port; serve reuses it for a second server, so the port must be free
	 * again once host.stop has run.
	 */
	private static final int PORT = Integer.getInteger("host.port", 18088);

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Not final, because restart replaces it with a new driver.
	 */
	private AppDriver app = new AppDriver();
	private StaticFileServer host;
	private String base;

	@Before
	public void serve() throws Exception {
		serve(SITE);
	}

	/**
	 * The server stop sits in finally so the port is freed for the next test even if closing the
	 * app throws.
	 */
	@After
	public void close() {
		try {
			app.close();
		} finally {
			host.stop();
		}
	}

	@Test
	public void contentFileOpensAndItsLinksReachTheReportPage() throws Exception {
		File dir = folder.newFolder("motion");
		// Unpacks the site's zip into a temporary folder, so the page is opened as a local file
		// rather than from the library cache.
		ZipUtil.unzipFile(new File(SITE, "sharp/contents/motion.zip"), dir, true, null, null, null);
		app.start(null);
		app.menu("Content");
		app.tap("imageButton_open");
		app.tap("btn_content_menu_local_file");
		app.pick(new File(dir, "motion.htm").getPath());
		// A local file shows in the viewer as its file: URI.
		assertEquals(Uri.fromFile(new File(dir, "motion.htm")).toString(), contentView().getUrl());
		app.link("Write the speed into the report sheet"); // no report open: it only shows the report page
		assertTrue(reportPage().isVisible() && !app.texts().contains("[dialog]"));

		app.menu("Content");
		// This link creates motion_report.htm in the cache's report directory; the write link only
		// asks for input once that report exists.
		app.link("Open the report sheet");
		assertTrue(reportPage().isVisible());
		assertTrue(reportFile("motion_report.htm").isFile());

		app.menu("Content");
		app.link("Write the speed into the report sheet");
		assertTrue(reportPage().isVisible());
		assertTrue(app.texts().contains("  edit \"enter the speed\"  #editTextDialogUserInput"));
		// Typing into the dialog's input field and pressing the positive button writes the value
		// into the report file as a link text and into the shown page.
		app.type("0.42");
		app.tap("android:id/button1");
		assertTrue(new String(Files.readAllBytes(reportFile("motion_report.htm").toPath()), StandardCharsets.UTF_8).contains(">0.42</a>"));
		assertTrue(app.texts().contains("  | Speed of the cart (m/s): 0.42"));
	}

	@Test
	public void webAddressesKeepEightRecentOnesGoBackAndForthAndTheLastPageReopens() throws Exception {
		app.start(null);
		app.menu("Content");
		assertTrue(app.texts().contains("  | Recently opened content:"));
		// Nine addresses are opened, one more than the eight the list keeps, so n=1 must drop out.
		for (int n = 1; n <= 9; n++) {
			openAddress(base + "store/details.html?n=" + n);
			assertEquals(base + "store/details.html?n=" + n, contentView().getUrl());
		}
		app.tap("imageButton_open");
		app.tap("btn_content_menu_web_url");
		app.type("http://");
		app.tap("android:id/button1");
		app.tap("urldialog_foldingbutton");
		List<String> texts = app.texts();
		assertTrue(texts.contains("  " + app.current().getString(R.string.url_input_dialog_msg_malformed_url) + "  #urldialog_errormsg"));
		assertFalse(texts.contains("  " + base + "store/details.html?n=1"));
		for (int n = 2; n <= 9; n++) {
			// The list runs newest first: n=2 sits 9-2=7 rows below n=9.
			assertEquals(9 - n, texts.indexOf("  " + base + "store/details.html?n=" + n) - texts.indexOf("  " + base + "store/details.html?n=9"));
		}
		app.tap(base + "store/details.html?n=4");
		app.tap("android:id/button1");
		assertEquals(base + "store/details.html?n=4", contentView().getUrl());

		// Back goes to the page opened before n=4, which was n=9, and forward returns to n=4.
		app.tap("imageButton_back");
		assertEquals(base + "store/details.html?n=9", contentView().getOriginalUrl());
		app.tap("imageButton_forward");
		assertEquals(base + "store/details.html?n=4", contentView().getOriginalUrl());

		// The next start offers the page opened last, by its title.
		restart();
		app.menu("Content");
		// The link text is the title of the page served for that address.
		app.link("Science lab data logger");
		assertEquals(base + "store/details.html?n=4", contentView().getUrl());
	}

	@Test
	public void webLibraryFiltersSearchesDownloadsAndOpensInTheViewer() throws Exception {
		app.start(null);
		app.menu("Content");
		app.tap("imageButton_open");
		app.tap("btn_content_menu_web");
		ContentLibraryActivity library = (ContentLibraryActivity) app.current();
		TextView count = library.findViewById(R.id.content_library_count);
		// The library loads its list from the site asynchronously, so the count is polled.
		waitFor(() -> count.getText().toString().equals("2 items"));
		ListView list = library.findViewById(R.id.content_library_list);
		ContentLibraryAdapter adapter = (ContentLibraryAdapter) list.getAdapter();

		choose(library, "Chemistry");
		assertEquals(Arrays.asList("Acids and bases"), titles(adapter));
		// The row that showed Acids and bases shows Motion now: that download's end is not this row's.
		choose(library, "Physics");
		ContentLibraryAdapter.ViewHolder row = (ContentLibraryAdapter.ViewHolder) list.getChildAt(0).getTag();
		// A finished download event for id 102 arrives after the row was reused for Motion; the
		// row's download button must stay visible.
		adapter.onDownloadEvent(102, true);
		app.idle();
		assertEquals(View.VISIBLE, row.mDownloadButton.getVisibility());
		choose(library, "All");
		((TextView) library.findViewById(R.id.content_library_search)).setText("SPEED");
		waitFor(() -> titles(adapter).equals(Arrays.asList("Motion")));
		assertEquals("1 items", count.getText().toString());
		app.waitSeconds(0.1); // the list lays out its row

		ContentLibraryAdapter.ViewHolder motion = (ContentLibraryAdapter.ViewHolder) list.getChildAt(0).getTag();
		// The download shows progress first, then completion. The zip is unpacked under
		// DIR_EXT_CACHE/contents, and the stored list records the site's version 2.
		motion.mDownloadButton.performClick();
		assertEquals(View.VISIBLE, motion.mDownloading.getVisibility());
		waitFor(() -> motion.mDownloadComplete.getVisibility() == View.VISIBLE);
		File page = new File(AppGlobalVar.DIR_EXT_CACHE, "contents/motion/motion.htm");
		assertTrue(page.isFile());
		assertEquals(2, ContentDescriptorList.deserialize(ContentDescriptor.getListFile(ContentDescriptor.Type.Content)).get(101).mVersion);
		((TextView) library.findViewById(R.id.content_library_search)).setText("");
		waitFor(() -> adapter.getCount() == 2);
		// With Motion downloaded, "Not downloaded" keeps only the other item.
		choose(library, "Not downloaded");
		assertEquals(Arrays.asList("Acids and bases"), titles(adapter));

		choose(library, "All");
		// Opening a downloaded item returns to MainActivity and shows its page in the content
		// viewer.
		assertTrue(app.tap("Motion").endsWith("on MainActivity"));
		assertEquals(Uri.fromFile(page).toString(), contentView().getUrl());
		assertTrue(app.texts().contains("  | Motion"));
	}

	@Test
	public void updateCheckAtStartInstallsNewerContentAndTheNextStartFindsNone() throws Exception {
		app.start(null);
		app.menu("Settings");
		app.tap("check_content_update_on_start");
		app.tap("android:id/button1");
		try {
			// Motion version 1 was installed earlier; the site serves version 2.
			File listFile = ContentDescriptor.getListFile(ContentDescriptor.Type.Content);
			// Pretends version 1 of Motion is installed so that the served version 2 counts as
			// newer.
			write(listFile, "<ContentList><Content id=\"101\" version=\"1\" file=\"motion.zip\" size=\"600\""
					+ " lastModified=\"1731456000000\" title=\"Motion\" locale=\"en\"/></ContentList>");
			restart();
			// The update dialog appears during IntroActivity, before the main screen.
			assertTrue(app.current() instanceof IntroActivity);
			assertTrue(app.texts().contains("  Content update  #alertTitle"));
			// The served item's lastModified as yyyy-MM-dd in the JVM's default time zone; the
			// dialog shows it beside the size rounded to 0 MB.
			String served = new SimpleDateFormat("yyyy-MM-dd").format(new Date(1734048000000L));
			assertTrue(app.texts().toString().contains("(" + served + ", size=0 MB)"));
			app.tap("Update");
			assertTrue(app.current() instanceof MainActivity);
			assertEquals(2, ContentDescriptorList.deserialize(listFile).get(101).mVersion);
			assertTrue(new File(AppGlobalVar.DIR_EXT_CACHE, "contents/motion/sharpreport/motion_report.htm").isFile());

			// After the update the versions match, so the next start goes straight to MainActivity
			// without a dialog.
			restart();
			assertTrue(app.current() instanceof MainActivity);
		} finally {
			// The setting object lives on for the other tests in this JVM.
			ProgramSetting.getInstance()._onStart_CheckContentUpdate = false;
		}
	}

	@Test
	public void versionCheckAtStartOffersTheStoreOnlyForAnotherVersion() throws Exception {
		app.start(null);
		// With the stub store page the check settles on "latest version", and no dialog may
		// appear.
		waitFor(() -> AppGlobalVar.getInstance().mIsLastVersion);
		assertFalse(app.texts().contains("  New version  #alertTitle"));

		// The store now states a newer version.
		host.stop();
		// The store page served next states a newer version; the server is rebuilt on the same
		// PORT.
		write(new File(folder.getRoot(), "store/details.html"), "<html><body><div itemprop=\"softwareVersion\"> 1.1 </div></body></html>");
		serve(folder.getRoot());
		restart();
		waitFor(() -> app.texts().contains("  New version  #alertTitle"));
		assertFalse(AppGlobalVar.getInstance().mIsLastVersion);
		app.tap("Later");
		assertFalse(app.texts().contains("  New version  #alertTitle"));
	}

	@Test
	public void updateListTakesNewerVersionsOfInstalledItemsAndLocalesMatchByLanguage() throws Exception {
		ContentDescriptorList server = list("<Content id=\"1\" version=\"2\" file=\"a.zip\" size=\"1\" lastModified=\"1\" title=\"A\" locale=\"en\"/>"
				+ "<Content id=\"2\" version=\"1\" file=\"b.zip\" size=\"1\" lastModified=\"1\" title=\"B\" locale=\"en_US\"/>"
				+ "<Content id=\"3\" version=\"1\" file=\"c.zip\" size=\"1\" lastModified=\"1\" title=\"C\" locale=\"ko\"/>"
				+ "<Content id=\"4\" version=\"5\" file=\"d.zip\" size=\"1\" lastModified=\"1\" title=\"D\"/>");
		ContentDescriptorList local = list("<Content id=\"1\" version=\"1\" file=\"a.zip\" size=\"1\" lastModified=\"1\" title=\"A\"/>"
				+ "<Content id=\"2\" version=\"1\" file=\"b.zip\" size=\"1\" lastModified=\"1\" title=\"B\"/>"
				+ "<Content id=\"4\" version=\"6\" file=\"d.zip\" size=\"1\" lastModified=\"1\" title=\"D\"/>");
		// Only id 1 qualifies. Id 2 has the same version, id 3 is not installed, and id 4's server
		// version 5 is older than the installed 6.
		List<ContentDescriptor> update = server.getUpdateList(local.getList());
		assertEquals(1, update.size());
		assertEquals(1, update.get(0).getId());

		// Locales match by language, so en_US counts as English. D has no locale and appears for
		// every language, and it is the only item for null.
		assertEquals(Arrays.asList("A", "B", "D"), titles(server.getElementByLocale(Locale.ENGLISH)));
		assertEquals(Arrays.asList("C", "D"), titles(server.getElementByLocale(Locale.KOREAN)));
		assertEquals(Arrays.asList("D"), titles(server.getElementByLocale(null)));
		// A list file that does not exist deserializes to null.
		assertNull(ContentDescriptorList.deserialize(new File(folder.getRoot(), "none.xml")));
	}

	@Test
	public void libraryFiltersMatchWholeValuesSortByDateAndSearchTitlesAndTags() throws Exception {
		List<ContentDescriptor> items = new ArrayList<>(list(
				"<Content id=\"1\" version=\"1\" file=\"a.zip\" size=\"1\" lastModified=\"100\" title=\"Waves\" subject=\"physics\" grade=\"17\" tags=\"sound\"/>"
				+ "<Content id=\"2\" version=\"1\" file=\"b.zip\" size=\"1\" lastModified=\"300\" title=\"Cells\" subject=\"Biology,Chemistry\" grade=\"7, 8\"/>"
				+ "<Content id=\"3\" version=\"1\" file=\"c.zip\" size=\"1\" lastModified=\"200\" title=\"Rocks\" subject=\"Earth Science\" grade=\"8\"/>").getList());
		// Marks Cells as downloaded, so "Not downloaded" must drop it.
		items.get(1).setDownloaded();
		ContentLibraryActivity library = Robolectric.buildActivity(ContentLibraryActivity.class, new Intent()).setup().get();
		ContentLibraryAdapter adapter = new ContentLibraryAdapter(library, items, null);

		// Subjects match ignoring case, each comma-separated value on its own. Grade "7" does not
		// match "17", and "7, 8" is split despite its space.
		adapter.filterDataSetBySubject("Physics");
		assertEquals(Arrays.asList("Waves"), titles(adapter));
		adapter.filterDataSetBySubject("chemistry");
		assertEquals(Arrays.asList("Cells"), titles(adapter));
		adapter.filterDataSetByGrade("7");
		assertEquals(Arrays.asList("Cells"), titles(adapter));
		adapter.filterDataSetByGrade("8");
		assertEquals(Arrays.asList("Cells", "Rocks"), titles(adapter));
		// Sorts newest first: lastModified 300, 200, 100.
		adapter.filterDataSet("By modify date", null);
		assertEquals(Arrays.asList("Cells", "Rocks", "Waves"), titles(adapter));
		adapter.filterDataSet("Not downloaded", null);
		// Each filterDataSet call starts again from the full list. So "Not downloaded" gives the
		// original order Waves, Rocks, not the date order.
		assertEquals(Arrays.asList("Waves", "Rocks"), titles(adapter));
		adapter.filterDataSet(null, null);
		assertEquals(3, adapter.getCount());

		// The text filter runs asynchronously, so the result is polled. "SOUND" matches a tag, and
		// "earth" finds Rocks, whose only match is in its subject.
		adapter.getFilter().filter("SOUND");
		waitFor(() -> titles(adapter).equals(Arrays.asList("Waves")));
		adapter.getFilter().filter("earth");
		waitFor(() -> titles(adapter).equals(Arrays.asList("Rocks")));
	}

	private void serve(File root) throws Exception {
		// Replaces host and base; base is the prefix of every address the tests open.
		host = new StaticFileServer(root, PORT);
		host.start();
		base = host.getBaseUrl();
	}

	/** Lets app time pass until the condition holds, at most 10 s. */
	private void waitFor(BooleanSupplier condition) throws Exception {
		// Polls at most 100 times, 0.1 s apart; the final assert fails if the condition still does
		// not hold.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			app.waitSeconds(0.1);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Leaves the app and starts it again. */
	private void restart() {
		app.close();
		// A fresh driver brings new activities, while singletons and stored files carry over, as a
		// real restart would.
		app = new AppDriver();
		app.start(null);
	}

	private void openAddress(String url) {
		// Opens the address dialog from the open menu and confirms it with the positive button.
		app.tap("imageButton_open");
		app.tap("btn_content_menu_web_url");
		app.type(url);
		app.tap("android:id/button1");
	}

	private WebView contentView() {
		return app.current().findViewById(R.id.contents_webview);
	}

	private ReportViewFragment reportPage() {
		// Looks up the report fragment by its tag in MainActivity.
		return (ReportViewFragment) ((MainActivity) app.current()).getSupportFragmentManager().findFragmentByTag("report_frag");
	}

	private File reportFile(String name) {
		// The report sheet's working copy lives in the app's cache directory under the report
		// directory.
		return new File(app.current().getCacheDir(), ReportViewFragment.REPORT_TEMP_DIRECTORY + File.separator + name);
	}

	/** The user picks an entry of the library's filter list. */
	private void choose(ContentLibraryActivity library, String label) throws Exception {
		Spinner filter = library.findViewById(R.id.content_library_filter);
		for (int i = 0; i < filter.getCount(); i++) {
			if (filter.getItemAtPosition(i).toString().equals(label)) {
				// Selects the entry by its label, then gives the app time to apply the selection.
				filter.setSelection(i);
				app.waitSeconds(0.1);
				return;
			}
		}
		// Fails loudly when the label is absent, instead of testing an unchanged list.
		throw new AssertionError("no filter " + label);
	}

	private static List<String> titles(ContentLibraryAdapter adapter) {
		// Titles of the filtered items, which are what the list shows.
		return titles(adapter.getFilteredItems());
	}

	private static List<String> titles(List<ContentDescriptor> items) {
		List<String> titles = new ArrayList<>();
		for (ContentDescriptor item : items) {
			titles.add(item.getTitle());
		}
		return titles;
	}

	private ContentDescriptorList list(String entries) throws Exception {
		// Each list goes to its own temporary file, so the lists in one test do not overwrite each
		// other.
		File file = folder.newFile();
		return ContentDescriptorList.deserialize(write(file, "<ContentList>" + entries + "</ContentList>"));
	}

	private static File write(File file, String text) throws Exception {
		// Creates missing parents, so a nested path such as store/details.html can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
