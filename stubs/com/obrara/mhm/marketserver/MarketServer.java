/*
 * Serves an in-memory filter list over loopback HTTP. handle routes each request by its path, and
 * readParams merges query-string and body fields into one map from name to bytes. Each call then
 * builds a JSON answer that opens with the Result code. The call handlers, setNotice and setPopup
 * touch mItems, mImages and the notice and popup fields while holding the server's lock, because
 * the cached thread pool can run several handlers at once. Construct the server, which seeds it,
 * then call start. Each seeded after picture runs every pixel through its channel's curve table
 * and then through the master curve.
 */
package com.obrara.mhm.marketserver;

import com.obrara.mhm.network.NetworkError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;

/**
 * Stand-in for the app's filter-market server (not available here): a small HTTP server on the
 * loopback address that keeps filters in memory and answers the calls of AuthNetworkApi,
 * MarketNetworkApi and PopupServiceManager. Requests are POSTs (form-urlencoded or multipart; query strings work too) and
 * answers are JSON objects with "Result" (a NetworkError code, 0 = success), plus "FilterList",
 * "Filter" or "Notice" in ServerFilterParsor's format, or "Popup". Pictures are served under /images/.
 * It starts seeded with a few filters, each with a filter definition and before/after JPEGs
 * (the after picture is the before picture through the filter's curves).
 * Run (port 18080 unless given): mvn -q -B compile exec:java -Dexec.mainClass=com.obrara.mhm.marketserver.MarketServer
 */
public class MarketServer {
	public static final int DEFAULT_PORT = 18080;
	private static final int FIRST_ID = 1000;

	private final HttpServer mServer;
	private final List<Item> mItems = new ArrayList<Item>();
	private final Map<String, byte[]> mImages = new HashMap<String, byte[]>();
	private String[] mNotice;
	private int mNoticeId;
	private String[] mPopupLinks;

	private static class Item {
		int id, downloadCount;
		boolean featured;
		String title, description, signature, uuid, filterJson;
	}

	/** Binds to 127.0.0.1 on the given port (0 picks a free one) and seeds the filters; call start(). */
	public MarketServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(Executors.newCachedThreadPool());
		seed();
	}

	public static void main(String[] args) throws IOException {
		MarketServer server = new MarketServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		server.setPopup(new String[] { "", "market://details?id=com.obrara.mhm", "", "" });
		server.start();
		System.out.println("Market server at " + server.getUrl());
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** A notice sent with the first page of the featured list: messages in Korean, Japanese, Chinese, English. */
	public synchronized void setNotice(int id, String kr, String ja, String zh, String en) {
		mNoticeId = id;
		mNotice = new String[] { kr, ja, zh, en };
	}

	/**
	 * A notice popup, sent by /magicapi/popup: its four links (web, Play, T store, olleh market; "" for
	 * none) and its picture for each language (Korean, English, Japanese), drawn here in three colours.
	 */
	public synchronized void setPopup(String[] links) throws IOException {
		mPopupLinks = links;
		int[] colours = { 0xd04040, 0x4060d0, 0x40a050 };
		for (int i = 0; i < colours.length; i++) {
			BufferedImage picture = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 320; y++) {
				for (int x = 0; x < 240; x++) {
					picture.setRGB(x, y, y < 60 ? 0xffffff : colours[i]);
				}
			}
			mImages.put("popup_" + i + ".jpg", jpeg(picture));
		}
	}

	// ---- routing -------------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/images/")) {
				byte[] image;
				synchronized (this) {
					image = mImages.get(path.substring("/images/".length()));
				}
				send(ex, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
				return;
			}
			Map<String, byte[]> params = readParams(ex);
			String json;
			switch (path) {
				case "/magicapi/auth": json = auth(params); break;
				case "/magicapi/filter/list": json = list(params); break;
				case "/magicapi/filter/search": json = search(params); break;
				case "/magicapi/filter/download": json = download(params); break;
				case "/magicapi/filter/upload": json = upload(params); break;
				case "/magicapi/popup": json = popup(); break;
				default: send(ex, 404, "text/plain", new byte[0]); return;
			}
			send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	// ---- calls ---------------------------------------------------------------------------------

	/** /magicapi/auth: device_token, os, app_type, app_version, language (1 ko, 2 other, 4 ja). */
	private String auth(Map<String, byte[]> p) throws IOException {
		boolean valid = "android".equals(text(p, "os")) && !text(p, "app_type").isEmpty()
				&& !text(p, "app_version").isEmpty() && Arrays.asList("1", "2", "4").contains(text(p, "language"));
		return answer(valid ? NetworkError.NERR_SUCCESS : NetworkError.NERR_DATA_FAIL, null, null, false);
	}

	/** /magicapi/filter/list: type (featured, popular, new), count, last_id. */
	private synchronized String list(Map<String, byte[]> p) throws IOException {
		String type = text(p, "type");
		List<Item> items = new ArrayList<Item>();
		for (Item item : mItems) {
			if (!"featured".equals(type) || item.featured) {
				items.add(item);
			}
		}
		if ("popular".equals(type)) {
			Collections.sort(items, (a, b) -> b.downloadCount != a.downloadCount ? b.downloadCount - a.downloadCount : a.id - b.id);
		} else if ("new".equals(type)) {
			Collections.sort(items, NEWEST_FIRST);
		} else if (!"featured".equals(type)) {
			return answer(NetworkError.NERR_DATA_FAIL, null, null, false);
		}
		int lastId = number(p, "last_id");
		return answer(NetworkError.NERR_SUCCESS, page(items, number(p, "count"), lastId), null, "featured".equals(type) && lastId == 0);
	}

	/** /magicapi/filter/search: keyword (in title, description or signature, any case), count, last_id. */
	private synchronized String search(Map<String, byte[]> p) throws IOException {
		String keyword = text(p, "keyword").toLowerCase(Locale.ROOT);
		List<Item> items = new ArrayList<Item>();
		for (Item item : mItems) {
			String all = (item.title + "\n" + item.description + "\n" + item.signature).toLowerCase(Locale.ROOT);
			if (!keyword.isEmpty() && all.contains(keyword)) {
				items.add(item);
			}
		}
		Collections.sort(items, NEWEST_FIRST);
		return answer(NetworkError.NERR_SUCCESS, page(items, number(p, "count"), number(p, "last_id")), null, false);
	}

	/** /magicapi/filter/download: filter_id; counts one download. */
	private synchronized String download(Map<String, byte[]> p) throws IOException {
		Item item = find(number(p, "filter_id"));
		if (item == null) {
			return answer(NetworkError.NERR_NO_ENTITY, null, null, false);
		}
		item.downloadCount++;
		return answer(NetworkError.NERR_SUCCESS, null, null, false);
	}

	/** /magicapi/filter/upload: title, description, signature, uuid, filter (JSON), before_image, after_image (JPEG files). */
	private synchronized String upload(Map<String, byte[]> p) throws IOException {
		String title = text(p, "title").trim();
		String signature = text(p, "signature").trim();
		String filterJson = text(p, "filter");
		byte[] before = p.get("before_image");
		byte[] after = p.get("after_image");
		if (title.isEmpty() || signature.isEmpty() || !isJsonObject(filterJson) || !isJpeg(before) || !isJpeg(after)) {
			return answer(NetworkError.NERR_DATA_FAIL, null, null, false);
		}
		int id = FIRST_ID;
		for (Item item : mItems) {
			if (item.title.equalsIgnoreCase(title)) {
				return answer(NetworkError.NERR_DUPLICATE_TITLE, null, null, false);
			}
			if (item.signature.equalsIgnoreCase(signature) && !item.uuid.equals(text(p, "uuid"))) {
				return answer(NetworkError.NERR_DUPLICATE_SIGN, null, null, false);
			}
			id = Math.max(id, item.id + 1);
		}
		Item item = add(id, title, text(p, "description"), signature, text(p, "uuid"), 0, false, filterJson);
		mImages.put(id + "_before.jpg", before);
		mImages.put(id + "_after.jpg", after);
		return answer(NetworkError.NERR_SUCCESS, null, item, false);
	}

	/** /magicapi/popup: the notice popup ("Popup" with its "Links" and "Images"), absent when there is none. */
	private synchronized String popup() throws IOException {
		StringWriter out = new StringWriter();
		JsonGenerator g = new JsonFactory().createJsonGenerator(out);
		g.writeStartObject();
		g.writeNumberField("Result", NetworkError.NERR_SUCCESS);
		if (mPopupLinks != null) {
			g.writeObjectFieldStart("Popup");
			g.writeArrayFieldStart("Links");
			for (String link : mPopupLinks) {
				g.writeString(link);
			}
			g.writeEndArray();
			g.writeArrayFieldStart("Images");
			for (int i = 0; i < 3; i++) {
				g.writeString(getUrl() + "/images/popup_" + i + ".jpg");
			}
			g.writeEndArray();
			g.writeEndObject();
		}
		g.writeEndObject();
		g.close();
		return out.toString();
	}

	// ---- data ----------------------------------------------------------------------------------

	private static final Comparator<Item> NEWEST_FIRST = (a, b) -> b.id - a.id;

	private Item find(int id) {
		for (Item item : mItems) {
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}

	/** Up to count items that follow the item lastId (from the start when lastId is 0). */
	private static List<Item> page(List<Item> items, int count, int lastId) {
		int from = 0;
		for (int i = 0; lastId != 0 && i < items.size(); i++) {
			if (items.get(i).id == lastId) {
				from = i + 1;
			}
		}
		return items.subList(Math.min(from, items.size()), Math.min(items.size(), from + Math.max(count, 0)));
	}

	private Item add(int id, String title, String description, String signature, String uuid, int downloads, boolean featured, String filterJson) {
		Item item = new Item();
		item.id = id;
		item.title = title;
		item.description = description;
		item.signature = signature;
		item.uuid = uuid;
		item.downloadCount = downloads;
		item.featured = featured;
		item.filterJson = filterJson;
		mItems.add(item);
		return item;
	}

	private String answer(int result, List<Item> list, Item one, boolean withNotice) throws IOException {
		StringWriter out = new StringWriter();
		JsonGenerator g = new JsonFactory().createJsonGenerator(out);
		g.writeStartObject();
		g.writeNumberField("Result", result);
		if (list != null) {
			g.writeArrayFieldStart("FilterList");
			for (Item item : list) {
				writeItem(g, item);
			}
			g.writeEndArray();
		}
		if (one != null) {
			g.writeFieldName("Filter");
			writeItem(g, one);
		}
		if (withNotice && mNotice != null) {
			g.writeObjectFieldStart("Notice");
			g.writeNumberField("Id", mNoticeId);
			g.writeStringField("MessageKr", mNotice[0]);
			g.writeStringField("MessageJa", mNotice[1]);
			g.writeStringField("MessageZh", mNotice[2]);
			g.writeStringField("MessageEn", mNotice[3]);
			g.writeEndObject();
		}
		g.writeEndObject();
		g.close();
		return out.toString();
	}

	private void writeItem(JsonGenerator g, Item item) throws IOException {
		g.writeStartObject();
		g.writeNumberField("ServerId", item.id);
		g.writeStringField("Title", item.title);
		g.writeStringField("Description", item.description);
		g.writeStringField("Signature", item.signature);
		g.writeNumberField("DownloadCount", item.downloadCount);
		g.writeStringField("OriginImageURL", getUrl() + "/images/" + item.id + "_before.jpg");
		g.writeStringField("FilterImageURL", getUrl() + "/images/" + item.id + "_after.jpg");
		g.writeFieldName("Filter");
		g.writeRawValue(item.filterJson);
		g.writeEndObject();
	}

	// ---- seed filters --------------------------------------------------------------------------

	private void seed() throws IOException {
		// id, title, description, signature, downloads, featured, red, green, blue and master curves
		seed(1000, "Warm Sunset", "Golden evening light", "color lab", 12, true,
				"[[0,0],[128,160],[255,255]]", null, "[[0,0],[128,100],[255,230]]", null);
		seed(1001, "Cool Morning", "Blue, crisp and clear", "color lab", 30, true,
				"[[0,0],[128,110],[255,240]]", null, "[[0,20],[128,160],[255,255]]", null);
		seed(1002, "Old Film", "Faded with soft blacks", "film lover", 5, false,
				null, null, null, "[[0,40],[128,128],[255,215]]");
		seed(1003, "Bright Day", "Lifted shadows", "film lover", 21, true,
				null, null, null, "[[0,30],[100,150],[255,255]]");
	}

	private void seed(int id, String title, String description, String signature, int downloads, boolean featured,
			String red, String green, String blue, String all) throws IOException {
		StringBuilder json = new StringBuilder("{");
		String[] names = { "Red", "Green", "Blue", "All" };
		String[] curves = { red, green, blue, all };
		for (int i = 0; i < 4; i++) {
			if (curves[i] != null) {
				json.append('"').append(names[i]).append("\":").append(curves[i]).append(',');
			}
		}
		json.append("\"Brightness\":0,\"Contrast\":1.0,\"Saturation\":1.0,\"VignetteName\":\"none\",\"VignetteAlpha\":120,"
				+ "\"TextureName\":\"none\",\"TextureAlpha\":120,\"FrameName\":\"none\",\"BWMode\":false}");
		add(id, title, description, signature, "seed-" + signature, downloads, featured, json.toString());

		int[][] lut = new int[4][];
		for (int i = 0; i < 4; i++) {
			lut[i] = curveTable(curves[i]);
		}
		BufferedImage before = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		BufferedImage after = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 320; x++) {
				boolean sun = (x - 220) * (x - 220) + (y - 70) * (y - 70) < 900;
				int r = sun ? 250 : y < 140 ? 90 + y / 2 : 60 + x / 8;
				int gr = sun ? 220 : y < 140 ? 140 + y / 3 : 120 + (y - 140) / 2;
				int b = sun ? 120 : y < 140 ? 230 - y / 4 : 50 + x / 16;
				before.setRGB(x, y, (r << 16) | (gr << 8) | b);
				r = lut[3][lut[0][r]];
				gr = lut[3][lut[1][gr]];
				b = lut[3][lut[2][b]];
				after.setRGB(x, y, (r << 16) | (gr << 8) | b);
			}
		}
		mImages.put(id + "_before.jpg", jpeg(before));
		mImages.put(id + "_after.jpg", jpeg(after));
	}

	/** A curve "[[x,y],...]" as a 256-entry table, straight lines between the points; null is the identity. */
	private static int[] curveTable(String curve) {
		int[] table = new int[256];
		List<int[]> points = new ArrayList<int[]>();
		if (curve == null) {
			curve = "[[0,0],[255,255]]";
		}
		Matcher m = Pattern.compile("\\[(\\d+),(\\d+)\\]").matcher(curve);
		while (m.find()) {
			points.add(new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) });
		}
		for (int i = 1; i < points.size(); i++) {
			int[] a = points.get(i - 1), b = points.get(i);
			for (int x = a[0]; x <= b[0]; x++) {
				table[x] = a[1] + (b[1] - a[1]) * (x - a[0]) / Math.max(1, b[0] - a[0]);
			}
		}
		return table;
	}

	private static byte[] jpeg(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	// ---- request parsing -----------------------------------------------------------------------

	private static Map<String, byte[]> readParams(HttpExchange ex) throws IOException {
		Map<String, byte[]> params = new HashMap<String, byte[]>();
		parseForm(ex.getRequestURI().getRawQuery(), params);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (type.startsWith("multipart/form-data") && m.find()) {
			parseMultipart(body, ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), params);
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), params);
		}
		return params;
	}

	private static void parseForm(String form, Map<String, byte[]> params) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			params.put(name, value.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void parseMultipart(byte[] body, byte[] delimiter, Map<String, byte[]> params) {
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Pattern namePattern = Pattern.compile("name=\"([^\"]*)\"");
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			int contentStart = indexOf(body, headerEnd, start);
			int next = contentStart < 0 ? -1 : indexOf(body, delimiter, contentStart + 4);
			if (next < 0) {
				return;
			}
			Matcher m = namePattern.matcher(new String(body, start, contentStart - start, StandardCharsets.UTF_8));
			if (m.find()) {
				params.put(m.group(1), Arrays.copyOfRange(body, contentStart + 4, next - 2));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String text(Map<String, byte[]> params, String name) {
		byte[] value = params.get(name);
		return value == null ? "" : new String(value, StandardCharsets.UTF_8);
	}

	private static int number(Map<String, byte[]> params, String name) {
		try {
			return Integer.parseInt(text(params, name).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static boolean isJpeg(byte[] data) {
		return data != null && data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
	}

	private static boolean isJsonObject(String json) {
		try {
			JsonParser jp = new JsonFactory().createJsonParser(json);
			if (jp.nextToken() != org.codehaus.jackson.JsonToken.START_OBJECT) {
				return false;
			}
			jp.skipChildren();
			return jp.nextToken() == null;
		} catch (IOException e) {
			return false;
		}
	}
}
