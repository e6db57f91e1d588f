/*
 * Drives the report page through an AppDriver with taps, typing, menu choices and file picks, then
 * checks the report's HTML page, read back from the report temp directory under the activity's
 * cache. Most tests open a template with openTemplate and add text with addText, so each check
 * reads the page file after a UI step. Two tests call SharpURL directly to check the edit link
 * format, and one serves a site from the stubs folder over a static file server. The driver is
 * closed after every test.
 */
package com.ixvivik.kd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ListView;

import com.contentsauthoring.SharpURL;
import com.contentsauthoring.reportaddedit;
import com.ixvivik.kd.host.AppDriver;
import com.kd.util.FileUtil;
import com.main.kdtesla.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import host.StaticFileServer;

/**
 * The report page (issue 7) driven as a user would: templates, added text, tags and data, saving
 * and opening a zip, and a report from the web host; then the edit link and tag list rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReportJobsTest {
	/**
	 * Gives each test a fresh directory for the files it picks to save or open, deleted once the
	 * test ends.
	 */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * JUnit makes a new instance for every test, so each test gets its own driver and no app state
	 * carries over.
	 */
	private final AppDriver app = new AppDriver();

	@After
	public void close() {
		// Runs after every test, whether it passed or failed.
		app.close();
	}

	@Test
	public void templateWithAddedTextIsSavedAndItsLinkEditsIt() throws Exception {
		openTemplate("Simple");
		addText("Period 2.01 s");
		String html = page("reportsimple.htm");
		// The added text becomes a link whose unquoted href starts with the SharpURL header
		// prefix; the page itself is the failure message.
		assertTrue(html, html.contains("<a class=\"user_input_text\" href=" + SharpURL.LINK_HEADER_PREFIX));
		assertTrue(html.contains(">Period 2.01 s</a>"));

		// Following the link opens a dialog whose buttons pick edit or delete.
		app.link("Period 2.01 s");
		app.tap("android:id/button1"); // Edit
		assertTrue(app.texts().contains("  edit \"Period 2.01 s\"  #editTextDialogUserInput"));
		app.type("Period 2.05 s");
		app.tap("android:id/button1");
		assertTrue(page("reportsimple.htm").contains(">Period 2.05 s</a>"));

		app.link("Period 2.05 s");
		app.tap("android:id/button3"); // Delete
		html = page("reportsimple.htm");
		// Neither the text nor the link class is left, so the whole anchor was removed, not just
		// its text.
		assertFalse(html, html.contains("Period"));
		assertFalse(html.contains("user_input_text"));
	}

	@Test
	public void reportIsSavedAsOnePictureAndSharedAsPagePictures() throws Exception {
		openTemplate("Simple");
		// 150 copies of the 13-character phrase plus 149 spaces make 2099 characters.
		addText(String.join(" ", Collections.nCopies(150, "Period 2.01 s"))); // more than a page
		File picture = new File(folder.getRoot(), "report.jpg");
		app.tap("button_report_save");
		app.tap("btn_reportsave_menu_png");
		app.pick(picture.getPath());
		byte[] jpeg = Files.readAllBytes(picture.toPath());
		Bitmap whole = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// Height above width / 0.7 means a ratio above about 1.43 (width 700, height over 1000),
		// so the one picture holds the whole long report.
		assertTrue(whole.getHeight() > whole.getWidth() / 0.7f);

		// Save, JPEG images: every page whole in a file of its own beside the picked one.
		app.tap("button_report_save");
		app.tap("btn_reportsave_menu_multiful_png");
		app.pick(new File(folder.getRoot(), "pages.jpg").getPath());
		// The single \d matches page files numbered 0 to 9 only.
		File[] saved = folder.getRoot().listFiles((dir, name) -> name.matches("pages\\.jpg_\\d\\.jpg"));
		assertEquals("Report, " + saved.length + " files exported.", ShadowToast.getTextOfLatestToast());
		int pageHeight = BitmapFactory.decodeFile(saved[0].getPath()).getHeight();
		// Page count is the whole height over one page's height, rounded up: 2500 and 1000 give
		// (2500 + 999) / 1000 = 3.
		assertEquals((whole.getHeight() + pageHeight - 1) / pageHeight, saved.length);

		app.tap("button_report_shared");
		app.tap("btn_reportshare_menu_multiful_png");
		// Sharing writes its page pictures with the sharpReport_ prefix into the external files
		// directory; at least two, since the text is longer than one page.
		File[] pages = app.current().getExternalFilesDir(null).listFiles((dir, name) -> name.matches("sharpReport_.*_\\d\\.jpg"));
		assertTrue(pages.length >= 2);
	}

	@Test
	public void reportSavedAsZipOpensAgain() throws Exception {
		openTemplate("Simple");
		addText("Zip me");
		app.tap("button_report_save");
		app.tap("btn_reportsave_menu_zip");
		File zip = new File(folder.getRoot(), "report.zip");
		app.pick(zip.getPath());
		// try-with-resources closes the zip, so the file is released before it is picked again.
		try (ZipFile entries = new ZipFile(zip)) {
			assertNotNull(entries.getEntry("reportsimple.htm"));
		}

		app.tap("button_report_open");
		app.tap("Blank");
		// Opening Blank removes the old page, so the later check proves the page came from the zip
		// and was not left over.
		assertFalse(temp("reportsimple.htm").exists());
		app.tap("button_report_open");
		app.tap("btn_reporttemp_menu_import_zip");
		app.pick(zip.getPath());
		assertTrue(page("reportsimple.htm").contains(">Zip me</a>"));
	}

	@Test
	public void aPictureOfAnOpenedReportIsReplacedBesideItsPage() throws Exception {
		// A report with a picture in an edit link, the img tag without width and height.
		reportaddedit edit = new reportaddedit();
		// An image edit link asks for a picture when it is followed.
		edit.edittype = "image";
		File zip = new File(folder.getRoot(), "photo.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("photo.htm"));
			out.write(("<html><body><a href=" + SharpURL.makeSharpURL(edit) + "><img src=\"photo_files/old.png\"></a></body></html>").getBytes("UTF-8"));
			out.putNextEntry(new ZipEntry("photo_files/old.png"));
			// A 4x4 PNG is compressed straight into the zip stream as the old picture.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		File picked = new File(folder.getRoot(), "new.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			// Width 6 differs from the old picture's 4, so the last check can tell the new file
			// from the old one.
			Bitmap.createBitmap(6, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		app.start(null);
		app.menu("Report");
		app.tap("button_report_open");
		app.tap("btn_reporttemp_menu_import_zip");
		app.pick(zip.getPath());
		// The link holds only an img and no text, so it is followed by the empty text.
		app.link("");
		app.pick(picked.getPath());

		Matcher src = Pattern.compile("src=\"([^\"]*)\"").matcher(page("photo.htm"));
		assertTrue(src.find());
		// The new src stays in photo_files and ends in old.png after at least one more character.
		assertTrue(src.group(1), src.group(1).matches("photo_files/.+old\\.png"));
		assertEquals(6, BitmapFactory.decodeFile(temp(src.group(1)).getPath()).getWidth());
	}

	@Test
	public void aFailedImageSaveSaysWhatTheReportSays() throws Exception {
		openTemplate("Simple");
		app.tap("button_report_save");
		app.tap("JPEG image");
		// The folder "missing" is never created, so writing the picture fails and the toast must
		// be the report's not-export string.
		app.pick(new File(folder.getRoot(), "missing/report.jpg").getPath());
		assertEquals(app.current().getString(R.string.reportview_not_export), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dataLinkPointsAtTheExportedCsv() throws Exception {
		app.start(null);
		app.menu("Phone sensors");
		// The light sensor reads 250 before the measurement, so the exported CSV must contain 250.
		app.sensor("light", 250f);
		app.waitSeconds(3);
		app.menu("Start measurement");
		app.waitSeconds(2);
		app.menu("Stop measurement");
		app.menu("Report");
		app.tap("button_report_open");
		app.tap("Simple");
		app.tap("button_report_addcsv");
		// The CSV is added asynchronously; this polls up to 100 times at 0.1 s, about 10 s of app
		// time.
		for (int i = 0; i < 100 && !page("reportsimple.htm").contains("Mdatas.csv"); i++) {
			app.waitSeconds(0.1);
		}
		// The href is unquoted and relative, pointing into the page's own _files folder.
		assertTrue(page("reportsimple.htm").contains("<a href=./reportsimple_files/Mdatas.csv>"));
		assertTrue(FileUtil.readFileAsString(temp("reportsimple_files/Mdatas.csv")).contains("250"));
	}

	@Test
	public void reportLinkOnAWebPageOpensTheServedReport() throws Exception {
		// The port comes from the host.port system property, 18088 when it is unset.
		StaticFileServer site = new StaticFileServer(new File("stubs/host/site"), Integer.getInteger("host.port", 18088));
		site.start();
		try {
			app.start(null);
			app.menu("Content");
			app.tap("imageButton_open");
			app.tap("btn_content_menu_web_url");
			app.type(site.getBaseUrl() + "sharpreport/index.html");
			app.tap("android:id/button1");
			app.link("Pendulum report");

			assertTrue(reportPage().isVisible());
			assertTrue(page("pendulum.htm").contains("Pendulum report"));
			// Equal lengths show the page's image was downloaded whole into the temp directory.
			assertEquals(new File("stubs/host/site/sharpreport/pendulum_files/image001.png").length(),
					temp("pendulum_files/image001.png").length());
			addText("From the web");
			assertTrue(page("pendulum.htm").contains(">From the web</a>"));
		} finally {
			site.stop();
		}
	}

	@Test
	public void editLinkFormatRoundTrips() {
		reportaddedit edit = new reportaddedit();
		edit.edittype = "image";
		edit.image_width = 640;
		edit.image_height = 480;
		String link = SharpURL.makeSharpURL(edit);
		// Written without quotes into the page, and the header names image files.
		assertFalse(link, link.matches(".*[\\s\"'>].*"));
		// The part before '?' becomes the header, with no directory part from the file URL.
		SharpURL parsed = SharpURL.parseString("file:///data/cache/reporttemp/" + link);
		assertTrue(link.startsWith(parsed.mLinkHeader + "?"));
		assertFalse(parsed.mLinkHeader.contains("/"));
		assertEquals("image", parsed.mReportAddEdit.edittype);
		assertEquals(640, parsed.mReportAddEdit.image_width);
		assertEquals(480, parsed.mReportAddEdit.image_height);
		// Two links made from the same edit get different headers, so a header identifies one
		// link.
		assertNotEquals(parsed.mLinkHeader, SharpURL.parseString(SharpURL.makeSharpURL(edit)).mLinkHeader);

		// A plain http URL gives null, a query that does not parse leaves the edit null, and a
		// bare header parses with only the header.
		assertNull(SharpURL.parseString("http://127.0.0.1/sharpreport/pendulum.htm"));
		assertNull(SharpURL.parseString("sharpedit_1?text,x,0").mReportAddEdit);
		assertEquals("sharpedit_1", SharpURL.parseString("sharpedit_1").mLinkHeader);
	}

	@Test
	public void tagListRowsActOnTheirOwnBlock() throws Exception {
		openTemplate("Simple");
		app.tap("button_report_addtag");
		app.type("<b>bold note</b>");
		app.tap("button_htmlinput_ok");
		assertTrue(page("reportsimple.htm").contains("<b>bold note</b>"));

		app.tap("button_report_edittag");
		// The Simple template's blocks plus the added tag make 7 rows.
		assertEquals(7, tagRows().getCount());
		// Row 1 holds the experiment's question; only that block is deleted and the others stay.
		tapInTagRow(1, R.id.htmleditlist_item_delete);
		String html = page("reportsimple.htm");
		assertFalse(html.contains("What does the experiment find out?"));
		assertTrue(html.contains("Sensors, interface and other equipment.") && html.contains("<b>bold note</b>"));

		app.tap("button_report_edittag");
		assertEquals(6, tagRows().getCount());
		// After the delete there are 6 rows, and row 5, the last one, is the added tag.
		tapInTagRow(5, R.id.htmleditlist_item_edit);
		assertTrue(app.texts().contains("  edit \"<b>bold note</b>\"  #editText_html_input"));
		app.type("<i>italic note</i>");
		app.tap("button_htmlinput_ok");
		html = page("reportsimple.htm");
		assertTrue(html.contains("<i>italic note</i>"));
		assertFalse(html.contains("bold note"));
		assertTrue(html.contains("Graphs and measured values."));
	}

	private void openTemplate(String name) {
		app.start(null);
		app.menu("Report");
		app.tap("button_report_open");
		app.tap(name);
	}

	private void addText(String text) {
		app.tap("button_report_addtext");
		app.type(text);
		app.tap("android:id/button1");
	}

	private ListView tagRows() {
		// The tag list is a dialog fragment tagged "dialog" in the platform fragment manager.
		HtmlEditListfragment list = (HtmlEditListfragment) app.current().getFragmentManager().findFragmentByTag("dialog");
		return list.getView().findViewById(R.id.htmleditlist_listview);
	}

	/** The user taps a button in one row of the tag list (the rows share their ids). */
	private void tapInTagRow(int row, int buttonId) {
		ListView rows = tagRows();
		// getChildAt counts visible rows only, so the first visible position is subtracted. idle
		// then runs the paused looper so the click takes effect before the page is read.
		rows.getChildAt(row - rows.getFirstVisiblePosition()).findViewById(buttonId).performClick();
		app.idle();
	}

	private ReportViewFragment reportPage() {
		// The report page is found by the tag "report_frag" in the support fragment manager.
		return (ReportViewFragment) ((MainActivity) app.current()).getSupportFragmentManager().findFragmentByTag("report_frag");
	}

	private File temp(String name) {
		Activity activity = app.current();
		return new File(activity.getCacheDir(), ReportViewFragment.REPORT_TEMP_DIRECTORY + File.separator + name);
	}

	private String page(String name) throws Exception {
		// The page is decoded as UTF-8.
		return new String(Files.readAllBytes(temp(name).toPath()), "UTF-8");
	}
}
