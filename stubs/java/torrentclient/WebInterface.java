/*
 * Stand-in for a torrent client's web interface (the paths under /gui/ that Network calls), which
 * cannot be had here. A small HTTP server on 127.0.0.1 with its own username and password: Basic
 * auth on every request, a token from /gui/token.html that every other request must carry, and the
 * torrents it was given kept in memory and changed by each request. It downloads nothing: a
 * torrent's progress only moves when a test calls complete().
 */
package torrentclient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebInterface {

	private static class TorrentFile {
		String name;
		long size, downloaded;
		int priority = 2;
	}

	private static class Torrent {
		String hash, name, label = "";
		boolean paused;
		List<TorrentFile> files = new ArrayList<TorrentFile>();

		long size() {
			long size = 0;
			for (TorrentFile f : files)
				size += f.size;
			return size;
		}

		long downloaded() {
			long downloaded = 0;
			for (TorrentFile f : files)
				downloaded += f.downloaded;
			return downloaded;
		}
	}

	private final HttpServer server;
	private final String authorization;
	private final Set<String> tokens = new HashSet<String>();
	/** In queue order: position i is queue number i + 1. */
	private final List<Torrent> torrents = new ArrayList<Torrent>();
	private final Map<String, String> settings = new LinkedHashMap<String, String>();

	/** Starts serving on 127.0.0.1; port 0 takes a free one (see getPort). */
	public WebInterface(int port, String username, String password) throws IOException {
		authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		settings.put("max_ul_rate", "0");
		settings.put("max_dl_rate", "0");
		settings.put("max_ul_rate_seed", "0");
		settings.put("max_ul_rate_seed_flag", "false");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/gui/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Stands for the client finishing a download: every file of the torrent becomes whole. */
	public synchronized void complete(String hash) {
		for (TorrentFile f : find(hash).files)
			f.downloaded = f.size;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"WebInterface\"");
				respond(exchange, 401, "invalid request");
				return;
			}
			if (exchange.getRequestURI().getPath().endsWith("/token.html")) {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				exchange.getResponseHeaders().add("Set-Cookie", "GUID=" + UUID.randomUUID() + "; path=/");
				respond(exchange, 200, "<html><div id='token' style='display:none;'>" + token + "</div></html>");
				return;
			}
			Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
			// Any token handed out stays valid for every later request, whether or not the GUID
			// cookie comes back, as the cookie is set but never read; a real client ties each
			// token to that cookie.
			if (!tokens.contains(first(query, "token"))) {
				respond(exchange, 400, "invalid request");
				return;
			}
			respond(exchange, 200, answer(query, exchange).toString());
		} catch (RuntimeException | JSONException e) {
			respond(exchange, 400, "invalid request: " + e);
		}
	}

	private JSONObject answer(Map<String, List<String>> query, HttpExchange exchange) throws IOException, JSONException {
		// The build number is always 1 here, not a real client build.
		JSONObject result = new JSONObject().put("build", 1);
		if ("1".equals(first(query, "list")))
			return result.put("label", labels()).put("torrents", list());
		String action = first(query, "action");
		List<String> hashes = query.containsKey("hash") ? query.get("hash") : new ArrayList<String>();
		if (action == null)
			throw new IllegalArgumentException("no action");
		switch (action) {
			case "getfiles":
				return result.put("files", files(find(hashes.get(0))));
			case "getsettings":
				// Only the four settings put in the constructor exist, so getsettings lists just
				// those and setsetting answers 400 for any other name, while a real client lists
				// many more.
				JSONArray list = new JSONArray();
				for (Map.Entry<String, String> s : settings.entrySet())
					list.put(new JSONArray().put(s.getKey()).put(s.getKey().endsWith("_flag") ? 1 : 0).put(s.getValue()));
				return result.put("settings", list);
			case "setsetting":
				List<String> names = query.get("s"), values = query.get("v");
				for (int i = 0; i < names.size(); i++) {
					if (!settings.containsKey(names.get(i)))
						throw new IllegalArgumentException("unknown setting " + names.get(i));
					settings.put(names.get(i), values.get(i));
				}
				return result;
			case "add-url":
				add(addUrl(first(query, "s")));
				return result;
			case "add-file":
				add(parseTorrentFile(multipartPart(exchange, "torrent_file")));
				return result;
			// removedata is handled as remove: nothing is on disk here, while a real client also
			// deletes the downloaded data.
			case "remove":
			case "removedata":
				for (String hash : hashes)
					torrents.remove(find(hash));
				return result;
			case "pause":
			case "start":
				for (String hash : hashes)
					find(hash).paused = action.equals("pause");
				return result;
			case "setprops":
				// Only the label property can be set; a real client also takes others, such as
				// per-torrent rate limits, which answer 400 here.
				if (!"label".equals(first(query, "s")))
					throw new IllegalArgumentException("unknown property");
				for (String hash : hashes)
					find(hash).label = first(query, "v");
				return result;
			case "setprio":
				int priority = Integer.parseInt(first(query, "p"));
				for (String index : query.get("f"))
					find(hashes.get(0)).files.get(Integer.parseInt(index)).priority = priority;
				return result;
			case "queueup":
			case "queuedown":
			case "queuetop":
			case "queuebottom":
				for (String hash : hashes)
					move(find(hash), action);
				return result;
			// Other actions a real client knows, such as stop or recheck, also end here and answer
			// 400.
			default:
				throw new IllegalArgumentException("unknown action " + action);
		}
	}

	private void move(Torrent torrent, String action) {
		int at = torrents.indexOf(torrent);
		torrents.remove(at);
		if (action.equals("queuetop"))
			at = 0;
		else if (action.equals("queuebottom"))
			at = torrents.size();
		else if (action.equals("queueup"))
			at = Math.max(0, at - 1);
		else
			at = Math.min(torrents.size(), at + 1);
		torrents.add(at, torrent);
	}

	private JSONArray list() {
		JSONArray list = new JSONArray();
		for (int i = 0; i < torrents.size(); i++) {
			Torrent t = torrents.get(i);
			// Uploaded, ratio, speeds, eta, peer and seed counts and availability are always 0,
			// and both urls are empty, where a real client sends live values.
			long size = t.size(), downloaded = t.downloaded();
			int progress = size == 0 ? 0 : (int) (downloaded * 1000 / size);
			String status;
			if (t.paused)
				status = "Paused";
			else if (size > 0 && downloaded == size)
				status = "Seeding";
			else
				status = String.format(Locale.US, "Downloading %.1f %%", progress / 10.0);
			// hash, status bits, name, size, progress, downloaded, uploaded, ratio, up speed,
			// down speed, eta, label, peers, peers in swarm, seeds, seeds in swarm, availability,
			// queue order, remaining, download url, rss feed url, status text
			list.put(new JSONArray().put(t.hash).put(t.paused ? 161 : 129).put(t.name).put(size).put(progress)
					.put(downloaded).put(0).put(0).put(0).put(0).put(0).put(t.label).put(0).put(0).put(0).put(0)
					.put(0).put(i + 1).put(size - downloaded).put("").put("").put(status));
		}
		return list;
	}

	private JSONArray labels() {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Torrent t : torrents)
			if (!t.label.isEmpty())
				counts.put(t.label, counts.containsKey(t.label) ? counts.get(t.label) + 1 : 1);
		JSONArray labels = new JSONArray();
		for (Map.Entry<String, Integer> e : counts.entrySet())
			labels.put(new JSONArray().put(e.getKey()).put(e.getValue()));
		return labels;
	}

	private JSONArray files(Torrent torrent) {
		JSONArray files = new JSONArray();
		for (TorrentFile f : torrent.files)
			files.put(new JSONArray().put(f.name).put(f.size).put(f.downloaded).put(f.priority));
		return new JSONArray().put(torrent.hash).put(files);
	}

	private Torrent find(String hash) {
		for (Torrent t : torrents)
			if (t.hash.equalsIgnoreCase(hash))
				return t;
		throw new IllegalArgumentException("no torrent " + hash);
	}

	/** A torrent already there is kept as it is. */
	private void add(Torrent torrent) {
		for (Torrent t : torrents)
			if (t.hash.equals(torrent.hash))
				return;
		torrents.add(torrent);
	}

	private Torrent addUrl(String url) throws IOException {
		if (url == null)
			throw new IllegalArgumentException("no url");
		if (url.regionMatches(true, 0, "http", 0, 4)) {
			try (InputStream in = new URL(url).openStream()) {
				return parseTorrentFile(readAll(in));
			}
		}
		if (!url.regionMatches(true, 0, "magnet:?", 0, 8))
			throw new IllegalArgumentException("not a magnet link or url");
		// No metadata is fetched from peers as a real client would, so a magnet torrent keeps no
		// files: getfiles lists none, its size stays 0, and complete() leaves it showing
		// Downloading 0.0 %.
		Torrent torrent = new Torrent();
		Map<String, List<String>> magnet = parseQuery(url.substring(8));
		String xt = first(magnet, "xt");
		if (xt == null || !xt.regionMatches(true, 0, "urn:btih:", 0, 9))
			throw new IllegalArgumentException("no info hash");
		torrent.hash = xt.substring(9).length() == 32 ? base32ToHex(xt.substring(9)) : xt.substring(9).toUpperCase(Locale.US);
		torrent.name = magnet.containsKey("dn") ? first(magnet, "dn") : torrent.hash;
		return torrent;
	}

	private static String base32ToHex(String base32) {
		StringBuilder hex = new StringBuilder();
		long buffer = 0;
		int bits = 0;
		for (char c : base32.toUpperCase(Locale.US).toCharArray()) {
			int value = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
			if (value < 0)
				throw new IllegalArgumentException("bad base32 hash");
			buffer = buffer << 5 | value;
			bits += 5;
			if (bits >= 8) {
				bits -= 8;
				hex.append(String.format("%02X", (buffer >> bits) & 0xff));
			}
		}
		return hex.toString();
	}

	/** A .torrent file: a bencoded dictionary whose "info" dictionary names the files. */
	private static Torrent parseTorrentFile(byte[] data) {
		Bencode bencode = new Bencode(data);
		Map<?, ?> meta = (Map<?, ?>) bencode.next();
		Map<?, ?> info = (Map<?, ?>) meta.get("info");
		if (info == null)
			throw new IllegalArgumentException("no info dictionary");
		Torrent torrent = new Torrent();
		torrent.name = text(info.get("name"));
		try {
			StringBuilder hash = new StringBuilder();
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(data, bencode.infoStart, bencode.infoEnd - bencode.infoStart);
			for (byte b : sha1.digest())
				hash.append(String.format("%02X", b));
			torrent.hash = hash.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		if (info.containsKey("files")) {
			for (Object o : (List<?>) info.get("files")) {
				Map<?, ?> entry = (Map<?, ?>) o;
				StringBuilder path = new StringBuilder();
				for (Object part : (List<?>) entry.get("path"))
					path.append(path.length() == 0 ? "" : "/").append(text(part));
				torrent.files.add(file(path.toString(), (Long) entry.get("length")));
			}
		} else {
			torrent.files.add(file(torrent.name, (Long) info.get("length")));
		}
		return torrent;
	}

	private static TorrentFile file(String name, Long length) {
		if (name == null || length == null)
			throw new IllegalArgumentException("file without name or length");
		TorrentFile f = new TorrentFile();
		f.name = name;
		f.size = length;
		return f;
	}

	private static String text(Object bytes) {
		return bytes == null ? null : new String((byte[]) bytes, StandardCharsets.UTF_8);
	}

	/** Reads bencoded values; notes where the value of the first "info" key starts and ends. */
	private static class Bencode {
		final byte[] data;
		int pos, infoStart = -1, infoEnd;

		Bencode(byte[] data) {
			this.data = data;
		}

		Object next() {
			if (pos >= data.length)
				throw new IllegalArgumentException("bencode ends early");
			byte c = data[pos];
			if (c == 'i') {
				int end = indexOf('e');
				long value = Long.parseLong(new String(data, pos + 1, end - pos - 1, StandardCharsets.US_ASCII));
				pos = end + 1;
				return value;
			}
			if (c == 'l' || c == 'd') {
				pos++;
				List<Object> list = new ArrayList<Object>();
				Map<String, Object> dict = new LinkedHashMap<String, Object>();
				while (pos < data.length && data[pos] != 'e') {
					if (c == 'l') {
						list.add(next());
						continue;
					}
					String key = text(next());
					int start = pos;
					dict.put(key, next());
					if (key.equals("info") && infoStart < 0) {
						infoStart = start;
						infoEnd = pos;
					}
				}
				pos++;
				return c == 'l' ? list : dict;
			}
			int colon = indexOf(':');
			int length = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
			if (colon + 1 + length > data.length)
				throw new IllegalArgumentException("bencode string too long");
			byte[] bytes = new byte[length];
			System.arraycopy(data, colon + 1, bytes, 0, length);
			pos = colon + 1 + length;
			return bytes;
		}

		private int indexOf(char c) {
			for (int i = pos; i < data.length; i++)
				if (data[i] == c)
					return i;
			throw new IllegalArgumentException("bencode ends early");
		}
	}

	/** The body of the multipart/form-data part with this name. */
	private static byte[] multipartPart(HttpExchange exchange, String name) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0)
			throw new IllegalArgumentException("not multipart");
		byte[] body = readAll(exchange.getRequestBody());
		byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.US_ASCII);
		int start = find(body, boundary, 0);
		while (start >= 0) {
			int headersEnd = find(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), start);
			int next = find(body, boundary, start + boundary.length);
			if (headersEnd < 0 || next < 0)
				break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			if (headers.contains("name=\"" + name + "\"")) {
				byte[] part = new byte[next - 2 - (headersEnd + 4)];
				System.arraycopy(body, headersEnd + 4, part, 0, part.length);
				return part;
			}
			start = next;
		}
		throw new IllegalArgumentException("no part " + name);
	}

	private static int find(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static Map<String, List<String>> parseQuery(String query) throws IOException {
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		if (query == null)
			return params;
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (!params.containsKey(key))
				params.put(key, new ArrayList<String>());
			params.get(key).add(value);
		}
		return params;
	}

	private static String first(Map<String, List<String>> params, String key) {
		return params.containsKey(key) ? params.get(key).get(0) : null;
	}

	private static void respond(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
