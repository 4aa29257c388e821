/*
 * Stand-in for the Spotify Web API (api.spotify.com) and the Spotify accounts service
 * (accounts.spotify.com), which the app reaches through spotify-web-api-java 1.5.0. It is a small
 * HTTP server on a loopback port: it issues client-credentials tokens to the app's client id and
 * secret, searches its own catalogue for tracks, artists and albums, and serves the catalogue's
 * images. The library's https connections (commons-httpclient 3.1) are sent to it by registering
 * a socket factory for the "https" protocol that only ever connects to 127.0.0.1.
 */
package com.lanlano.nexmusicplayer.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanlano.nexmusicplayer.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class SpotifyStandIn {

    private static final String API_ROOT = "https://api.spotify.com";
    private static final int TOKEN_LIFETIME_SECONDS = 3600;
    private static final int IMAGE_SIZE = 300;

    // The catalogue: one row per track as {title, artists joined by ";", album, album year,
    // track number, duration in ms, genre}. Albums and artists are made from these rows. Seven
    // of the tracks, with their artists and albums, match the tags of the sample music in
    // stubs/music.
    private static final String[][] CATALOGUE = {
            {"Harbour Lights", "Marlow Vane", "Paper Lanterns", "2019", "1", "214000", "indie pop"},
            {"Slow Parade", "Marlow Vane", "Paper Lanterns", "2019", "2", "187000", "indie pop"},
            {"Quiet Engines", "Marlow Vane", "Paper Lanterns", "2019", "3", "242000", "indie pop"},
            {"Lantern Light", "Marlow Vane;Ida Mertens", "Paper Lanterns", "2019", "4", "226000", "indie pop"},
            {"Saltwater Static", "The Copper Tides", "Low Tide Radio", "2021", "1", "201000", "rock"},
            {"Northbound", "The Copper Tides", "Low Tide Radio", "2021", "2", "233000", "rock"},
            {"Harbour Wall", "The Copper Tides;Marlow Vane;Ida Mertens", "Low Tide Radio", "2021", "3", "256000", "rock"},
            {"Etude in Blue", "Ida Mertens", "Glasshouse Etudes", "2017", "1", "305000", "classical"},
            {"Tunnel Hum", "Ida Mertens", "Night Transit", "2023", "1", "198000", "electronic"},
            {"Copper Sky", "Volt Harbor", "Neon Tides", "2020", "1", "219000", "synthwave"},
    };

    private static HttpServer server;
    private static String clientId;
    private static String clientSecret;
    private static final Map<String, Long> tokenExpiries = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> images = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    /**
     * Starts the server (once) with the app's Spotify client id and secret from its resources,
     * and points every https connection of commons-httpclient at it.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        clientId = RuntimeEnvironment.getApplication().getString(R.string.spotify_client_id);
        clientSecret = RuntimeEnvironment.getApplication().getString(R.string.spotify_client_secret);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "SpotifyStandIn");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/api/token", SpotifyStandIn::handleToken);
        server.createContext("/v1/search", SpotifyStandIn::handleSearch);
        server.createContext("/images/", SpotifyStandIn::handleImage);

        for (String[] row : CATALOGUE) {
            makeImage("album-" + id("album", row[2]));
            for (String artist : row[1].split(";")) {
                makeImage("artist-" + id("artist", artist));
            }
        }

        // The server's dispatcher thread takes its daemon status from the thread that starts it,
        // so it is started from a daemon thread and never keeps the JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }

        final int port = server.getAddress().getPort();
        // Unlike commons-httpclient's own https protocol, which opens a TLS connection to the
        // named host and port, this factory ignores the host, port and local address it is given
        // and opens a plain, unencrypted socket to this server's loopback port.
        Protocol.registerProtocol("https", new Protocol("https", new ProtocolSocketFactory() {
            @Override
            public Socket createSocket(String host, int p, InetAddress localAddress, int localPort) throws IOException {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            }

            @Override
            public Socket createSocket(String host, int p, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            }

            @Override
            public Socket createSocket(String host, int p) throws IOException {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            }
        }, 443));
    }

    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        Protocol.unregisterProtocol("https");
        server.stop(0);
        server = null;
        tokenExpiries.clear();
        images.clear();
    }

    // Accounts service: POST /api/token with grant_type=client_credentials and Basic auth.
    private static void handleToken(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, new JsonObject());
            return;
        }
        Map<String, String> form = parseQuery(readBody(exchange));
        String grantType = form.get("grant_type");
        if (grantType == null) {
            send(exchange, 400, authError("unsupported_grant_type", "grant_type parameter is missing"));
            return;
        }
        // Only the client-credentials grant is accepted here. The real accounts service also takes
        // authorization_code and refresh_token grants, which get unsupported_grant_type in this
        // stub.
        if (!grantType.equals("client_credentials")) {
            send(exchange, 400, authError("unsupported_grant_type",
                    "grant_type parameter must be client_credentials, authorization_code or refresh_token"));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            send(exchange, 400, authError("invalid_client", "Invalid client"));
            return;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        if (colon < 0 || !credentials.substring(0, colon).equals(clientId)) {
            send(exchange, 400, authError("invalid_client", "Invalid client"));
            return;
        }
        if (!credentials.substring(colon + 1).equals(clientSecret)) {
            send(exchange, 400, authError("invalid_client", "Invalid client secret"));
            return;
        }

        byte[] tokenBytes = new byte[48];
        random.nextBytes(tokenBytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);
        tokenExpiries.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000L);

        JsonObject response = new JsonObject();
        response.addProperty("access_token", token);
        response.addProperty("token_type", "Bearer");
        response.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        send(exchange, 200, response);
    }

    // Web API: GET /v1/search?q=..&type=track,artist,album&limit=..&offset=..
    private static void handleSearch(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            send(exchange, 401, apiError(401, "No token provided"));
            return;
        }
        Long expiry = tokenExpiries.get(authorization.substring(7).trim());
        if (expiry == null) {
            send(exchange, 401, apiError(401, "Invalid access token"));
            return;
        }
        if (System.currentTimeMillis() > expiry) {
            send(exchange, 401, apiError(401, "The access token expired"));
            return;
        }

        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        String q = params.get("q");
        if (q == null || q.trim().isEmpty()) {
            send(exchange, 400, apiError(400, "No search query"));
            return;
        }
        String types = params.get("type");
        if (types == null) {
            send(exchange, 400, apiError(400, "Missing parameter type"));
            return;
        }
        int limit;
        int offset;
        try {
            limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 20;
            offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
        } catch (NumberFormatException e) {
            send(exchange, 400, apiError(400, "Invalid limit"));
            return;
        }
        if (limit < 1 || limit > 50) {
            send(exchange, 400, apiError(400, "Invalid limit"));
            return;
        }
        if (offset < 0) {
            send(exchange, 400, apiError(400, "Invalid offset"));
            return;
        }

        // Matching here is a case-insensitive substring test of every word. For a track the words
        // are tested against its title, artists and album, for an artist against the name, and for
        // an album against its title and first artist. Field filters such as artist: are searched
        // as ordinary words, unlike the real search.
        String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        JsonObject response = new JsonObject();
        for (String type : types.split(",")) {
            List<JsonObject> matches = new ArrayList<>();
            if (type.equals("track")) {
                for (String[] row : CATALOGUE) {
                    if (matchesAll(words, row[0] + " " + row[1].replace(';', ' ') + " " + row[2])) {
                        matches.add(trackJson(row));
                    }
                }
            } else if (type.equals("artist")) {
                for (String artist : artistNames()) {
                    if (matchesAll(words, artist)) {
                        matches.add(artistJson(artist));
                    }
                }
            } else if (type.equals("album")) {
                for (String[] row : albumRows()) {
                    if (matchesAll(words, row[2] + " " + row[1].split(";")[0])) {
                        matches.add(simpleAlbumJson(row));
                    }
                }
            } else {
                // Types the real API also searches, such as playlist, show or episode, get a 400
                // error here.
                send(exchange, 400, apiError(400, "Bad search type field " + type));
                return;
            }
            response.add(type + "s", page(matches, q, type, limit, offset));
        }
        send(exchange, 200, response);
    }

    private static void handleImage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] png = images.get(path.substring("/images/".length()));
        if (png == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png);
        }
    }

    private static boolean matchesAll(String[] words, String text) {
        String haystack = text.toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static List<String> artistNames() {
        List<String> names = new ArrayList<>();
        for (String[] row : CATALOGUE) {
            for (String artist : row[1].split(";")) {
                if (!names.contains(artist)) {
                    names.add(artist);
                }
            }
        }
        return names;
    }

    // The first track row of each album stands for the album (its first artist is the album's).
    private static List<String[]> albumRows() {
        Map<String, String[]> albums = new LinkedHashMap<>();
        for (String[] row : CATALOGUE) {
            if (!albums.containsKey(row[2])) {
                albums.put(row[2], row);
            }
        }
        return new ArrayList<>(albums.values());
    }

    private static JsonObject page(List<JsonObject> matches, String q, String type, int limit, int offset) {
        JsonObject page = new JsonObject();
        page.addProperty("href", searchUrl(q, type, offset, limit));
        JsonArray items = new JsonArray();
        for (int i = offset; i < matches.size() && i < offset + limit; i++) {
            items.add(matches.get(i));
        }
        page.add("items", items);
        page.addProperty("limit", limit);
        if (offset + limit < matches.size()) {
            page.addProperty("next", searchUrl(q, type, offset + limit, limit));
        } else {
            page.add("next", JsonNull.INSTANCE);
        }
        page.addProperty("offset", offset);
        if (offset > 0) {
            page.addProperty("previous", searchUrl(q, type, Math.max(0, offset - limit), limit));
        } else {
            page.add("previous", JsonNull.INSTANCE);
        }
        page.addProperty("total", matches.size());
        return page;
    }

    private static String searchUrl(String q, String type, int offset, int limit) {
        return API_ROOT + "/v1/search?query=" + URLEncoder.encode(q, StandardCharsets.UTF_8)
                + "&type=" + type + "&offset=" + offset + "&limit=" + limit;
    }

    private static JsonObject trackJson(String[] row) {
        String id = id("track", row[0] + "/" + row[2]);
        JsonObject track = entity("track", id, API_ROOT + "/v1/tracks/" + id);
        track.add("album", simpleAlbumJson(row));
        JsonArray artists = new JsonArray();
        for (String artist : row[1].split(";")) {
            artists.add(simpleArtistJson(artist));
        }
        track.add("artists", artists);
        // Markets are only GB and US, disc_number is always 1, explicit false, popularity 0 and
        // preview_url null, and the isrc is built from the id. The real service fills these per
        // track.
        track.add("available_markets", markets());
        track.addProperty("disc_number", 1);
        track.addProperty("duration_ms", Integer.parseInt(row[5]));
        track.addProperty("explicit", false);
        JsonObject externalIds = new JsonObject();
        externalIds.addProperty("isrc", "XX" + id.substring(0, 10).toUpperCase(Locale.ROOT));
        track.add("external_ids", externalIds);
        track.addProperty("name", row[0]);
        track.addProperty("popularity", 0);
        track.add("preview_url", JsonNull.INSTANCE);
        track.addProperty("track_number", Integer.parseInt(row[4]));
        return track;
    }

    private static JsonObject simpleAlbumJson(String[] row) {
        String id = id("album", row[2]);
        JsonObject album = entity("album", id, API_ROOT + "/v1/albums/" + id);
        // album_type is always album and release_date_precision always year, where the real
        // service gives single, compilation or finer dates as the album has them.
        album.addProperty("album_type", "album");
        JsonArray artists = new JsonArray();
        artists.add(simpleArtistJson(row[1].split(";")[0]));
        album.add("artists", artists);
        album.add("available_markets", markets());
        album.add("images", imageJson("album-" + id));
        album.addProperty("name", row[2]);
        album.addProperty("release_date", row[3]);
        album.addProperty("release_date_precision", "year");
        return album;
    }

    private static JsonObject simpleArtistJson(String name) {
        String id = id("artist", name);
        JsonObject artist = entity("artist", id, API_ROOT + "/v1/artists/" + id);
        artist.addProperty("name", name);
        return artist;
    }

    private static JsonObject artistJson(String name) {
        JsonObject artist = simpleArtistJson(name);
        JsonObject followers = new JsonObject();
        followers.add("href", JsonNull.INSTANCE);
        // Follower count and popularity are always 0 here. Genres are gathered from the catalogue
        // rows the artist appears on, not from the real service's data.
        followers.addProperty("total", 0);
        artist.add("followers", followers);
        JsonArray genres = new JsonArray();
        for (String[] row : CATALOGUE) {
            if (Arrays.asList(row[1].split(";")).contains(name) && !genres.contains(new JsonPrimitive(row[6]))) {
                genres.add(row[6]);
            }
        }
        artist.add("genres", genres);
        artist.add("images", imageJson("artist-" + artist.get("id").getAsString()));
        artist.addProperty("popularity", 0);
        return artist;
    }

    private static JsonObject entity(String type, String id, String href) {
        JsonObject object = new JsonObject();
        JsonObject externalUrls = new JsonObject();
        externalUrls.addProperty("spotify", "https://open.spotify.com/" + type + "/" + id);
        object.add("external_urls", externalUrls);
        object.addProperty("href", href);
        object.addProperty("id", id);
        object.addProperty("type", type);
        object.addProperty("uri", "spotify:" + type + ":" + id);
        return object;
    }

    private static JsonArray imageJson(String name) {
        JsonObject image = new JsonObject();
        // Each album and artist gets one 300 by 300 solid-colour image, served over plain http
        // from this server. The real service usually lists several sizes on its own image host.
        image.addProperty("height", IMAGE_SIZE);
        image.addProperty("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/images/" + name + ".png");
        image.addProperty("width", IMAGE_SIZE);
        JsonArray list = new JsonArray();
        list.add(image);
        return list;
    }

    private static JsonArray markets() {
        JsonArray markets = new JsonArray();
        markets.add("GB");
        markets.add("US");
        return markets;
    }

    // A 22-character base62 id, as Spotify's, derived from the item's kind and name.
    private static String id(String kind, String name) {
        try {
            // The same kind and name always give the same id, so ids stay the same from run to
            // run. The real service assigns ids that are not derived from a name.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((kind + ":" + name).getBytes(StandardCharsets.UTF_8));
            String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 22; i++) {
                id.append(alphabet.charAt((digest[i] & 0xff) % 62));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // A solid-colour PNG whose colour comes from the image's name.
    private static void makeImage(String name) throws IOException {
        BufferedImage image = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.8f);
        for (int y = 0; y < IMAGE_SIZE; y++) {
            for (int x = 0; x < IMAGE_SIZE; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        images.put(name + ".png", png.toByteArray());
    }

    private static JsonObject authError(String error, String description) {
        JsonObject object = new JsonObject();
        object.addProperty("error", error);
        object.addProperty("error_description", description);
        return object;
    }

    private static JsonObject apiError(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("message", message);
        JsonObject object = new JsonObject();
        object.add("error", error);
        return object;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return values;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
