/*
 * Host stand-in for the system's web view (not a browser engine): Robolectric's WebView shadow,
 * plus a page. loadUrl reads a file:, content: or http: document (the web hosts are served from
 * stubs/host/site), keeps it in a history that canGoBack/goBack/goForward walk, and tells the app's
 * WebViewClient and WebChromeClient as a web view does (page started, progress 100, page finished;
 * onReceivedError when it cannot be read). The page measures and draws as its text in plain lines.
 * AppDriver lists that text (print) and follows a link in it (link). Registered in
 * src/test/resources/robolectric.properties. Not part of the app.
 */
package com.ixvivik.kd.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Implements(WebView.class)
public class ShadowStandInWebView extends ShadowWebView {
	@RealObject
	private WebView real;
	/** The pages shown, oldest first, and the one shown now. */
	private final List<Page> history = new ArrayList<>();
	private int shown = -1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** One page: the address it is known by, the address its links resolve against, the document and its text. */
	private static class Page {
		String url;
		String base;
		String data;
		Document document;
		List<String> text = new ArrayList<>();
	}

	@Implementation
	@Override
	protected void loadUrl(String url) {
		Page page = new Page();
		page.url = url;
		page.base = url;
		open(page);
	}

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> headers) {
		loadUrl(url);
	}

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		Page page = new Page();
		page.url = historyUrl != null ? historyUrl : "about:blank";
		page.base = baseUrl;
		page.data = data;
		open(page);
	}

	@Implementation
	@Override
	protected void loadData(String data, String mimeType, String encoding) {
		loadDataWithBaseURL(null, data, mimeType, encoding, null);
	}

	@Implementation
	@Override
	protected void reload() {
		if (shown >= 0) {
			show(history.get(shown));
		}
	}

	@Implementation
	@Override
	protected boolean canGoBack() {
		return shown > 0;
	}

	@Implementation
	@Override
	protected boolean canGoForward() {
		return shown < history.size() - 1;
	}

	@Implementation
	@Override
	protected void goBack() {
		if (canGoBack()) {
			show(history.get(--shown));
		}
	}

	@Implementation
	@Override
	protected void goForward() {
		if (canGoForward()) {
			show(history.get(++shown));
		}
	}

	@Implementation
	@Override
	protected String getUrl() {
		return shown < 0 ? null : history.get(shown).url;
	}

	@Implementation
	@Override
	protected String getOriginalUrl() {
		return getUrl();
	}

	@Implementation
	@Override
	protected String getTitle() {
		return shown < 0 || history.get(shown).document == null ? null : history.get(shown).document.title();
	}

	/** The page's height in CSS pixels, as a web view gives it. */
	@Implementation
	protected int getContentHeight() {
		return Math.round(contentPixels(width()) / real.getResources().getDisplayMetrics().density);
	}

	@Implementation
	protected void onMeasure(int widthSpec, int heightSpec) {
		int width = View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.UNSPECIFIED ? width() : View.MeasureSpec.getSize(widthSpec);
		int height = contentPixels(width);
		if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) {
			height = View.MeasureSpec.getSize(heightSpec);
		} else if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.AT_MOST) {
			height = Math.min(height, View.MeasureSpec.getSize(heightSpec));
		}
		ReflectionHelpers.callInstanceMethod(View.class, real, "setMeasuredDimension",
				ClassParameter.from(int.class, width), ClassParameter.from(int.class, height));
	}

	/** The frame a layout gives, kept by the view itself (a web view hands it to its engine). */
	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(ViewReflector.class, real).setFrame(left, top, right, bottom);
	}

	@ForType(View.class)
	interface ViewReflector {
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	/** A white page with its text in plain black lines. */
	@Implementation
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		paint.setColor(Color.BLACK);
		paint.setTextSize(textSize());
		float y = padding() - paint.ascent();
		for (String line : lines(width())) {
			canvas.drawText(line, padding(), y, paint);
			y += paint.getFontSpacing();
		}
	}

	/** The shown page's text, a paragraph a line; empty before a page has loaded. */
	public List<String> text() {
		return shown < 0 ? new ArrayList<>() : history.get(shown).text;
	}

	/** The address a link with this text in the shown page leads to, or null. */
	public String linkUrl(String text) {
		Page page = shown < 0 ? null : history.get(shown);
		for (Element link : page == null || page.document == null ? new ArrayList<Element>() : page.document.select("a[href]")) {
			if (link.text().trim().equals(text)) {
				String href = link.attr("href");
				if (href.matches("[A-Za-z][A-Za-z0-9+.-]*:.*") || page.base == null) {
					return href;
				}
				String url = URI.create(page.base).resolve(href).toString();
				return url.startsWith("file:/") && !url.startsWith("file://") ? "file://" + url.substring(5) : url;
			}
		}
		return null;
	}

	/** Follows a link as a tap does: the app's WebViewClient may take it, else the page loads. */
	public void follow(String url) {
		WebViewClient client = getWebViewClient();
		if (client == null || !client.shouldOverrideUrlLoading(real, url)) {
			loadUrl(url);
		}
	}

	/** A new page goes after the shown one, in place of the pages gone back from; it loads as the main looper runs. */
	private void open(Page page) {
		history.subList(shown + 1, history.size()).clear();
		history.add(page);
		shown = history.size() - 1;
		show(page);
	}

	/** Reads the page's document (again) and tells the app's clients, posted as a web view loads after the call. */
	private void show(Page page) {
		// The view group's "skip draw" mark stays from its construction: set and clear "will not draw" so the page draws.
		real.setWillNotDraw(true);
		real.setWillNotDraw(false);
		new Handler(Looper.getMainLooper()).post(() -> {
			WebViewClient client = getWebViewClient();
			if (client != null) {
				client.onPageStarted(real, page.url, null);
			}
			try {
				page.document = page.data != null ? Jsoup.parse(page.data, page.base == null ? "" : page.base) : read(page.url);
			} catch (IOException | RuntimeException e) {
				page.document = Jsoup.parse("<p>Web page not available</p><p>" + page.url + "</p><p>" + e + "</p>");
				if (client != null) {
					client.onReceivedError(real, WebViewClient.ERROR_FILE_NOT_FOUND, String.valueOf(e), page.url);
				}
			}
			page.text = paragraphs(page.document);
			real.requestLayout();
			real.invalidate();
			if (getWebChromeClient() != null) {
				getWebChromeClient().onProgressChanged(real, 100);
			}
			if (client != null) {
				client.onPageFinished(real, page.url);
			}
		});
	}

	private static Document read(String url) throws IOException {
		Uri uri = Uri.parse(url);
		String scheme = String.valueOf(uri.getScheme());
		if (url.equals("about:blank")) {
			return Jsoup.parse("");
		} else if (scheme.equals("file")) {
			try (InputStream in = new FileInputStream(new File(uri.getPath()))) {
				return Jsoup.parse(in, null, url);
			}
		} else if (scheme.equals("content")) {
			try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
				return Jsoup.parse(in, null, url);
			}
		} else if (scheme.equals("http") || scheme.equals("https")) {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			try (InputStream in = connection.getInputStream()) {
				return Jsoup.parse(in, null, url);
			} finally {
				connection.disconnect();
			}
		}
		throw new IOException("unsupported scheme: " + url);
	}

	/** The body's text, a line for each block and line break. */
	private static List<String> paragraphs(Document document) {
		List<String> out = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		NodeTraversor.traverse(new NodeVisitor() {
			@Override
			public void head(Node node, int depth) {
				if (node instanceof TextNode) {
					line.append(((TextNode) node).text());
				} else if (node instanceof Element && (((Element) node).isBlock() || node.nodeName().equals("br"))) {
					flush();
				}
			}

			@Override
			public void tail(Node node, int depth) {
				if (node instanceof Element && ((Element) node).isBlock()) {
					flush();
				}
			}

			private void flush() {
				String text = line.toString().replaceAll("\\s+", " ").trim();
				if (!text.isEmpty()) {
					out.add(text);
				}
				line.setLength(0);
			}
		}, document.body());
		String rest = line.toString().replaceAll("\\s+", " ").trim();
		if (!rest.isEmpty()) {
			out.add(rest);
		}
		return out;
	}

	/** The shown page's text broken into lines that fit the width. */
	private List<String> lines(int width) {
		paint.setTextSize(textSize());
		int room = Math.max(1, Math.round(width - 2 * padding()));
		List<String> out = new ArrayList<>();
		for (String paragraph : text()) {
			while (!paragraph.isEmpty()) {
				int fits = Math.max(1, paint.breakText(paragraph, true, room, null));
				int cut = fits < paragraph.length() && paragraph.lastIndexOf(' ', fits) > 0 ? paragraph.lastIndexOf(' ', fits) : fits;
				out.add(paragraph.substring(0, cut).trim());
				paragraph = paragraph.substring(cut).trim();
			}
		}
		return out;
	}

	private int contentPixels(int width) {
		paint.setTextSize(textSize());
		return Math.round(2 * padding() + lines(width).size() * paint.getFontSpacing());
	}

	private int width() {
		return real.getWidth() > 0 ? real.getWidth() : real.getResources().getDisplayMetrics().widthPixels;
	}

	private float textSize() {
		return 16 * real.getResources().getDisplayMetrics().scaledDensity;
	}

	private float padding() {
		return 8 * real.getResources().getDisplayMetrics().density;
	}
}
