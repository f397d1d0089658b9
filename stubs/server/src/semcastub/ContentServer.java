// Stand-in for the app's content server (the "SEMCA API" that SEMCAInterface calls): serves stubs/server/data and stores posts in memory.
package semcastub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Serves a JSON content API over HTTP on the loopback interface, with its datasets loaded from
 * JSON and GPX files at construction and everything posted afterwards kept only in memory. start
 * opens one HttpServer per port and routes every request to handle. handle merges query,
 * urlencoded and multipart parameters into a Req, runs call under the instance lock, then
 * localises the JSON answer and fills in the {base} address. call answers read methods itself and
 * passes the rest to post, which runs account methods without a token and the remaining ones only
 * for a user matched by id and token. Binary answers (assets, icons, proxied images) travel as a
 * two-element array of bytes and content type.
 */
public class ContentServer {

	/**
	 * Running servers of this class loader keyed by port, so a second start on the same port
	 * returns the running instance; stop removes the entry.
	 */
	private static final Map<Integer, ContentServer> RUNNING = new HashMap<>();
	/**
	 * HTML escaping is off so characters such as < and = in texts and URLs reach the client as
	 * written.
	 */
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	/**
	 * Releases per page for getReleases: page 2 covers list indexes 20 to 29.
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * Matches a GPX track point and an ele child that directly follows it: group 1 is latitude, 2
	 * longitude and 3 elevation, which is null when no ele follows.
	 */
	private static final Pattern TRKPT = Pattern.compile("<trkpt\\s+lat=\"([^\"]+)\"\\s+lon=\"([^\"]+)\"[^>]*>(?:\\s*<ele>([^<]+)</ele>)?");

	/** A stored review, issue or suggestion: what it is attached to, who sent it, and its answer shape. */
	private record Item(String target, String uid, JsonObject json) {}

	/**
	 * An account as held in memory; req and opt are the two privacy flags, and json() is the shape
	 * every user answer sends, exposing req as privacyCheck and leaving out the password, opt and
	 * lang.
	 */
	private static class User {
		String id, token, first, last, email, nick, pwd, lang = "it";
		JsonObject profile = new JsonObject();
		boolean req, opt;
		JsonObject json() {
			JsonObject o = new JsonObject();
			o.addProperty("id", id); o.addProperty("token", token); o.addProperty("firstname", first); o.addProperty("lastname", last);
			o.addProperty("email", email); o.addProperty("nick", nick); o.add("profile", profile); o.addProperty("privacyCheck", req);
			return o;
		}
	}

	/** Request parameters merged from query string, urlencoded body and multipart text fields; file parts apart. */
	private record Req(Map<String, List<String>> p, Map<String, byte[]> files) {
		/**
		 * First value of a parameter, or null when it is absent or has no values.
		 */
		String s(String k) { List<String> l = p.get(k); return l == null || l.isEmpty() ? null : l.get(0); }
		/**
		 * Trimmed first value; an absent parameter and the literal text null both give an empty
		 * string, so callers can use equals or isEmpty on it without a null check.
		 */
		String t(String k) { String v = s(k); return v == null || "null".equals(v) ? "" : v.trim(); }
		/**
		 * Every non-empty value of a repeated parameter, in order; e.g.
		 * category=a&category=&category=b gives [a, b].
		 */
		List<String> all(String k) { List<String> l = new ArrayList<>(); for (String v : p.getOrDefault(k, List.of())) if (!v.isEmpty()) l.add(v); return l; }
		/**
		 * Only 1 or true count as set; anything else, including TRUE or yes, is false.
		 */
		boolean flag(String k) { return "1".equals(s(k)) || "true".equals(s(k)); }
		/**
		 * Parses the first value as a double; an absent or unparsable value gives null instead of
		 * throwing.
		 */
		Double d(String k) { try { return Double.valueOf(s(k)); } catch (Exception e) { return null; } }
		/**
		 * Any value but en, or none at all, selects Italian.
		 */
		String lang() { return "en".equals(s("lang")) ? "en" : "it"; }
	}

	private final HttpServer server;
	private final int port;
	/**
	 * Root of the servable files inside the data folder; file() refuses names that resolve outside
	 * it.
	 */
	private Path files;
	/**
	 * Raw JSON documents from the data folder; extras also supplies users, layers, pages,
	 * promotions and events.
	 */
	private JsonObject metas, relCats, conCats, directions, extras;
	/**
	 * Releases and contents keep the order of their files, which is the order answers use when
	 * nothing sorts them.
	 */
	private final List<JsonObject> releases = new ArrayList<>();
	private final Map<String, JsonObject> contents = new LinkedHashMap<>();
	/**
	 * Track points per content id as {latitude, longitude, elevation}, with elevation 0 where the
	 * GPX had none.
	 */
	private final Map<String, List<double[]>> tracks = new HashMap<>();
	private final List<User> users = new ArrayList<>();
	/**
	 * Each list grows in insertion order; readers reverse or sort it as they need.
	 */
	private final List<Item> reviews = new ArrayList<>(), issues = new ArrayList<>(), suggestions = new ArrayList<>();
	/**
	 * Bought releases as userId|releaseId keys, checked by accessible.
	 */
	private final Set<String> purchases = new HashSet<>();
	/**
	 * uploads holds posted photos under their up/<n>.jpg names, which bin looks up before the data
	 * files; iconCache holds scaled PNGs under name@size.
	 */
	private final Map<String, byte[]> uploads = new HashMap<>(), iconCache = new HashMap<>();
	/**
	 * seq numbers new user ids from u100 upward; photoSeq numbers uploaded photos from 1.
	 */
	private int seq = 100, photoSeq = 1;

	/**
	 * Starts the server on 127.0.0.1:port with the data of system property semca.data (default stubs/server/data).
	 * If this class (in this class loader) already runs there, returns that; if another copy holds the port, returns a
	 * server that does nothing.
	 */
	public static synchronized ContentServer start(int port) {
		ContentServer cs = RUNNING.get(port);
		if (cs != null) return cs;
		HttpServer hs;
		try {
			// Backlog 0 leaves the system default; if binding fails, the server object returned
			// has no HttpServer and loads no data, and its stop does nothing.
			hs = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		} catch (Exception e) {
			return new ContentServer(null, port);
		}
		cs = new ContentServer(hs, port);
		// An effectively final copy of cs for the handler lambda, since cs is assigned twice
		// above.
		final ContentServer me = cs;
		hs.createContext("/", x -> me.handle(x));
		// Daemon threads let the JVM exit while the server still runs; the cached pool takes
		// requests in parallel, while the instance lock in handle lets only one call run at a
		// time.
		hs.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "semca-stub"); t.setDaemon(true); return t; }));
		hs.start();
		RUNNING.put(port, cs);
		return cs;
	}

	/**
	 * Runs the server alone on the port of system property semca.port, 8089 when unset.
	 */
	public static void main(String[] a) {
		int port = Integer.getInteger("semca.port", 8089);
		ContentServer cs = start(port);
		System.out.println(cs.server != null ? "SEMCA stand-in on http://127.0.0.1:" + port + "/" : "Port " + port + " already in use");
	}

	/**
	 * stop(0) closes at once without waiting for exchanges in progress.
	 */
	public synchronized void stop() {
		if (server != null) { server.stop(0); RUNNING.remove(port); }
	}

	private ContentServer(HttpServer server, int port) {
		this.server = server;
		this.port = port;
		// A server that failed to bind returns here, so every data field stays null.
		if (server == null) return;
		try {
			// The data folder comes from system property semca.data, relative to the working
			// directory unless absolute.
			Path data = Paths.get(System.getProperty("semca.data", "stubs/server/data")).toAbsolutePath().normalize();
			files = data.resolve("files");
			metas = read(data, "metas.json");
			JsonObject r = read(data, "releases.json"), c = read(data, "contents.json");
			relCats = r.getAsJsonObject("categories");
			// Releases keep file order, which getReleases also uses when no sort position is
			// given.
			r.getAsJsonArray("releases").forEach(e -> releases.add(e.getAsJsonObject()));
			conCats = c.getAsJsonObject("categories");
			for (JsonElement e : c.getAsJsonArray("contents")) {
				JsonObject o = e.getAsJsonObject();
				contents.put(str(o, "id"), o);
				if (o.has("track")) {
					List<double[]> pts = new ArrayList<>();
					// Each track file is read from the files folder and scanned point by point; a
					// missing file or unparsable number aborts construction with
					// IllegalStateException.
					Matcher m = TRKPT.matcher(Files.readString(files.resolve(str(o, "track"))));
					while (m.find()) pts.add(new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), m.group(3) == null ? 0 : Double.parseDouble(m.group(3))});
					tracks.put(str(o, "id"), pts);
					// A content without an explicit gps takes its first track point, so an empty
					// track makes get(0) throw and the whole load fail.
					if (!o.has("gps")) o.add("gps", gps(pts.get(0)));
				}
			}
			directions = c.getAsJsonObject("directions");
			extras = read(data, "extras.json");
			// privacyReq and privacyOpt must be present for each user, else getAsBoolean on a null
			// element throws and the load fails.
			for (JsonElement e : extras.getAsJsonArray("users")) {
				JsonObject o = e.getAsJsonObject();
				User u = new User();
				u.id = str(o, "id"); u.token = str(o, "token"); u.first = str(o, "firstname"); u.last = str(o, "lastname"); u.email = str(o, "email");
				u.nick = str(o, "nick"); u.pwd = str(o, "password"); u.profile = o.getAsJsonObject("profile"); u.req = o.get("privacyReq").getAsBoolean(); u.opt = o.get("privacyOpt").getAsBoolean();
				users.add(u);
			}
			// Seeded reviews go through the same review() as posted ones; their uid must name a
			// user loaded above, as u.id is read from the lookup.
			for (JsonElement e : extras.getAsJsonArray("reviews")) {
				JsonObject o = e.getAsJsonObject();
				User u = userById(str(o, "uid"));
				reviews.add(new Item(str(o, "target"), u.id, review(u, str(o, "review"), o.get("score").getAsInt(), o.get("ts").getAsLong(), o.has("images") ? o.getAsJsonArray("images") : null)));
			}
			for (JsonElement e : extras.getAsJsonArray("issues")) {
				JsonObject o = e.getAsJsonObject();
				// The slug must name an entry of issueCategories, since the category is copied
				// into the stored issue.
				issues.add(new Item(str(o, "content"), str(o, "uid"), issue(cat(extras.getAsJsonArray("issueCategories"), str(o, "slug")), str(o, "issue"), o.get("ts").getAsLong(), o.get("gps"), o.getAsJsonArray("images"))));
			}
			for (JsonElement e : extras.getAsJsonArray("suggestions")) {
				JsonObject o = e.getAsJsonObject();
				// Suggestions attach to no content, so their target is empty; type names a
				// category list in the content categories.
				suggestions.add(new Item("", str(o, "uid"), suggestion(cat(conCats.getAsJsonArray(str(o, "type")), str(o, "category")), str(o, "title"), str(o, "text"), o.get("ts").getAsLong(), o.get("gps"), o.getAsJsonArray("images"))));
			}
		} catch (Exception e) {
			// Any load failure stops start with this exception, and no half-loaded server is
			// registered.
			throw new IllegalStateException("SEMCA stand-in: cannot load data", e);
		}
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange x) {
		try {
			// The method name is the last path segment, so /api/getReleases and /getReleases reach
			// the same method; raw keeps the query undecoded for form and proxy.
			String path = x.getRequestURI().getPath(), m = path.substring(path.lastIndexOf('/') + 1), raw = x.getRequestURI().getRawQuery();
			Object res;
			// proxyImage skips parameter parsing and runs outside the instance lock, so a slow
			// fetch does not hold up other requests.
			if ("proxyImage".equals(m)) {
				res = proxy(raw);
			} else {
				// The TreeMap keeps file parts sorted by field name as text, so photos stores
				// attachment1, attachment10, attachment2 in that order.
				Req q = new Req(new HashMap<>(), new TreeMap<>());
				form(raw, q.p);
				byte[] body = x.getRequestBody().readAllBytes();
				String ct = x.getRequestHeaders().getFirst("Content-Type");
				// The boundary is cut out of the Content-Type without quotes, e.g.
				// multipart/form-data; boundary="xyz" gives xyz; any other non-empty body is
				// parsed as urlencoded, and its values add to those of the query string.
				if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) multipart(body, ct.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"), q);
				else if (body.length > 0) form(new String(body, StandardCharsets.UTF_8), q.p);
				try {
					// The lock lets only one method at a time read and change the in-memory lists.
					synchronized (this) { res = call(m, q); }
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception becomes a KO-ERROR answer, still sent with status 200.
					res = ko("KO-ERROR");
				}
				if (res instanceof JsonObject o) {
					String json = GSON.toJson(loc(o, q.lang())).replace("{base}", "http://127.0.0.1:" + port + "/");
					res = new Object[]{json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8"};
				}
			}
			// Every answer is now a {bytes, content type} pair, sent with status 200 whatever its
			// response code.
			Object[] r = (Object[]) res;
			byte[] b = (byte[]) r[0];
			x.getResponseHeaders().set("Content-Type", (String) r[1]);
			x.sendResponseHeaders(200, b.length);
			try (OutputStream o = x.getResponseBody()) { o.write(b); }
		} catch (Exception e) {
			// Failures while writing are only logged; finally still closes the exchange.
			e.printStackTrace();
		} finally {
			x.close();
		}
	}

	/**
	 * Parses a&b=1&b=2 style text into p, appending repeated keys; a key without = gets an empty
	 * value, e.g. x&y=1 gives x=[""] and y=["1"].
	 */
	private static void form(String s, Map<String, List<String>> p) {
		if (s == null) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			add(p, dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
	}

	private static String dec(String s) {
		// Malformed percent escapes leave the text undecoded instead of failing the request; a
		// plus sign becomes a space.
		try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (Exception e) { return s; }
	}

	private static void add(Map<String, List<String>> p, String k, String v) {
		p.computeIfAbsent(k, z -> new ArrayList<>()).add(v);
	}

	/** multipart/form-data: text parts become parameters (taken literally), file parts go to files by field name. */
	private static void multipart(byte[] b, String boundary, Req q) {
		// ISO-8859-1 maps each char to one byte, so the delimiter and the header end can be
		// searched byte for byte in the raw body.
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int i = indexOf(b, delim, 0);
		while (i >= 0) {
			int s = i + delim.length;
			// Stops at the closing delimiter --boundary-- or when fewer than two bytes follow the
			// delimiter.
			if (s + 1 >= b.length || (b[s] == '-' && b[s + 1] == '-')) break;
			int next = indexOf(b, delim, s), he = indexOf(b, crlf2, s);
			// A part whose header does not end before the next delimiter ends parsing; parts
			// already read are kept.
			if (next < 0 || he < 0 || he > next) break;
			String head = new String(b, s, he - s, StandardCharsets.UTF_8), name = attr(head, "name"), fn = attr(head, "filename");
			// The body runs from after the blank line to before the CRLF that precedes the next
			// delimiter; max keeps an empty part at length 0.
			int bs = he + 4, be = Math.max(bs, next - 2);
			if (name != null) {
				// A part without a filename is a text parameter taken as is, with no percent
				// decoding; a later file part with the same name replaces an earlier one.
				if (fn == null) add(q.p, name, new String(b, bs, be - bs, StandardCharsets.UTF_8));
				else q.files.put(name, Arrays.copyOfRange(b, bs, be));
			}
			i = next;
		}
	}

	/**
	 * Finds a="..." after a semicolon or whitespace, ignoring case; the leading class keeps name
	 * from matching inside filename.
	 */
	private static String attr(String head, String a) {
		Matcher m = Pattern.compile("(?i)[;\\s]" + a + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Byte search giving the first index at or after from where n occurs, or -1, also when from
	 * lies past the end.
	 */
	private static int indexOf(byte[] b, byte[] n, int from) {
		outer:
		for (int i = from; i <= b.length - n.length; i++) {
			for (int j = 0; j < n.length; j++) if (b[i + j] != n[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** Replaces {"it":..,"en":..} objects by the text of the language (Italian when missing). */
	private static JsonElement loc(JsonElement e, String lang) {
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			for (JsonElement c : e.getAsJsonArray()) a.add(loc(c, lang));
			return a;
		}
		if (!e.isJsonObject()) return e;
		JsonObject o = e.getAsJsonObject();
		// Only a non-empty object whose keys are all it or en counts as a translation; e.g.
		// {"it":"Lago","en":"Lake"} becomes "Lake" for en, and an object with en alone becomes
		// null for it.
		if (!o.isEmpty() && o.keySet().stream().allMatch(k -> k.equals("it") || k.equals("en"))) return o.has(lang) ? o.get(lang) : o.get("it");
		JsonObject r = new JsonObject();
		o.entrySet().forEach(en -> r.add(en.getKey(), loc(en.getValue(), lang)));
		return r;
	}

	// ------------------------------------------------------------------ dispatch

	private Object call(String m, Req q) throws Exception {
		// The user is resolved once from user and userToken and is null for anonymous or
		// wrong-token requests.
		String lang = q.lang();
		User u = user(q);
		switch (m) {
			// Assets and images are served unscaled; getIcon scales a PNG only when size is
			// positive.
			case "getAsset": case "getImage": return bin(q.s("assetName"), 0);
			case "getIcon": return bin(q.s("assetName"), q.d("size") == null ? 0 : q.d("size").intValue());
			case "getInstanceMetas": return with("appMetas", metas.get("appMetas"));
			case "getReleaseCategories": {
				// An unknown or empty type gives an empty list, not an error.
				JsonArray a = relCats.getAsJsonArray(q.t("type"));
				return with("categories", a == null ? new JsonArray() : a);
			}
			case "getReleases": case "getReleasesHome": {
				Double lat = q.d("sortPosLat"), lon = q.d("sortPosLon");
				List<JsonObject> l = new ArrayList<>();
				// Filters by language and each optional filter; has() counts an absent or empty
				// filter as a match.
				for (JsonObject r : releases)
					if (visible(r, lang) && has(r, "area", q.s("filterArea")) && has(r, "activity", q.s("filterActivity")) && has(r, "time", q.s("filterTime")))
						l.add(relLite(r, u, lat, lon));
				// Sorting needs both coordinates, as relLite only adds distance then; otherwise
				// releases keep file order.
				if (lat != null && lon != null) l.sort(Comparator.comparingDouble(o -> o.get("distance").getAsDouble()));
				if ("getReleases".equals(m)) {
					int p = q.d("page") == null ? 0 : Math.max(0, q.d("page").intValue());
					// Page p, clamped at 0, takes items p*10 to p*10+9; e.g. 12 releases give
					// indexes 10 and 11 on page 1 and an empty list on page 2; getReleasesHome is
					// not paged.
					l = l.subList(Math.min(l.size(), p * PAGE_SIZE), Math.min(l.size(), p * PAGE_SIZE + PAGE_SIZE));
				}
				return with("releases", arr(l));
			}
			case "getReleaseDetail": return releaseDetail(q, u, lang);
			// Reviews are stored under targets prefixed release: or content:, so the same id in
			// both kinds stays apart; release reviews are sent without images.
			case "getReleaseReviews": return with("reviews", reviewsOf("release:" + q.t("release"), q.flag("onlyLast"), false));
			case "getContentLayers": {
				JsonArray a = new JsonArray();
				for (JsonElement e : extras.getAsJsonArray("layers")) a.add(pick(e.getAsJsonObject(), "id", "slug", "label", "icon"));
				return with("layers", a);
			}
			case "getContentLayer": {
				JsonArray a = new JsonArray();
				// Takes only the items of the layer whose slug matches, and of those only the ones
				// inside the box when all four bounds are given.
				for (JsonElement e : extras.getAsJsonArray("layers"))
					if (q.t("layer").equals(str(e.getAsJsonObject(), "slug")))
						for (JsonElement i : e.getAsJsonObject().getAsJsonArray("items")) if (inBox(q, i.getAsJsonObject().getAsJsonObject("gps"))) a.add(i);
				return with("items", a);
			}
			case "getContentCategories": {
				JsonArray a = new JsonArray(), src = conCats.getAsJsonArray(q.t("type"));
				// Entries with a hidden key are left out unless fullList is set.
				if (src != null) for (JsonElement e : src) if (q.flag("fullList") || !e.getAsJsonObject().has("hidden")) a.add(pick(e.getAsJsonObject(), "slug", "label", "icon"));
				return with("categories", a);
			}
			case "getContents": case "searchContents": {
				// Type defaults to route; key is lower-cased for a case-insensitive match.
				String type = q.t("type").isEmpty() ? "route" : q.t("type"), key = q.t("key").toLowerCase(Locale.ROOT);
				List<String> cats = q.all("category");
				JsonArray a = new JsonArray();
				for (JsonObject c : contents.values()) {
					// A content must carry every requested category to be listed.
					if (!type.equals(str(c, "type")) || !cats.stream().allMatch(s -> has(c, "categories", s))) continue;
					// getContents filters by the box only and searchContents by key only, searched
					// in the title and text of the request language; an empty key matches
					// everything.
					if ("getContents".equals(m) ? !inBox(q, c) : !(text(c.get("title"), lang) + " " + text(c.get("text"), lang)).toLowerCase(Locale.ROOT).contains(key)) continue;
					// Routes get the route summary with meta; other types get a shorter pick plus
					// their categories.
					JsonObject o = "route".equals(type) ? routeLite(c) : pick(c, "id", "title", "gps", "images");
					if (!"route".equals(type)) o.add("categories", cats(c, false));
					if (q.flag("withReleases")) o.add("inReleases", inReleases(str(c, "id"), lang));
					a.add(o);
				}
				return with("contents", a);
			}
			case "getContentDetail": {
				JsonObject c = contents.get(q.t("content"));
				if (c == null) return ko("KO-NOT-FOUND");
				// KO-PREMIUM when the content stands only in releases this user cannot open.
				if (!servedTo(c, u)) return ko("KO-PREMIUM");
				JsonObject d = content(c, q, true), res = with("data", d);
				d.addProperty("type", "route".equals(str(c, "type")) ? "route" : "point"); // a service is a point here
				// The text is sent again under the key content.
				d.add("content", d.get("text"));
				if (q.flag("withReleases")) d.add("inReleases", inReleases(str(c, "id"), lang));
				// contentId, images and track are also copied to the top level of the answer when
				// present.
				for (String k : new String[]{"contentId", "images", "track"}) if (d.has(k)) res.add(k, d.get(k));
				return res;
			}
			case "getRouteDirections": return with("directions", directions(q.t("route")));
			case "getContentReviews": return with("reviews", reviewsOf("content:" + q.t("content"), q.flag("onlyLast"), true));
			case "getContentIssues": return with("issues", issuesOf(q.t("content")));
			case "getIssueCategories": return with("categories", extras.getAsJsonArray("issueCategories"));
			case "getContentSuggestions": {
				JsonArray a = new JsonArray();
				// Newest first, as the list is in insertion order; suggestions are not filtered by
				// content.
				for (int i = suggestions.size() - 1; i >= 0; i--) a.add(suggestions.get(i).json());
				return with("suggestions", a);
			}
			case "getPromotions": return with("promotions", promotions(q.t("content")));
			case "getEvents": return with("events", events(q));
			case "getPages": {
				JsonArray a = new JsonArray();
				for (JsonElement e : extras.getAsJsonArray("pages")) a.add(pick(e.getAsJsonObject(), "slug", "title"));
				return with("pages", a);
			}
			case "getPageDetail": {
				for (JsonElement e : extras.getAsJsonArray("pages")) if (q.t("page").equals(str(e.getAsJsonObject(), "slug"))) return with("page", e);
				return ko("KO-NOT-FOUND");
			}
			default: return post(m, q, u);
		}
	}

	private JsonObject post(String m, Req q, User u) throws Exception {
		// Account methods run before the user check, as they identify the user themselves or need
		// none.
		switch (m) {
			case "postLoginUser": {
				// Email login compares the password exactly and the email case-insensitively;
				// without an email, the id and token in the request act as the login.
				if (!q.t("userEmail").isEmpty()) {
					User f = userByEmail(q.t("userEmail"));
					return f != null && f.pwd.equals(q.s("userPwd")) ? with("user", f.json()) : ko("KO-INVALID-LOGIN");
				}
				return u != null ? with("user", u.json()) : ko("KO-INVALID-TOKEN");
			}
			// Only checks that the email exists.
			case "postPasswordRecoveryUser": return userByEmail(q.t("userEmail")) != null ? ok() : ko("KO-UNKNOWN-EMAIL");
			case "postRegisterUser": {
				String email = q.t("userEmail"), nick = q.t("userNick"), pwd = q.s("userPwd");
				if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return ko("KO-INVALID-EMAIL");
				if (pwd == null || pwd.length() < 6) return ko("KO-INVALID-PASSWORD");
				// Nick, when given, and email are both checked case-insensitively; if both are
				// taken the answer is KO-DUPLICATE.
				boolean dn = !nick.isEmpty() && userByNick(nick, null) != null, de = userByEmail(email) != null;
				if (dn || de) return ko(dn && de ? "KO-DUPLICATE" : dn ? "KO-DUPLICATE-NICK" : "KO-DUPLICATE-EMAIL");
				User n = new User();
				// Ids run u100, u101 and so on; the token is a random UUID with its dashes
				// removed.
				n.id = "u" + (seq++); n.token = UUID.randomUUID().toString().replace("-", ""); n.email = email; n.pwd = pwd;
				setUser(n, q);
				users.add(n);
				return with("user", n.json());
			}
			case "postUpdateUser": {
				if (u == null) return ko("KO-INVALID-USER");
				// userByNick skips u itself, so keeping one's own nick is not a duplicate.
				if (!q.t("userNick").isEmpty() && userByNick(q.t("userNick"), u) != null) return ko("KO-DUPLICATE-NICK");
				// setUser overwrites names, nick, lang and privacy flags from the request, so
				// fields left out become empty or false.
				setUser(u, q);
				return with("user", u.json());
			}
			case "postPrivacyUser": {
				if (u == null) return ko("KO-INVALID-USER");
				u.req = q.flag("privacyReq"); u.opt = q.flag("privacyOpt");
				return ok();
			}
			case "postPasswordChangeUser": {
				if (u == null) return ko("KO-INVALID-USER");
				if (q.s("newPassword") == null || q.s("newPassword").length() < 6) return ko("KO-INVALID-PASSWORD");
				u.pwd = q.s("newPassword");
				return ok();
			}
		}
		// From here a valid user is needed; without one, post names answer KO-INVALID-USER and any
		// other name KO-UNKNOWN-METHOD.
		if (u == null) return ko(m.startsWith("post") ? "KO-INVALID-USER" : "KO-UNKNOWN-METHOD");
		switch (m) {
			case "postPremiumReleaseTx": {
				// The checks run in this order, so an unknown release answers KO-NOT-FOUND before
				// any SKU check; the transaction token only has to be non-empty.
				JsonObject r = release(q.t("release"));
				if (r == null) return ko("KO-NOT-FOUND");
				if (!r.has("sku")) return ko("KO-NOT-PREMIUM");
				if (!str(r, "sku").equals(q.t("txSKU"))) return ko("KO-INVALID-SKU");
				if (q.t("txToken").isEmpty()) return ko("KO-INVALID-TX");
				// Recording userId|releaseId opens the release to this user in accessible and
				// servedTo from now on.
				purchases.add(u.id + "|" + str(r, "id"));
				return ok();
			}
			case "postReleaseReview": case "postContentReview": {
				boolean rel = "postReleaseReview".equals(m);
				String id = q.t(rel ? "release" : "content"), target = (rel ? "release:" : "content:") + id;
				if (rel ? release(id) == null : !contents.containsKey(id)) return ko("KO-NOT-FOUND");
				Double score = q.d("reviewScore");
				// Scores outside 1..5 are refused; a fractional score such as 4.7 is stored as 4.
				if (score == null || score < 1 || score > 5) return ko("KO-INVALID-SCORE");
				// One review per user and target.
				if (reviews.stream().anyMatch(i -> i.target().equals(target) && i.uid().equals(u.id))) return ko("KO-DUPLICATE");
				// Only content reviews take photos; release reviews store none.
				reviews.add(new Item(target, u.id, review(u, q.t("reviewText"), score.intValue(), now(), rel ? null : photos(q))));
				return ok();
			}
			case "postContentIssue": {
				// The content is checked first, then the issue type, then the position.
				JsonObject cat = cat(extras.getAsJsonArray("issueCategories"), q.t("issueType"));
				if (!contents.containsKey(q.t("content"))) return ko("KO-NOT-FOUND");
				if (cat == null) return ko("KO-INVALID-TYPE");
				if (q.d("issueLat") == null || q.d("issueLon") == null) return ko("KO-INVALID-POSITION");
				// The position is stored without altitude, as gps() leaves out a zero third value.
				issues.add(new Item(q.t("content"), u.id, issue(cat, q.t("issueText"), now(), gps(new double[]{q.d("issueLat"), q.d("issueLon"), 0}), photos(q))));
				return ok();
			}
			case "postContentSuggestion": {
				JsonArray src = conCats.getAsJsonArray(q.t("contentType"));
				JsonObject cat = src == null ? null : cat(src, q.t("contentCategory"));
				if (cat == null) return ko("KO-INVALID-CATEGORY");
				if (q.d("suggestionLat") == null || q.d("suggestionLon") == null) return ko("KO-INVALID-POSITION");
				suggestions.add(new Item("", u.id, suggestion(cat, q.t("suggestionName"), q.t("suggestionText"), now(), gps(new double[]{q.d("suggestionLat"), q.d("suggestionLon"), 0}), photos(q))));
				return ok();
			}
		}
		return ko("KO-UNKNOWN-METHOD");
	}

	// ------------------------------------------------------------------ releases

	private JsonObject releaseDetail(Req q, User u, String lang) {
		// A release hidden for the request language answers as not found.
		JsonObject r = release(q.t("release"));
		if (r == null || !visible(r, lang)) return ko("KO-NOT-FOUND");
		String pid = q.t("page");
		JsonObject res = ok(), page;
		// An empty page id asks for the cover page, which is open to everyone whether or not the
		// release was bought.
		if (pid.isEmpty()) {
			page = base("cover", "", "cover", "");
			for (String k : new String[]{"title", "text", "images", "track"}) if (r.has(k)) page.add(k, r.get(k));
			page.addProperty("video", "");
			// Download stays on unless the release sets downloadEnabled to false.
			page.addProperty("downloadEnabled", !r.has("downloadEnabled") || r.get("downloadEnabled").getAsBoolean());
			JsonObject acc = new JsonObject(), skus = new JsonObject();
			acc.addProperty("type", r.has("type") ? str(r, "type") : "standard");
			acc.addProperty("price", r.has("price") ? str(r, "price") : "");
			// The Play Store SKU is offered only while the release is not accessible; free
			// releases have no sku and are always accessible.
			if (!accessible(r, u)) skus.addProperty("playstore_sku", str(r, "sku"));
			acc.add("iap_skus", skus);
			page.add("releaseAccess", acc);
			if (q.flag("withReviews")) page.add("reviewLasts", reviewsOf("release:" + str(r, "id"), true, false));
		} else {
			JsonObject pg = null;
			// Looks the page up by idPage; if two pages share an id, the last one wins.
			for (JsonElement e : r.getAsJsonArray("pages")) if (pid.equals(str(e.getAsJsonObject(), "idPage"))) pg = e.getAsJsonObject();
			if (pg == null) return ko("KO-NOT-FOUND");
			// Pages other than the cover need the release bought when it is premium.
			if (!accessible(r, u)) return ko("KO-PREMIUM");
			page = base(str(pg, "contentType"), str(pg, "idParent"), str(pg, "type"), str(pg, "iconType"));
			if ("freepage".equals(str(pg, "contentType"))) {
				page.addProperty("freepageId", pid);
				page.add("title", pg.get("title"));
				page.add("items", pg.get("items"));
			} else {
				page.add("contentId", pg.get("content"));
				// A content page takes in every detail field of its content.
				content(contents.get(str(pg, "content")), q, false).entrySet().forEach(e -> page.add(e.getKey(), e.getValue()));
			}
		}
		// Children are the pages whose idParent equals the requested page id; str gives "" for a
		// missing idParent, so such pages are children of the cover.
		JsonArray ch = new JsonArray();
		for (JsonElement e : r.getAsJsonArray("pages")) {
			JsonObject pg = e.getAsJsonObject();
			if (!pid.equals(str(pg, "idParent"))) continue;
			String ct = str(pg, "contentType");
			JsonObject o = base(ct, str(pg, "idParent"), str(pg, "type"), str(pg, "iconType"));
			o.add("idPage", pg.get("idPage"));
			if ("freepage".equals(ct)) {
				o.add("freepageId", pg.get("idPage"));
				o.add("title", pg.get("title"));
			} else {
				JsonObject c = contents.get(str(pg, "content"));
				// The page's content must exist in contents, else c is null and the request ends
				// as KO-ERROR.
				o.add("contentId", c.get("id"));
				o.add("title", c.get("title"));
				o.add("gps", c.get("gps"));
				// Only the first image and, when captions exist, the first caption are listed.
				o.addProperty("image", first(c.getAsJsonArray("images")));
				if (c.has("imagesCaptions")) o.add("imageCaption", c.getAsJsonArray("imagesCaptions").get(0));
				if ("point".equals(ct)) o.add("abstract", c.get("abstract"));
				if ("route".equals(ct)) {
					o.add("track", c.get("track"));
					o.add("thumb", c.get("thumb"));
					o.add("categories", cats(c, true));
					o.add("meta", meta(str(c, "id")));
				}
			}
			ch.add(o);
		}
		res.add("page", page);
		res.add("children", ch);
		return res;
	}

	private JsonObject relLite(JsonObject r, User u, Double lat, Double lon) {
		JsonObject o = pick(r, "id", "title", "cover", "highlight", "track");
		double[] c = center(r);
		o.add("centerGPS", gps(c));
		o.add("thumb", r.get("cover"));
		o.addProperty("typeAccess", accessible(r, u) ? "full" : "restricted");
		o.addProperty("type", r.has("type") ? str(r, "type") : "standard");
		// Distance in whole metres from the request position to the release centre.
		if (lat != null && lon != null) o.addProperty("distance", Math.round(dist(lat, lon, c[0], c[1])));
		// Route pages count as routes and point or service pages as points of interest; freepages
		// count in neither.
		int routes = 0, pois = 0;
		for (JsonElement e : r.getAsJsonArray("pages")) {
			String ct = str(e.getAsJsonObject(), "contentType");
			if ("route".equals(ct)) routes++;
			else if ("point".equals(ct) || "service".equals(ct)) pois++;
		}
		JsonObject md = new JsonObject();
		md.addProperty("routes_number", routes);
		md.addProperty("pois_number", pois);
		o.add("metadata", md);
		return o;
	}

	/** Centre of the release's track box, or the mean of its contents' positions. */
	private double[] center(JsonObject r) {
		List<double[]> pts = new ArrayList<>();
		if (r.has("track")) {
			// Uses the points of the content whose track file equals the release's, keeping the
			// last match.
			for (Map.Entry<String, JsonObject> e : contents.entrySet()) if (str(r, "track").equals(str(e.getValue(), "track"))) pts = tracks.get(e.getKey());
			// Extremes start at the opposite limits so the first point sets them; e.g. points
			// (45.1, 9.0) and (45.3, 9.4) give the centre (45.2, 9.2).
			double n = -90, s = 90, ea = -180, w = 180;
			for (double[] p : pts) { n = Math.max(n, p[0]); s = Math.min(s, p[0]); ea = Math.max(ea, p[1]); w = Math.min(w, p[1]); }
			// Without track points, falls back to the mean position of the page contents, skipping
			// pages with no content such as freepages; no content at all gives 0,0.
			if (!pts.isEmpty()) return new double[]{(n + s) / 2, (ea + w) / 2, 0};
		}
		double la = 0, lo = 0;
		int k = 0;
		for (JsonElement e : r.getAsJsonArray("pages")) {
			JsonObject c = contents.get(str(e.getAsJsonObject(), "content"));
			if (c == null) continue;
			la += c.getAsJsonObject("gps").get("latitude").getAsDouble();
			lo += c.getAsJsonObject("gps").get("longitude").getAsDouble();
			k++;
		}
		return k == 0 ? new double[]{0, 0, 0} : new double[]{la / k, lo / k, 0};
	}

	/**
	 * Releases without sku are open to everyone, anonymous users included; premium ones only to
	 * their buyers.
	 */
	private boolean accessible(JsonObject r, User u) {
		return !r.has("sku") || (u != null && purchases.contains(u.id + "|" + str(r, "id")));
	}

	/** A content that stands only in premium releases is served to their buyers alone. */
	private boolean servedTo(JsonObject c, User u) {
		boolean inRelease = false;
		for (JsonObject r : releases)
			for (JsonElement e : r.getAsJsonArray("pages"))
				if (str(c, "id").equals(str(e.getAsJsonObject(), "content"))) {
					if (accessible(r, u)) return true;
					inRelease = true;
				}
		// One accessible release is enough; a content in no release at all is open to everyone.
		return !inRelease;
	}

	private JsonObject release(String id) {
		for (JsonObject r : releases) if (str(r, "id").equals(id)) return r;
		return null;
	}

	/**
	 * Releases without langs show in every language.
	 */
	private static boolean visible(JsonObject r, String lang) {
		return !r.has("langs") || has(r, "langs", lang);
	}

	/**
	 * One entry per page that shows the content, so a content used twice in one release is listed
	 * twice.
	 */
	private JsonArray inReleases(String contentId, String lang) {
		JsonArray a = new JsonArray();
		for (JsonObject r : releases) {
			if (!visible(r, lang)) continue;
			for (JsonElement e : r.getAsJsonArray("pages")) {
				if (!contentId.equals(str(e.getAsJsonObject(), "content"))) continue;
				JsonObject o = new JsonObject();
				o.add("idRelease", r.get("id"));
				o.add("idPage", e.getAsJsonObject().get("idPage"));
				o.add("title", r.get("title"));
				a.add(o);
			}
		}
		return a;
	}

	// ------------------------------------------------------------------ contents

	/** The detail fields of a route, point or service (as release page; getContentDetail adds its own keys). */
	private JsonObject content(JsonObject c, Req q, boolean detail) {
		String type = str(c, "type"), id = str(c, "id");
		JsonObject o = pick(c, "title", "text", "gps", "images");
		o.addProperty("contentId", id);
		if ("route".equals(type)) {
			// Missing route keys are still added, as JSON null.
			for (String k : new String[]{"track", "thumb", "imagesCaptions", "hasDirections", "video", "videoThumb"}) o.add(k, c.get(k));
			o.add("meta", meta(id));
			JsonArray info = new JsonArray();
			// The length and climb infographics come first, then those from the data; their bottom
			// texts are it/en pairs that loc resolves when the answer is sent.
			info.add(info(meta(id).get("length").getAsString(), "Lunghezza", "Length", "info/length.png"));
			// Climb is rounded to whole metres, e.g. 312.6 gives "313 m".
			info.add(info(Math.round(climb(id)) + " m", "Dislivello", "Climb", "info/climb.png"));
			// The route must carry an infographics array for this addAll.
			info.addAll(c.getAsJsonArray("infographics"));
			o.add("infographics", info);
			if (q.flag("withIssues")) o.add("issues", issuesOf(id));
		} else {
			for (String k : new String[]{"address", "contacts"}) o.add(k, c.get(k));
			if ("point".equals(type)) {
				o.add("abstract", c.get("abstract"));
				o.add("imagesCaptions", c.get("imagesCaptions"));
				o.addProperty("audio", "");
				o.addProperty("video", "");
				if (q.flag("withMetaInternals")) o.add("metaInternals", c.has("metaInternals") ? c.get("metaInternals") : new JsonObject());
			}
			// For points and services only, lists the last three reviews, each with an images
			// array.
			if (q.flag("withReviews")) o.add("reviewLasts", reviewsOf("content:" + id, true, true));
		}
		return o;
	}

	private JsonObject routeLite(JsonObject c) {
		JsonObject o = pick(c, "id", "title", "track", "gps", "images", "thumb");
		o.add("categories", cats(c, false));
		o.add("meta", meta(str(c, "id")));
		return o;
	}

	/** The content's categories of its own type, in full form or (simple) with the standard icon as a string. */
	private JsonArray cats(JsonObject c, boolean simple) {
		JsonArray a = new JsonArray();
		for (JsonElement s : c.getAsJsonArray("categories")) {
			// Categories are looked up in the list for the content's own type; unknown slugs are
			// skipped.
			JsonObject cat = cat(conCats.getAsJsonArray(str(c, "type")), s.getAsString());
			if (cat == null) continue;
			JsonObject o = pick(cat, "slug", "label", "icon");
			// The simple form replaces the icon object by its standard entry.
			if (simple) o.add("icon", cat.getAsJsonObject("icon").get("standard"));
			a.add(o);
		}
		return a;
	}

	private JsonObject meta(String routeId) {
		JsonObject o = new JsonObject();
		// Length over the whole track in km with one decimal and a dot, e.g. 12345 m gives "12.3
		// km".
		o.addProperty("length", String.format(Locale.ROOT, "%.1f km", length(tracks.get(routeId), tracks.get(routeId).size() - 1) / 1000));
		return o;
	}

	/**
	 * One infographic: textTop shown as given, textBottom as an it/en pair.
	 */
	private static JsonObject info(String top, String it, String en, String icon) {
		JsonObject o = new JsonObject(), b = new JsonObject();
		b.addProperty("it", it);
		b.addProperty("en", en);
		o.addProperty("textTop", top);
		o.add("textBottom", b);
		o.addProperty("icon", icon);
		return o;
	}

	/**
	 * Adds only the rises between consecutive points; e.g. elevations 100, 150, 120, 140 give 50 +
	 * 20 = 70.
	 */
	private double climb(String routeId) {
		double c = 0;
		List<double[]> t = tracks.get(routeId);
		for (int i = 1; i < t.size(); i++) c += Math.max(0, t.get(i)[2] - t.get(i - 1)[2]);
		return c;
	}

	/**
	 * Path length in metres from point 0 to point upTo; upTo 0 gives 0.
	 */
	private static double length(List<double[]> t, int upTo) {
		double l = 0;
		for (int i = 1; i <= upTo; i++) l += dist(t.get(i - 1)[0], t.get(i - 1)[1], t.get(i)[0], t.get(i)[1]);
		return l;
	}

	private JsonArray directions(String routeId) {
		JsonArray a = new JsonArray();
		JsonObject all = directions;
		// Routes without directions or without a track get an empty list.
		if (!all.has(routeId) || !tracks.containsKey(routeId)) return a;
		double prev = 0;
		for (JsonElement e : all.getAsJsonArray(routeId)) {
			JsonObject d = e.getAsJsonObject(), o = new JsonObject();
			// Each direction names a track point index, clamped to the last point.
			int at = Math.min(d.get("at").getAsInt(), tracks.get(routeId).size() - 1);
			double start = length(tracks.get(routeId), at);
			o.add("gps", gps(tracks.get(routeId).get(at)));
			// startDist is the distance along the track to that point and interDist the distance
			// from the previous direction's point; e.g. starts 0, 400 and 1000 give interDist 0,
			// 400 and 600.
			o.addProperty("startDist", Math.round(start));
			o.addProperty("interDist", Math.round(start - prev));
			for (String k : new String[]{"textCode", "textSimple", "iconSimple"}) o.add(k, d.get(k));
			prev = start;
			a.add(o);
		}
		return a;
	}

	/**
	 * Without all four bounds every item passes; the bounds themselves are inclusive.
	 */
	private boolean inBox(Req q, JsonObject c) {
		if (q.d("latNorth") == null || q.d("latSouth") == null || q.d("lonEast") == null || q.d("lonWest") == null) return true;
		Predicate<double[]> in = p -> p[0] <= q.d("latNorth") && p[0] >= q.d("latSouth") && p[1] <= q.d("lonEast") && p[1] >= q.d("lonWest");
		// An item with its own latitude and longitude is tested directly, a content with a track
		// passes if any track point is inside, and any other content is tested by its gps object.
		if (c.has("latitude")) return in.test(new double[]{c.get("latitude").getAsDouble(), c.get("longitude").getAsDouble()});
		if (tracks.containsKey(str(c, "id"))) return tracks.get(str(c, "id")).stream().anyMatch(in);
		return inBox(q, c.getAsJsonObject("gps"));
	}

	// ------------------------------------------------------------------ reviews, issues, suggestions

	private static JsonObject review(User u, String text, int score, long ts, JsonArray images) {
		JsonObject o = new JsonObject();
		// Shows the nick, or the first name when the nick is empty.
		o.addProperty("user", u.nick == null || u.nick.isEmpty() ? u.first : u.nick);
		o.addProperty("review", text);
		o.addProperty("score", score);
		o.addProperty("ts", ts);
		if (images != null) o.add("images", images);
		return o;
	}

	private JsonArray reviewsOf(String target, boolean onlyLast, boolean withImages) {
		JsonArray a = new JsonArray();
		List<Item> l = new ArrayList<>();
		for (Item i : reviews) if (i.target().equals(target)) l.add(i);
		// Newest first by ts.
		l.sort(Comparator.comparingLong((Item i) -> i.json().get("ts").getAsLong()).reversed());
		// onlyLast keeps at most three reviews.
		for (Item i : l.subList(0, onlyLast ? Math.min(3, l.size()) : l.size())) {
			// Works on a copy so removing or adding images leaves the stored review unchanged.
			JsonObject o = i.json().deepCopy();
			if (!withImages) o.remove("images");
			else if (!o.has("images")) o.add("images", new JsonArray());
			a.add(o);
		}
		return a;
	}

	private static JsonObject issue(JsonObject cat, String text, long ts, JsonElement gps, JsonArray images) {
		JsonObject o = pick(cat, "slug", "label", "icon");
		o.addProperty("issue", text);
		o.addProperty("ts", ts);
		o.add("gps", gps);
		o.add("images", images);
		return o;
	}

	private JsonArray issuesOf(String content) {
		JsonArray a = new JsonArray();
		// Newest first, walking the list backwards.
		for (int i = issues.size() - 1; i >= 0; i--) if (issues.get(i).target().equals(content)) a.add(issues.get(i).json());
		return a;
	}

	private static JsonObject suggestion(JsonObject cat, String title, String text, long ts, JsonElement gps, JsonArray images) {
		JsonObject o = new JsonObject();
		o.add("category", pick(cat, "slug", "label", "icon"));
		o.addProperty("title", title);
		o.addProperty("text", text);
		o.addProperty("ts", ts);
		o.add("gps", gps);
		o.add("images", images);
		return o;
	}

	/** Stores the multipart parts attachment1..N as images up/<n>.jpg. */
	private JsonArray photos(Req q) {
		JsonArray a = new JsonArray();
		for (Map.Entry<String, byte[]> f : q.files.entrySet()) {
			// Only non-empty file parts whose field name starts with attachment are kept, in the
			// TreeMap's text order.
			if (!f.getKey().startsWith("attachment") || f.getValue().length == 0) continue;
			// Numbers keep counting across requests; the .jpg name makes bin serve the bytes as
			// image/jpeg.
			String name = "up/" + (photoSeq++) + ".jpg";
			uploads.put(name, f.getValue());
			a.add(name);
		}
		return a;
	}

	// ------------------------------------------------------------------ promotions, events

	private JsonArray promotions(String content) {
		JsonArray a = new JsonArray();
		for (JsonElement e : extras.getAsJsonArray("promotions")) {
			JsonObject p = e.getAsJsonObject();
			// An empty content id lists every promotion; otherwise only those naming the content.
			if (!content.isEmpty() && !has(p, "contents", content)) continue;
			JsonObject o = pick(p, "id", "title", "text", "price", "banner", "web", "dtStart", "dtEnd", "dtShow");
			// The shop must be a known content, as its fields are read without a check.
			JsonObject c = contents.get(str(p, "shop")), shop = pick(c, "id", "title", "gps", "address"), ct = new JsonObject();
			// images becomes one URL string rather than an array; handle fills in {base}.
			shop.addProperty("images", "{base}getImage?assetName=" + first(c.getAsJsonArray("images")));
			JsonObject cc = c.getAsJsonObject("contacts");
			ct.add("phone", cc.get("phone"));
			// The contact key mail is sent as email.
			ct.add("email", cc.get("mail"));
			ct.add("web", cc.get("web"));
			shop.add("contacts", ct);
			o.add("shop", shop);
			a.add(o);
		}
		return a;
	}

	private JsonArray events(Req q) {
		Double lat = q.d("startPosLat"), lon = q.d("startPosLon");
		List<JsonObject> l = new ArrayList<>();
		// Only events whose endTS, in seconds, has not passed now() are kept.
		for (JsonElement e : extras.getAsJsonArray("events")) if (e.getAsJsonObject().get("endTS").getAsLong() >= now()) l.add(e.getAsJsonObject());
		// Sorted by distance from the start position when both coordinates are given, otherwise by
		// start time.
		if (lat != null && lon != null)
			l.sort(Comparator.comparingDouble(o -> dist(lat, lon, o.getAsJsonObject("gps").get("latitude").getAsDouble(), o.getAsJsonObject("gps").get("longitude").getAsDouble())));
		else l.sort(Comparator.comparingLong(o -> o.get("startTS").getAsLong()));
		return arr(l);
	}

	// ------------------------------------------------------------------ users

	private User user(Req q) {
		// Both id and token must match; a user parameter alone identifies nobody.
		for (User u : users) if (u.id.equals(q.s("user")) && u.token.equals(q.s("userToken"))) return u;
		return null;
	}

	private User userById(String id) {
		for (User u : users) if (u.id.equals(id)) return u;
		return null;
	}

	private User userByEmail(String email) {
		// Ignores case; a null email matches no one.
		for (User u : users) if (u.email.equalsIgnoreCase(email)) return u;
		return null;
	}

	private User userByNick(String nick, User except) {
		// Calling equalsIgnoreCase on nick also copes with users whose nick is null.
		for (User u : users) if (u != except && nick.equalsIgnoreCase(u.nick)) return u;
		return null;
	}

	private static void setUser(User u, Req q) {
		u.first = q.t("userFirstname");
		u.last = q.t("userLastname");
		u.nick = q.t("userNick");
		u.lang = q.t("userLang");
		try {
			// Empty or invalid text, or JSON that is not an object, throws here and leaves the old
			// profile.
			u.profile = JsonParser.parseString(q.t("userProfile")).getAsJsonObject();
		} catch (Exception e) {
			// keeps the profile it had
		}
		u.req = q.flag("privacyReq");
		u.opt = q.flag("privacyOpt");
	}

	// ------------------------------------------------------------------ binary answers

	private Object[] bin(String name, int size) {
		// Uploaded photos are looked up first, then files under the data folder.
		byte[] b = name == null ? null : uploads.get(name);
		if (b == null && name != null) b = file(name);
		// An unknown or absent name falls back to default.png.
		if (b == null) return new Object[]{file("default.png"), "image/png"};
		// Only PNGs are scaled.
		if (size > 0 && name.endsWith(".png")) b = icon(name, b, size);
		String n = name.toLowerCase(Locale.ROOT);
		// The type follows the extension, ignoring case.
		return new Object[]{b, n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
				: n.endsWith(".gpx") ? "application/gpx+xml" : "application/octet-stream"};
	}

	private byte[] file(String name) {
		try {
			Path p = files.resolve(name).normalize();
			// normalize and startsWith turn away names such as ../x that resolve outside files;
			// missing or unreadable files give null.
			return p.startsWith(files) && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The PNG scaled to size x size; served as is if java.awt can't do it here. */
	private byte[] icon(String name, byte[] b, int size) {
		// Results are cached by name and size, unscaled ones included.
		String key = name + "@" + size;
		if (iconCache.containsKey(key)) return iconCache.get(key);
		byte[] res = b;
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(b));
			// An image already size by size, or one ImageIO cannot read, is served unchanged.
			if (src != null && (src.getWidth() != size || src.getHeight() != size)) {
				// ARGB keeps transparency; the image is stretched to a square with bilinear
				// smoothing, so its aspect ratio is not kept.
				BufferedImage dst = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = dst.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(src, 0, 0, size, size, null);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(dst, "png", out);
				res = out.toByteArray();
			}
		} catch (Throwable t) {
			res = b;
		}
		iconCache.put(key, res);
		return res;
	}

	/** Fetches the image at the url parameter (decoded); only this machine's loopback is fetched. */
	private Object[] proxy(String raw) {
		Map<String, List<String>> p = new HashMap<>();
		form(raw, p);
		// The url parameter is decoded once by form; without it, new URL fails and the default
		// image follows.
		String u = p.containsKey("url") ? p.get("url").get(0) : null;
		try {
			URL url = new URL(u);
			// The host is compared as written, so IPv6 loopback only matches in brackets.
			if (Set.of("127.0.0.1", "localhost", "[::1]").contains(url.getHost())) {
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setConnectTimeout(5000);
				c.setReadTimeout(10000);
				try (InputStream in = c.getInputStream()) {
					byte[] b = in.readAllBytes();
					// An empty body, like any failure, gives the default image; the upstream
					// content type is passed on, or image/jpeg when there is none.
					if (b.length > 0) return new Object[]{b, c.getContentType() == null ? "image/jpeg" : c.getContentType()};
				}
			}
		} catch (Exception e) {
			// falls through to the default image
		}
		// Takes the instance lock here because bin reads the shared maps and proxy runs outside
		// call's lock.
		synchronized (this) { return bin(null, 0); }
	}

	// ------------------------------------------------------------------ JSON helpers

	private static JsonObject read(Path dir, String name) throws Exception {
		return JsonParser.parseString(Files.readString(dir.resolve(name), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		// Missing or null gives ""; objects and arrays give their JSON text, e.g. {"it":"A"} stays
		// {"it":"A"}.
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/**
	 * Localised text of a field, or "" when it is absent or not a plain value.
	 */
	private static String text(JsonElement e, String lang) {
		JsonElement l = e == null ? null : loc(e, lang);
		return l == null || !l.isJsonPrimitive() ? "" : l.getAsString();
	}

	private static String first(JsonArray a) {
		return a == null || a.isEmpty() ? "" : a.get(0).getAsString();
	}

	/** True when no value is asked, or o[k] is that value or an array holding it. */
	private static boolean has(JsonObject o, String k, String v) {
		if (v == null || v.isEmpty()) return true;
		JsonElement e = o.get(k);
		if (e == null) return false;
		if (e.isJsonArray()) {
			// Array entries are compared as strings, e.g. categories ["hike","bike"] match bike.
			for (JsonElement x : e.getAsJsonArray()) if (v.equals(x.getAsString())) return true;
			return false;
		}
		return v.equals(e.getAsString());
	}

	private static JsonObject cat(JsonArray cats, String slug) {
		// First entry with the slug, or null; a null list also gives null.
		if (cats != null) for (JsonElement e : cats) if (slug.equals(str(e.getAsJsonObject(), "slug"))) return e.getAsJsonObject();
		return null;
	}

	private static JsonObject pick(JsonObject src, String... keys) {
		JsonObject o = new JsonObject();
		for (String k : keys) if (src.has(k)) o.add(k, src.get(k));
		return o;
	}

	private static JsonObject base(String contentType, String idParent, String type, String iconType) {
		JsonObject o = new JsonObject();
		o.addProperty("contentType", contentType);
		o.addProperty("idParent", idParent);
		o.addProperty("type", type);
		o.addProperty("iconType", iconType);
		return o;
	}

	/**
	 * Rounds to six decimals, about 0.1 m, and adds altitude in whole metres only when above 0;
	 * e.g. {45.1234567, 9.0, 0} gives latitude 45.123457, longitude 9.0 and no altitude.
	 */
	private static JsonObject gps(double[] p) {
		JsonObject o = new JsonObject();
		o.addProperty("latitude", Math.round(p[0] * 1e6) / 1e6);
		o.addProperty("longitude", Math.round(p[1] * 1e6) / 1e6);
		if (p.length > 2 && p[2] > 0) o.addProperty("altitude", Math.round(p[2]));
		return o;
	}

	private static JsonArray arr(List<JsonObject> l) {
		JsonArray a = new JsonArray();
		l.forEach(a::add);
		return a;
	}

	/**
	 * Every answer carries response, either OK or a KO code.
	 */
	private static JsonObject ok() {
		JsonObject o = new JsonObject();
		o.addProperty("response", "OK");
		return o;
	}

	private static JsonObject ko(String code) {
		JsonObject o = new JsonObject();
		o.addProperty("response", code);
		return o;
	}

	/**
	 * An OK answer with one payload key.
	 */
	private static JsonObject with(String k, JsonElement v) {
		JsonObject o = ok();
		o.add(k, v);
		return o;
	}

	private static long now() {
		// Unix time in seconds, the unit of ts, startTS and endTS.
		return System.currentTimeMillis() / 1000;
	}

	private static double dist(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		// Haversine formula on a sphere of radius 6371 km, giving metres; e.g. one degree of
		// latitude gives about 111195 m.
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}
}
