/*
 * Stand-in for the EZstreams media server (a Jellyfin-style HTTP API), which can't be had here: a small working
 * replacement on com.sun.net.httpserver serving the calls MainActivity makes. Every answer is computed from
 * stubs/library.json and from what the app sent; sign-ins, Quick Connect, favourites, playback reports and live
 * streams are kept in memory. Tests start it in-process at the address the app's server setting names, and so does
 * the README's Launcher.
 */
package media.ezstreams.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaServer {
    /** Each request as "METHOD path?query token body", in arrival order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final JSONObject data;
    private final Map<String, JSONObject> items = new LinkedHashMap<>(), channels = new LinkedHashMap<>(), people = new HashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> quickConnect = new ConcurrentHashMap<>(), userData = new ConcurrentHashMap<>();
    private final Set<String> liveStreams = ConcurrentHashMap.newKeySet();
    private final HttpServer http;
    private final ExecutorService workers = Executors.newFixedThreadPool(6);

    /** Serves on the host and port of address (the app's server setting), from stubs/library.json. */
    public MediaServer(String address) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/library.json")), StandardCharsets.UTF_8));
        JSONArray list = data.getJSONArray("items");
        for (int i = 0; i < list.length(); i++) { JSONObject item = list.getJSONObject(i); items.put(item.getString("Id"), item); JSONArray cast = item.optJSONArray("People"); for (int n = 0; cast != null && n < cast.length(); n++) people.put(cast.getJSONObject(n).getString("Id"), cast.getJSONObject(n)); }
        list = data.getJSONArray("channels");
        for (int i = 0; i < list.length(); i++) channels.put(list.getJSONObject(i).getString("Id"), list.getJSONObject(i));
        JSONObject stored = data.getJSONObject("userData");
        for (String user : keys(stored)) for (String id : keys(stored.getJSONObject(user))) userData.put(user + ":" + id, stored.getJSONObject(user).getJSONObject(id));
        URI uri = URI.create(address);
        http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        http.createContext("/", this::handle); http.setExecutor(workers); http.start();
    }
    public void stop() { http.stop(0); workers.shutdownNow(); }

    private static class Status extends Exception { final int code; Status(int code) { super("HTTP " + code); this.code = code; } }

    private void handle(HttpExchange x) throws IOException {
        try {
            String method = x.getRequestMethod(), path = x.getRequestURI().getPath(), raw = x.getRequestURI().getRawQuery();
            Map<String, String> q = new HashMap<>();
            if (raw != null) for (String pair : raw.split("&")) { int at = pair.indexOf('='); if (at > 0) q.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), "UTF-8")); }
            String token = x.getRequestHeaders().getFirst("X-Emby-Token"); if (token == null) token = q.getOrDefault("api_key", "");
            String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(method + " " + path + (raw == null ? "" : "?" + raw) + " " + token + " " + text);
            JSONObject body = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
            Object answer = answer(method, path, q, body, token);
            byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : path.endsWith(".vtt") ? "text/vtt" : path.contains("/Images/") ? "image/png" : path.endsWith(".aac") ? "audio/aac" : path.endsWith("/stream") ? (channels.containsKey(path.split("/")[2]) ? "audio/wav" : "audio/mpeg") : "application/json");
            x.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
        } catch (Status s) { x.sendResponseHeaders(s.code, -1);
        } catch (Exception e) { x.sendResponseHeaders(500, -1);
        } finally { x.close(); }
    }

    private Object answer(String method, String path, Map<String, String> q, JSONObject body, String token) throws Exception {
        String[] s = path.split("/");
        if (path.equals("/Users/AuthenticateByName")) { JSONArray users = data.getJSONArray("users"); for (int i = 0; i < users.length(); i++) { JSONObject u = users.getJSONObject(i); if (u.getString("Name").equalsIgnoreCase(body.optString("Username")) && u.getString("Password").equals(body.optString("Pw"))) return signIn(u.getString("Id")); } throw new Status(401); }
        if (path.equals("/QuickConnect/Initiate")) { String secret = UUID.randomUUID().toString(), code = String.format("%06d", Math.abs(secret.hashCode()) % 1_000_000); JSONObject state = new JSONObject().put("Secret", secret).put("Code", code).put("Authenticated", false); quickConnect.put(secret, state); return state; }
        if (path.equals("/QuickConnect/Connect")) { JSONObject state = quickConnect.get(q.getOrDefault("secret", "")); if (state == null) throw new Status(404); return state; }
        if (path.equals("/Users/AuthenticateWithQuickConnect")) { JSONObject state = quickConnect.get(body.optString("Secret")); if (state == null || !state.has("User")) throw new Status(401); quickConnect.remove(body.optString("Secret")); return signIn(state.getString("User")); }
        String user = tokens.get(token);
        if (user == null) throw new Status(401);
        if (path.equals("/QuickConnect/Authorize")) { for (JSONObject state : quickConnect.values()) if (state.getString("Code").equals(q.get("Code"))) { state.put("User", user).put("Authenticated", true); return true; } throw new Status(404); }
        if (path.equals("/Sessions/Logout")) { tokens.remove(token); return ""; }
        if (path.equals("/Users/Me")) return userJson(user);
        if (path.startsWith("/Sessions/Playing")) return report(user, path, body);
        if (path.startsWith("/web/ezstreams-home-v1/")) { Object file = data.getJSONObject("files").opt(s[3]); if (file == null) throw new Status(404); return file; }
        if (path.equals("/Users/" + user + "/Views")) return new JSONObject().put("Items", data.getJSONObject("views").getJSONArray(user));
        if (path.equals("/Users/" + user + "/Items/Resume")) return page(filter(user, item -> data(user, item).optLong("PlaybackPositionTicks") > 0 && !data(user, item).optBoolean("Played"), "LastPlayedDate", true), q, user);
        if (path.equals("/Users/" + user + "/Items")) return query(user, q);
        if (s.length == 5 && path.startsWith("/Users/" + user + "/Items/")) return full(find(items, s[4]), user);
        if (s.length == 5 && path.startsWith("/Users/" + user + "/FavoriteItems/")) { find(items, s[4]); return data(user, s[4]).put("IsFavorite", method.equals("POST")); }
        if (path.equals("/Shows/NextUp")) return page(nextUp(user, q.get("SeriesId")), q, user);
        if (s.length == 4 && s[1].equals("Shows") && s[3].equals("Episodes")) { List<JSONObject> episodes = episodes(s[2]); int start = 0; for (int i = 0; i < episodes.size(); i++) if (episodes.get(i).getString("Id").equals(q.get("StartItemId"))) start = i; q.put("StartIndex", String.valueOf(start)); return page(episodes, q, user); }
        if (s.length == 5 && s[1].equals("Items") && s[3].equals("Images")) return image(s[2], s[4]);
        if (path.equals("/LiveTv/Channels")) return page(new ArrayList<>(channels.values()), q, user);
        if (path.equals("/LiveTv/Programs")) return programmes(q);
        if (s.length == 4 && s[1].equals("Items") && s[3].equals("PlaybackInfo")) return playbackInfo(s[2], body);
        if (path.equals("/LiveStreams/Close")) { liveStreams.remove(q.get("LiveStreamId")); return ""; }
        // The stream is generated silence lasting streamSeconds, whatever the item; a real media
        // server sends the item's own media.
        if (s.length == 4 && s[1].equals("Videos") && s[3].equals("stream")) { if (q.containsKey("LiveStreamId") ? !liveStreams.contains(q.get("LiveStreamId")) : !items.containsKey(s[2])) throw new Status(404); return channels.containsKey(s[2]) ? wav(data.getInt("streamSeconds")) : mp3(data.getInt("streamSeconds")); }
        if (s.length == 4 && s[1].equals("Videos") && s[3].equals("master.m3u8")) return playlist(find(items, s[2]), token);
        // Every HLS segment is the same four seconds of generated silence, whatever its index or
        // the item.
        if (s.length == 5 && s[1].equals("Videos") && s[3].equals("hls")) { find(items, s[2]); return adts(4); }
        if (s.length == 7 && s[1].equals("Videos") && s[4].equals("Subtitles")) return subtitles(find(items, s[2]), s[3], Integer.parseInt(s[5]));
        throw new Status(404);
    }

    private static List<String> keys(JSONObject object) { List<String> keys = new ArrayList<>(); object.keys().forEachRemaining(keys::add); return keys; }
    private static JSONObject find(Map<String, JSONObject> map, String id) throws Status { JSONObject item = map.get(id); if (item == null) throw new Status(404); return item; }
    private JSONObject userJson(String id) throws Exception { JSONArray users = data.getJSONArray("users"); for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).getString("Id").equals(id)) return new JSONObject().put("Id", id).put("Name", users.getJSONObject(i).getString("Name")); throw new Status(404); }
    private JSONObject signIn(String user) throws Exception { String token = UUID.randomUUID().toString().replace("-", ""); tokens.put(token, user); return new JSONObject().put("AccessToken", token).put("User", userJson(user)); }
    /** The user's data for an item, created on first use and changed in place. */
    private JSONObject data(String user, Object item) { String id = item instanceof JSONObject ? ((JSONObject) item).optString("Id") : item.toString(); return userData.computeIfAbsent(user + ":" + id, k -> new JSONObject()); }
    private JSONObject parent(JSONObject item) { return items.get(item.optString("ParentId")); }

    /** The item as the app reads it: with this user's data, its series and season numbers, and its media sources. */
    private JSONObject full(JSONObject item, String user) throws Exception {
        JSONObject copy = new JSONObject(item.toString()), mine = data(user, item), season = parent(item);
        copy.put("UserData", new JSONObject().put("IsFavorite", mine.optBoolean("IsFavorite")).put("Played", mine.optBoolean("Played")).put("PlaybackPositionTicks", mine.optLong("PlaybackPositionTicks")));
        copy.put("IsFolder", !item.has("RunTimeTicks") && !item.getString("Type").equals("TvChannel"));
        JSONObject series = item.getString("Type").equals("Episode") ? parent(season) : item.getString("Type").equals("Season") ? season : null;
        if (series != null) { copy.put("SeriesId", series.getString("Id")).put("SeriesName", series.getString("Name")).put("SeriesPrimaryImageTag", series.optJSONObject("ImageTags") == null ? "" : series.getJSONObject("ImageTags").optString("Primary")); }
        if (item.getString("Type").equals("Episode")) copy.put("ParentIndexNumber", season.getInt("IndexNumber")).put("SeasonId", season.getString("Id"));
        if (item.has("RunTimeTicks") && !item.has("MediaSources")) copy.put("MediaSources", new JSONArray().put(new JSONObject(data.getJSONObject("source").toString()).put("Id", item.getString("Id")).put("Name", item.getString("Name"))));
        return copy;
    }
    private boolean within(JSONObject item, String ancestor) { for (JSONObject up = item; up != null; up = parent(up)) if (up.optString("ParentId").equals(ancestor)) return true; return false; }
    private List<JSONObject> filter(String user, java.util.function.Predicate<JSONObject> keep, String sortBy, boolean descending) {
        List<JSONObject> found = new ArrayList<>(); for (JSONObject item : items.values()) if (keep.test(item)) found.add(item);
        if (sortBy != null) { Comparator<JSONObject> order = Comparator.comparing(item -> sortKey(user, item, sortBy)); found.sort(descending ? order.reversed() : order); }
        return found;
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Comparable sortKey(String user, JSONObject item, String by) {
        switch (by) {
            case "DateCreated": return item.optString("DateCreated");
            case "PremiereDate": return item.optInt("ProductionYear");
            case "CommunityRating": return item.optDouble("CommunityRating", 0);
            case "IndexNumber": return item.optInt("IndexNumber");
            case "LastPlayedDate": return data(user, item).optString("LastPlayedDate");
            default: return item.optString("Name").toLowerCase();
        }
    }
    /** /Users/{u}/Items: every filter the app sends; unknown parameters are ignored. */
    private JSONObject query(String user, Map<String, String> q) throws Exception {
        List<String> types = list(q.get("IncludeItemTypes")), ids = list(q.get("Ids")), excluded = list(q.get("ExcludeItemIds")), genres = q.containsKey("Genres") ? Arrays.asList(q.get("Genres").split("\\|")) : null, persons = list(q.get("PersonIds")), filters = list(q.get("Filters"));
        String parent = q.get("ParentId"), term = q.getOrDefault("SearchTerm", "").toLowerCase(), from = q.getOrDefault("NameStartsWithOrGreater", "").toLowerCase(), below = q.getOrDefault("NameLessThan", "").toLowerCase();
        boolean recursive = "true".equalsIgnoreCase(q.get("Recursive"));
        List<JSONObject> found = filter(user, item -> {
            String name = item.optString("Name").toLowerCase(); JSONObject mine = data(user, item);
            if (parent != null && !(recursive ? within(item, parent) : item.optString("ParentId").equals(parent))) return false;
            if (types != null && !types.contains(item.optString("Type")) || ids != null && !ids.contains(item.optString("Id")) || excluded != null && excluded.contains(item.optString("Id"))) return false;
            if (!name.contains(term) || name.compareTo(from) < 0 || !below.isEmpty() && name.compareTo(below) >= 0) return false;
            if (genres != null && (item.optJSONArray("Genres") == null || genres.stream().noneMatch(g -> item.optJSONArray("Genres").toString().contains("\"" + g + "\"")))) return false;
            if (persons != null && (item.optJSONArray("People") == null || persons.stream().noneMatch(p -> item.optJSONArray("People").toString().contains("\"Id\":\"" + p + "\"")))) return false;
            return filters == null || filters.stream().allMatch(f -> f.equals("IsFavorite") ? mine.optBoolean("IsFavorite") : f.equals("IsPlayed") ? mine.optBoolean("Played") : !f.equals("IsUnplayed") || !mine.optBoolean("Played"));
        }, q.containsKey("SortBy") ? q.get("SortBy").split(",")[0] : null, "Descending".equals(q.get("SortOrder")));
        if (ids != null && !q.containsKey("SortBy")) found.sort(Comparator.comparingInt(item -> ids.indexOf(item.optString("Id"))));
        return page(found, q, user);
    }
    private static List<String> list(String value) { return value == null || value.isEmpty() ? null : Arrays.asList(value.split(",")); }
    private JSONObject page(List<JSONObject> found, Map<String, String> q, String user) throws Exception {
        int start = Integer.parseInt(q.getOrDefault("StartIndex", "0")), end = Math.min(found.size(), start + Integer.parseInt(q.getOrDefault("Limit", "100000")));
        JSONArray page = new JSONArray(); for (int i = start; i < end; i++) page.put(found.get(i).getString("Type").equals("TvChannel") ? found.get(i) : full(found.get(i), user));
        return new JSONObject().put("Items", page);
    }
    /** A series' episodes in season and episode order. */
    private List<JSONObject> episodes(String series) { List<JSONObject> found = filter(null, item -> item.optString("Type").equals("Episode") && within(item, series), null, false); found.sort(Comparator.comparingInt((JSONObject e) -> parent(e).optInt("IndexNumber")).thenComparingInt(e -> e.optInt("IndexNumber"))); return found; }
    /** Per series, the first unplayed episode after the last played one; series never watched are left out. */
    private List<JSONObject> nextUp(String user, String only) {
        List<JSONObject> next = new ArrayList<>();
        for (JSONObject series : items.values()) {
            if (!series.optString("Type").equals("Series") || only != null && !only.equals(series.optString("Id"))) continue;
            List<JSONObject> episodes = episodes(series.optString("Id")); int last = -1;
            for (int i = 0; i < episodes.size(); i++) if (data(user, episodes.get(i)).optBoolean("Played")) last = i;
            for (int i = last + 1; last >= 0 && i < episodes.size(); i++) if (!data(user, episodes.get(i)).optBoolean("Played")) { next.add(episodes.get(i)); break; }
        }
        return next;
    }
    private Object image(String id, String type) throws Exception {
        JSONObject item = items.containsKey(id) ? items.get(id) : channels.containsKey(id) ? channels.get(id) : people.get(id);
        boolean has = item != null && (type.equals("Backdrop") ? item.optJSONArray("BackdropImageTags") != null : type.equals("Primary") && (item.optJSONObject("ImageTags") != null || item.has("PrimaryImageTag")));
        if (!has) throw new Status(404);
        // Every image that passes the check is the same stubs/image.png, whatever the item or
        // image type; a real media server sends each item's own artwork.
        return Files.readAllBytes(Paths.get("stubs/image.png"));
    }
    /** Each channel repeats its schedule ([name, minutes, overview], a null name is a gap) from 2026-01-01T00:00Z plus its offset. */
    private JSONObject programmes(Map<String, String> q) throws Exception {
        long min = Instant.parse(q.get("MinEndDate")).toEpochMilli(), max = Instant.parse(q.get("MaxStartDate")).toEpochMilli(), epoch = Instant.parse("2026-01-01T00:00:00Z").toEpochMilli();
        List<JSONObject> found = new ArrayList<>();
        for (String id : list(q.get("ChannelIds"))) {
            JSONObject channel = find(channels, id); JSONArray schedule = data.getJSONObject("schedules").getJSONArray(channel.getString("Schedule")); long cycle = 0;
            for (int i = 0; i < schedule.length(); i++) cycle += schedule.getJSONArray(i).getLong(1) * 60_000L;
            long start = epoch + channel.optLong("Offset") * 60_000L; start += Math.floorDiv(min - start, cycle) * cycle;
            for (int i = 0; start < max; i = (i + 1) % schedule.length()) {
                JSONArray slot = schedule.getJSONArray(i); long end = start + slot.getLong(1) * 60_000L;
                if (end > min && !slot.isNull(0)) found.add(new JSONObject().put("Id", id + "-" + start / 60_000L).put("ChannelId", id).put("Name", slot.getString(0)).put("Overview", slot.getString(2)).put("StartDate", Instant.ofEpochMilli(start).toString()).put("EndDate", Instant.ofEpochMilli(end).toString()));
                start = end;
            }
        }
        found.sort(Comparator.comparing(p -> p.optString("StartDate")));
        return new JSONObject().put("Items", new JSONArray(found.subList(0, Math.min(found.size(), Integer.parseInt(q.getOrDefault("Limit", "100000"))))));
    }
    /** The chosen source; a channel opens a live stream; an Http source asked for with a DeviceProfile gets an HLS TranscodingUrl. */
    private JSONObject playbackInfo(String id, JSONObject body) throws Exception {
        JSONObject source;
        if (channels.containsKey(id)) {
            source = new JSONObject().put("Id", id).put("Container", "wav").put("Protocol", "File").put("MediaStreams", new JSONArray().put(new JSONObject().put("Index", 0).put("Type", "Audio").put("Codec", "pcm_s16le").put("DisplayTitle", "Live audio")));
            if (body.optBoolean("AutoOpenLiveStream")) { String live = UUID.randomUUID().toString(); liveStreams.add(live); source.put("LiveStreamId", live); }
        } else {
            JSONArray sources = full(find(items, id), "").getJSONArray("MediaSources"); source = sources.getJSONObject(0);
            for (int i = 0; i < sources.length(); i++) if (sources.getJSONObject(i).getString("Id").equals(body.optString("MediaSourceId"))) source = sources.getJSONObject(i);
        }
        String streams = "MediaSourceId=" + source.getString("Id") + (body.has("AudioStreamIndex") ? "&AudioStreamIndex=" + body.getInt("AudioStreamIndex") : "") + "&SubtitleStreamIndex=" + body.optInt("SubtitleStreamIndex", -1);
        if (body.has("DeviceProfile") && source.optString("Protocol").equalsIgnoreCase("Http")) source.put("TranscodingUrl", "/Videos/" + id + "/master.m3u8?" + streams);
        else source.put("DirectStreamUrl", "/Videos/" + id + "/stream?Static=true&" + streams);
        return new JSONObject().put("MediaSources", new JSONArray().put(source)).put("PlaySessionId", UUID.randomUUID().toString().replace("-", ""));
    }
    /** Start, progress and stop reports move the user's position; a stop within the last tenth marks the item played. */
    private String report(String user, String path, JSONObject body) throws Exception {
        JSONObject item = items.get(body.optString("ItemId")); if (item == null) return "";
        JSONObject mine = data(user, item); long position = body.optLong("PositionTicks"), runtime = item.optLong("RunTimeTicks");
        mine.put("PlaybackPositionTicks", position).put("LastPlayedDate", Instant.now().toString());
        if (path.endsWith("/Stopped") && runtime > 0 && position >= runtime * 9 / 10) mine.put("Played", true).put("PlaybackPositionTicks", 0);
        return "";
    }
    /** Silent MPEG-1 Layer III at a constant 128 kbps (44.1 kHz mono, 417-byte frames), as the library's sources say: seekable. */
    private static byte[] mp3(int seconds) {
        int frames = seconds * 44_100 / 1152; byte[] mp3 = new byte[frames * 417];
        for (int i = 0; i < frames; i++) System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC0}, 0, mp3, i * 417, 4);
        return mp3;
    }
    /** Silent 8 kHz mono 16-bit PCM WAV, the live channels' audio. */
    private static byte[] wav(int seconds) {
        byte[] wav = new byte[44 + seconds * 16_000]; ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(wav.length - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16_000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(wav.length - 44);
        return wav;
    }
    /** An HLS media playlist of 4-second ADTS segments covering the stream length. */
    private String playlist(JSONObject item, String token) throws Exception {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < data.getInt("streamSeconds") / 4; i++) m3u8.append("#EXTINF:4.0,\nhls/").append(i).append(".aac?api_key=").append(token).append('\n');
        return m3u8.append("#EXT-X-ENDLIST\n").toString();
    }
    /** Silent AAC-LC ADTS frames (44.1 kHz mono, 1024 samples each) for the given seconds. */
    private static byte[] adts(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); int length = 7 + 6;
        for (int i = 0; i < seconds * 44_100 / 1024; i++) out.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | length >> 11), (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC, 0x00, (byte) 0xC8, 0x00, (byte) 0x80, 0x23, (byte) 0x80}, 0, length);
        return out.toByteArray();
    }
    /** WebVTT from a text stream's cues, three seconds apart. */
    private String subtitles(JSONObject item, String source, int index) throws Exception {
        JSONArray sources = full(item, "").getJSONArray("MediaSources");
        for (int s = 0; s < sources.length(); s++) {
            if (!sources.getJSONObject(s).getString("Id").equals(source)) continue;
            JSONArray streams = sources.getJSONObject(s).getJSONArray("MediaStreams");
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i); if (stream.getInt("Index") != index || !stream.has("Cues")) continue;
                StringBuilder vtt = new StringBuilder("WEBVTT\n"); JSONArray cues = stream.getJSONArray("Cues");
                // Cue times come only from the cue's place in the list, at three-second steps, not
                // from any timing in the stream data.
                for (int n = 0; n < cues.length(); n++) vtt.append(String.format("\n00:00:%02d.000 --> 00:00:%02d.500\n%s\n", 1 + n * 3, 3 + n * 3, cues.getString(n)));
                return vtt.toString();
            }
        }
        throw new Status(404);
    }
}
