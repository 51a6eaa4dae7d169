/*
 * Builds link previews off the main thread and hands finished ones back on it. load checks an
 * in-memory map, then a JSON file in the app's cache folder, and only then fetches the page with
 * fetch, which reads the HTML meta tags and may download a preview image next to the JSON file.
 * The two static collections are guarded by the class lock, which peek shares, and a URL's result
 * is written to both memory and disk before its callback is posted to the main looper.
 */
package io.github.weltaria.messagecenter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class LinkPreviews {
    /**
     * Receives a finished preview on the main thread; it is called only when the preview has a
     * non-empty title.
     */
    interface Done { void done(JSONObject value); }

    /**
     * Age limit for disk entries, compared against the JSON file's modification time.
     */
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;
    /**
     * Cap on HTML bytes read; anything past it is dropped before decoding.
     */
    private static final int MAX_PAGE = 300 * 1024;
    private static final int MAX_IMAGE = 3 * 1024 * 1024;
    /**
     * Two worker threads, so at most two previews fetch at once and further calls queue.
     */
    private static final ExecutorService pool = Executors.newFixedThreadPool(2);
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds every finished result for the life of the process, including ones with no title, so a
     * failed URL is not fetched again while the process runs.
     */
    private static final Map<String, JSONObject> memory = new HashMap<>();
    /**
     * URLs whose background job is in flight, used to stop duplicate jobs.
     */
    private static final Set<String> loading = new HashSet<>();

    private LinkPreviews() {}

    static synchronized JSONObject peek(String url) { return memory.get(url); }

    static void load(Context context, String url, Done done) {
        synchronized (LinkPreviews.class) {
            JSONObject ready = memory.get(url);
            if (ready != null) {
                // A stored result with an empty title ends the call quietly, without a callback.
                if (!ready.optString("title").isEmpty()) done.done(ready);
                return;
            }
            // A second call for a URL that is still loading returns here and its callback is never
            // invoked; only the first caller hears back.
            if (!loading.add(url)) return;
        }
        File dir = new File(context.getCacheDir(), "links-v2");
        pool.execute(() -> {
            // A fresh disk entry skips the network entirely.
            JSONObject value = cached(dir, url);
            if (value == null) {
                // fetch writes the image into the folder, so it must exist first.
                dir.mkdirs();
                value = fetch(dir, url);
                // Results are saved even without a title, so a failing link is retried from disk
                // only after a week.
                save(dir, url, value);
            }
            // Memory is filled before the URL leaves loading, inside one lock, so no caller sees
            // neither and starts a second job.
            synchronized (LinkPreviews.class) {
                memory.put(url, value);
                loading.remove(url);
            }
            if (!value.optString("title").isEmpty()) {
                JSONObject result = value;
                main.post(() -> done.done(result));
            }
        });
    }

    private static JSONObject cached(File dir, String url) {
        File file = new File(dir, MediaCache.hash(url) + ".json");
        // A file written eight days ago is older than WEEK and counts as missing, forcing a new
        // fetch.
        if (!file.isFile() || System.currentTimeMillis() - file.lastModified() > WEEK) return null;
        try { return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)); }
        catch (Exception e) { return null; }
    }

    private static void save(File dir, String url, JSONObject value) {
        try {
            if (!dir.isDirectory()) dir.mkdirs();
            Files.write(new File(dir, MediaCache.hash(url) + ".json").toPath(),
                    value.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    private static JSONObject fetch(File dir, String url) {
        JSONObject out = new JSONObject();
        try {
            out.put("url", url);
            // Plain http links are always requested over https.
            HttpURLConnection connection = open(url.replaceFirst("(?i)^http://", "https://"));
            int code = connection.getResponseCode();
            String finalUrl = connection.getURL().toString();
            String type = connection.getContentType() == null ? "" : connection.getContentType().toLowerCase();
            String html;
            // Error statuses and non-HTML bodies get only a title built from the final URL, plus a
            // site name if that title is not empty.
            if (code >= 400 || !type.contains("html")) {
                connection.disconnect();
                String fallback = ChatText.previewTitle("", "", finalUrl);
                if (!fallback.isEmpty()) {
                    out.put("title", limit(fallback, 140));
                    out.put("site", siteFor(finalUrl, ""));
                }
                return out;
            }
            try (InputStream stream = connection.getInputStream()) {
                // Decoded with the charset named in the Content-Type, cut at MAX_PAGE bytes.
                html = new String(read(stream, MAX_PAGE), charset(type));
            } finally {
                connection.disconnect();
            }
            Map<String, String> meta = ChatText.metaTags(html);
            String site = first(meta, "og:site_name");
            // Keys are tried in order, so og:title wins over twitter:title and then the plain
            // title tag.
            String title = first(meta, "og:title", "twitter:title", "title");
            if (title.isEmpty()) {
                // Falls back to the literal title element, matched case-insensitively across line
                // breaks.
                Matcher matcher = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
                if (matcher.find()) title = ChatText.clean(matcher.group(1));
            }
            String displayTitle = ChatText.previewTitle(title, site, finalUrl);
            out.put("title", limit(displayTitle, 140));
            out.put("description", limit(first(meta, "og:description", "twitter:description",
                    "description"), 200));
            out.put("site", siteFor(finalUrl, site));

            String image = first(meta, "og:image:secure_url", "og:image", "og:image:url",
                    "twitter:image", "twitter:image:src");
            // An image is fetched only when a title will be shown, and relative paths are resolved
            // against the URL after redirects.
            if (!image.isEmpty() && !displayTitle.isEmpty()) {
                String absolute = URI.create(finalUrl).resolve(image.trim()).toString()
                        .replaceFirst("(?i)^http://", "https://");
                // Shares the URL hash with the JSON file, so each URL has one image file that a
                // new fetch overwrites.
                File out1 = new File(dir, MediaCache.hash(url) + ".img");
                int[] size = download(absolute, out1);
                // Keep only images at least 64px on their shorter side.
                if (size != null && Math.min(size[0], size[1]) >= 64) {
                    out.put("image", out1.getPath());
                    out.put("imageW", size[0]);
                    out.put("imageH", size[1]);
                } else out1.delete();
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(8000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "WhatsApp/2 (compatible; MessageCenter link preview; +https://message-center.example)");
        connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,image/*;q=0.8");
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag() + ",en;q=0.7");
        return connection;
    }

    private static int[] download(String url, File out) {
        HttpURLConnection connection = null;
        try {
            // Refuses anything that is not https after the upgrade above.
            if (!url.startsWith("https://")) return null;
            connection = open(url);
            String type = connection.getContentType() == null ? "" : connection.getContentType().toLowerCase();
            // A missing Content-Type is allowed; only an explicit non-image type is rejected.
            if (connection.getResponseCode() >= 400 || !type.isEmpty() && !type.startsWith("image/")) return null;
            byte[] bytes;
            try (InputStream stream = connection.getInputStream()) { bytes = read(stream, MAX_IMAGE); }
            // read never returns more than MAX_IMAGE bytes, so exactly MAX_IMAGE means the image
            // may be cut off and is rejected.
            if (bytes.length == 0 || bytes.length >= MAX_IMAGE) return null;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Reads only the header for width and height; no bitmap is allocated.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            try (FileOutputStream stream = new FileOutputStream(out)) { stream.write(bytes); }
            return new int[]{bounds.outWidth, bounds.outHeight};
        } catch (Exception e) {
            // Removes a partly written file so no broken image is left behind.
            out.delete();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String siteFor(String url, String site) {
        if (site != null && !site.trim().isEmpty()) return site.trim();
        String domain = ChatText.domain(url);
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    private static byte[] read(InputStream stream, int max) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Stops once max bytes are held; the last chunk is trimmed, so a 9000-byte tail with 1000
        // bytes of room writes only 1000.
        while ((count = stream.read(buffer)) > 0 && out.size() < max) {
            out.write(buffer, 0, Math.min(count, max - out.size()));
        }
        return out.toByteArray();
    }

    private static Charset charset(String type) {
        // Runs on the lowercased Content-Type; an unknown or unsupported name falls back to UTF-8.
        Matcher matcher = Pattern.compile("charset=([\\w-]+)").matcher(type);
        try { return matcher.find() ? Charset.forName(matcher.group(1)) : StandardCharsets.UTF_8; }
        catch (Exception e) { return StandardCharsets.UTF_8; }
    }

    private static String first(Map<String, String> values, String... keys) {
        for (String key : keys) {
            String value = values.get(key);
            if (value != null && !value.isEmpty()) return value;
        }
        return "";
    }

    private static String limit(String value, int max) {
        // A 150-character title with max 140 becomes 139 characters plus an ellipsis, 140 in all.
        return value.length() <= max ? value : value.substring(0, max - 1) + "…";
    }
}
