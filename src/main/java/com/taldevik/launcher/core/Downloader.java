/*
 * Downloads text and files over HttpURLConnection by trying a list of candidate URLs in order and
 * stopping at the first that works, reporting failure as null or false plus a per-thread reason.
 * File transfers go through downloadCandidates, which runs attempt once per candidate and then
 * checks the SHA-256, when one is given, before reporting success. A sidecar properties file next
 * to the destination records the source URL, strong ETag and expected hash, so a partial can be
 * resumed with Range and If-Range only against that same source and validator; any mismatch
 * deletes the partial and restarts from zero. Cancellation is either a plain BooleanSupplier
 * polled between steps, or a Cancellation that also holds the live connection and stream so
 * another thread can break them.
 */
package com.taldevik.launcher.core;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads text and files, redirects followed; failures return null or false
 * instead of throwing. Candidate routes and the optional proxy come from
 * {@link DownloadSource}.
 */
public final class Downloader {
    private static final String TAG = "Downloader";
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /**
     * Used as the read timeout, so a socket read blocked this long throws; attempt turns that into
     * RETRY and keeps the partial.
     */
    private static final int STALL_TIMEOUT_MS = 15_000;
    /**
     * Only checked when a Range was sent: the saved offset lies past the server's current length,
     * so attempt discards the partial and restarts.
     */
    private static final int HTTP_RANGE_NOT_SATISFIABLE = 416;
    /**
     * Disconnects and closes run on these threads so cancel() returns without waiting on them;
     * daemon threads do not keep the process alive.
     */
    private static final ExecutorService CANCEL_EXECUTOR =
            Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "download-cancel");
                t.setDaemon(true);
                return t;
            });

    /** Why this thread's last file download failed; null when it gave no reason. */
    private static final ThreadLocal<String> LAST_FAILURE = new ThreadLocal<>();

    private Downloader() {
    }

    /** The reason of this thread's last failed file download, or null. */
    public static String lastFailure() {
        // Set only by the file-download path, never by downloadString; it is cleared at the start
        // of each file download, but a success on a later mirror leaves the earlier mirror's
        // reason in place.
        return LAST_FAILURE.get();
    }

    /** Fetches a URL into a String (game manifests), retrying across mirrors. */
    public static String downloadString(String url) {
        return downloadString(url, null);
    }

    /** Cancellable version: {@code cancelled} aborts between mirror attempts. */
    public static String downloadString(String url, BooleanSupplier cancelled) {
        // Cancellation is checked before and after each fetch, so a cancel during a fetch returns
        // null without reporting success or failure to DownloadSource.
        List<String> candidates = DownloadSource.INSTANCE.candidates(url);
        for (int i = 0; i < candidates.size(); i++) {
            if (isCancelled(cancelled)) {
                return null;
            }
            if (i > 0) {
                Log.i(TAG, "retrying " + url + " via " + candidates.get(i));
            }
            Fetch fetch = fetch(candidates.get(i), cancelled);
            if (isCancelled(cancelled)) {
                return null;
            }
            // The first non-null body wins, and the candidate that served it is reported as
            // succeeded.
            if (fetch.body != null) {
                DownloadSource.INSTANCE.succeeded(candidates.get(i));
                return fetch.body;
            }
            // A 404 or 410 stops the loop only on the original URL. With candidates [url, m1], a
            // 404 on url returns null at once without calling failed(), while a 404 on m1 just
            // moves on.
            if (fetch.fatal && candidates.get(i).equals(url)) {
                return null; // the original URL itself says missing — no mirror has it
            }
        }
        // Reached only when every candidate gave no body.
        DownloadSource.INSTANCE.failed();
        return null;
    }

    /** Single-route text fetch that leaves the mirror state untouched. */
    public static String downloadDirect(String url) {
        // No candidate list, no cancellation and no succeeded or failed reporting; null on any
        // non-2xx status or exception.
        return fetch(url).body;
    }

    /** Fetches a URL to disk, resuming via HTTP Range when asked. */
    public static boolean downloadFile(String url, File destination, boolean resume,
                                       Consumer<Float> progress) {
        return downloadFile(url, destination, resume, null, progress);
    }

    /** Verifies the fully transferred archive before publication and preserves
     *  range-resume state only for the same mirror and strong validator. */
    public static boolean downloadFile(String url, File destination, boolean resume,
                                       String expectedSha256, Consumer<Float> progress) {
        return downloadFile(url, destination, resume, expectedSha256, null, progress);
    }

    /** Cancellable transfer. Cancellation is terminal: it is never retried on
     *  another mirror, publishes no archive, and keeps the validated partial
     *  and validator for a later true resume. */
    public static boolean downloadFile(String url, File destination, boolean resume,
                                       String expectedSha256, BooleanSupplier cancelled,
                                       Consumer<Float> progress) {
        // Checked before any network or file work; null means no verification. Upper-case hex
        // passes because the comparison ignores case and the stored copy is lower-cased.
        if (expectedSha256 != null && !expectedSha256.matches("(?i)[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Expected SHA-256 must be 64 hex characters");
        }
        return downloadCandidates(url, sources(url, expectedSha256), destination,
                resume, expectedSha256, cancelled, progress);
    }

    /** Only a checksum-verified download may come through the mirror candidates.
     *  Unverified downloads keep their exact URL. */
    static List<String> sources(String url, String expectedSha256) {
        // Without a hash the list is just [url], so one RETRY or FATAL ends the download.
        return expectedSha256 == null ? Collections.singletonList(url)
                : DownloadSource.INSTANCE.candidates(url);
    }

    static boolean downloadCandidates(
            String url, List<String> candidates, File destination, boolean resume,
            String expectedSha256, Consumer<Float> progress) {
        return downloadCandidates(
                url, candidates, destination, resume, expectedSha256, null, progress);
    }

    static boolean downloadCandidates(
            String url, List<String> candidates, File destination, boolean resume,
            String expectedSha256, BooleanSupplier cancelled, Consumer<Float> progress) {
        // Runs before the loop, so a partial left by an earlier run is either recognised or
        // deleted before the first request.
        Identity identity = loadIdentity(destination, resume, expectedSha256);
        LAST_FAILURE.remove();
        for (int i = 0; i < candidates.size(); i++) {
            String candidate = candidates.get(i);
            if (isCancelled(cancelled)) {
                return false;
            }
            if (i > 0) {
                Log.i(TAG, "retrying " + url + " via " + candidate);
            }
            Outcome result = attempt(candidate, destination, resume, identity, expectedSha256,
                    cancelled, progress);
            // A cancel returns without calling failed() and leaves the partial and its sidecar on
            // disk for a later resume.
            if (result == Outcome.CANCELLED) {
                return false;
            }
            if (result == Outcome.DONE) {
                boolean verified = true;
                if (expectedSha256 != null) {
                    // The hash covers the whole file, resumed bytes included; cancellation is
                    // checked again because hashing a large file takes time.
                    String actual = Hashes.sha256(destination);
                    if (isCancelled(cancelled)) {
                        return false;
                    }
                    if (!expectedSha256.equalsIgnoreCase(actual)) {
                        verified = false;
                        Log.w(TAG, "checksum mismatch from " + candidate
                                + "; trying another source");
                        LAST_FAILURE.set("checksum mismatch from " + candidate);
                        // A bad file is deleted with its sidecar so the next candidate starts from
                        // zero; if deletion fails the download stops, so nothing is ever appended
                        // to rejected bytes.
                        if (!discardPartial(destination, identity)) {
                            return false;
                        }
                    }
                }
                if (verified) {
                    if (isCancelled(cancelled)) {
                        return false;
                    }
                    // The sidecar is removed only after verification, so a finished file is no
                    // longer treated as a resumable partial.
                    resumeFile(destination).delete();
                    DownloadSource.INSTANCE.succeeded(candidate);
                    if (progress != null) {
                        progress.accept(1f);
                    }
                    return true;
                }
            } else if (result == Outcome.FATAL && candidate.equals(url)) {
                return false;
            }
        }
        DownloadSource.INSTANCE.failed();
        return false;
    }

    /**
     * DONE means the body was read to its expected length, RETRY moves on to another candidate,
     * FATAL is a 404 or 410, and CANCELLED stops everything.
     */
    private enum Outcome { DONE, RETRY, FATAL, CANCELLED }

    private static boolean isCancelled(BooleanSupplier cancelled) {
        return cancelled != null && cancelled.getAsBoolean();
    }

    private static File resumeFile(File destination) {
        // For example "game.zip" gets the sidecar "game.zip.resume.properties".
        return new File(destination.getPath() + ".resume.properties");
    }

    private static boolean strongETag(String etag) {
        // If-Range needs a strong validator, so an ETag with the "W/" prefix, an empty one or none
        // cannot protect a resume.
        return etag != null && !etag.isEmpty() && !etag.startsWith("W/");
    }

    private static Identity loadIdentity(File destination, boolean resume, String sha256) {
        Identity identity = new Identity();
        File metadata = resumeFile(destination);
        // Without resume, or with no or empty destination, only the sidecar goes; an existing
        // destination is later overwritten because attempt then opens it without append.
        if (!(resume && destination.isFile() && destination.length() != 0L)) {
            metadata.delete();
            return identity;
        }

        Properties properties = new Properties();
        // A missing sidecar throws FileNotFoundException, an IOException, so the partial is
        // discarded below.
        try (FileInputStream input = new FileInputStream(metadata)) {
            properties.load(input);
            String source = properties.getProperty("source");
            String etag = properties.getProperty("etag");
            String storedSha256 = properties.getProperty("sha256", "");
            // No hash is stored as "", so a partial made without a hash is not reused by a hashed
            // download, nor one made for a different hash.
            String expected = sha256 == null ? "" : sha256.toLowerCase(Locale.ROOT);
            if (source != null && source.startsWith("http") && strongETag(etag)
                    && storedSha256.equals(expected)) {
                identity.source = source;
                identity.etag = etag;
                return identity;
            }
        } catch (IOException ignored) {
            // Only a successfully decoded validator may preserve range-resume progress.
        }
        // Every path that does not return a validated identity deletes the partial.
        if (!discardPartial(destination, identity)) {
            Log.w(TAG, "could not discard unidentified partial " + destination);
        }
        return identity;
    }

    private static boolean discardPartial(File destination, Identity identity) {
        // Identity is cleared before deleting, so even when deletion fails no stale If-Range is
        // sent; the result is true only when both files are gone.
        identity.source = null;
        identity.etag = null;
        File metadata = resumeFile(destination);
        return (!destination.exists() || destination.delete()) && (!metadata.exists() || metadata.delete());
    }

    private static void saveIdentity(File destination, Identity identity, String sha256) {
        File metadata = resumeFile(destination);
        // Without a strong ETag no sidecar is kept, so loadIdentity will later discard this
        // partial instead of resuming it.
        if (!strongETag(identity.etag)) {
            metadata.delete();
            return;
        }
        Properties properties = new Properties();
        properties.setProperty("source", identity.source);
        properties.setProperty("etag", identity.etag);
        properties.setProperty("sha256", sha256 == null ? "" : sha256.toLowerCase(Locale.ROOT));
        try (FileOutputStream output = new FileOutputStream(metadata)) {
            properties.store(output, "TaldeVik partial download validator");
        } catch (IOException error) {
            metadata.delete(); // a stale fingerprint must never validate a mutated partial
            Log.w(TAG, "cannot persist download validator", error);
        }
    }

    private static Outcome attempt(
            String url, File destination, boolean resume, Identity identity,
            String expectedSha256, BooleanSupplier cancelled, Consumer<Float> progress) {
        HttpURLConnection connection = null;
        InputStream input = null;
        // Only a Cancellation can break a blocked connect or read; a plain supplier is just polled
        // between chunks.
        Cancellation control = cancelled instanceof Cancellation
                ? (Cancellation) cancelled : null;
        try {
            if (isCancelled(cancelled)) {
                return Outcome.CANCELLED;
            }
            // The offset is the partial's length; a 3 MiB partial sends "bytes=3145728-".
            long startOffset = resume && destination.isFile() ? destination.length() : 0;
            // A partial is appended to only when this exact candidate produced it under a strong
            // ETag.
            if (startOffset > 0 && (!url.equals(identity.source)
                    || !strongETag(identity.etag))) {
                if (!discardPartial(destination, identity)) {
                    // When the partial cannot be deleted, this candidate is given up rather than
                    // writing over unidentified bytes.
                    return Outcome.RETRY;
                }
                startOffset = 0; // fail closed on any identity loss
            }
            connection = open(url, STALL_TIMEOUT_MS);
            if (control != null) {
                control.attach(connection);
            }
            String etag;
            long total;
            if (startOffset > 0) {
                connection.setRequestProperty("Range", "bytes=" + startOffset + "-");
                // If the entity changed, the server answers 200 with the whole body, so append
                // stays false and the file is rewritten.
                connection.setRequestProperty("If-Range", identity.etag);
            }
            int code = connection.getResponseCode();
            if (startOffset > 0 && code == HTTP_RANGE_NOT_SATISFIABLE) {
                // The resume range no longer fits; restart this source from zero.
                connection.disconnect();
                if (!discardPartial(destination, identity)) {
                    return Outcome.RETRY;
                }
                // Each restart passes resume false, so startOffset is 0 on re-entry.
                return attempt(url, destination, false, identity, expectedSha256, cancelled, progress);
            }
            if (code / 100 != 2) {
                Log.w(TAG, url + " -> HTTP " + code);
                LAST_FAILURE.set(url + " -> HTTP " + code);
                // For example 503 gives RETRY and the partial stays on disk.
                return code == 404 || code == 410 ? Outcome.FATAL : Outcome.RETRY;
            }

            // Only a 206 appends; a 200 rewrites the file from the start.
            boolean append = code == 206;
            // A partial response that does not start at our offset cannot be
            // appended to the existing bytes.
            if (append && !rangeStartsAt(
                    connection.getHeaderField("Content-Range"), startOffset)) {
                connection.disconnect();
                if (!discardPartial(destination, identity)) {
                    return Outcome.RETRY;
                }
                return attempt(url, destination, false, identity, expectedSha256, cancelled, progress);
            }
            etag = connection.getHeaderField("ETag");
            // A 206 carrying another ETag may belong to a different file version, so its bytes are
            // not joined to the partial.
            if (startOffset > 0 && append && (!strongETag(etag)
                    || !etag.equals(identity.etag))) {
                connection.disconnect();
                if (!discardPartial(destination, identity)) {
                    return Outcome.RETRY;
                }
                return attempt(url, destination, false, identity, expectedSha256, cancelled, progress);
            }
            // A 200 answer to a Range request sends the full body, so the old partial must be
            // deleted first.
            if (!append && startOffset > 0 && !discardPartial(destination, identity)) {
                return Outcome.RETRY;
            }
            if (!append) {
                startOffset = 0;
            }
            long contentLength = connection.getContentLengthLong();
            total = append ? rangeTotal(connection.getHeaderField("Content-Range")) : -1;
            if (total < 0) {
                total = contentLength >= 0 ? contentLength + startOffset : -1;
            }
            File parent = destination.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                // The result is not checked; a failure surfaces when the output stream opens and
                // ends as RETRY.
                parent.mkdirs();
            }
            // Persist the exact source+validator before any body bytes are
            // written, so a crash mid-transfer stays resumable.
            identity.source = url;
            // A weak or missing ETag is stored as null, which makes saveIdentity delete the
            // sidecar.
            identity.etag = strongETag(etag) ? etag : null;
            saveIdentity(destination, identity, expectedSha256);
            if (control != null) {
                input = connection.getInputStream();
                // Attaching the stream lets cancel() close it and break a read that is blocked
                // waiting for data.
                control.attach(input);
            } else {
                input = connection.getInputStream();
            }
            // Counting from startOffset makes progress cover the whole file, not just this
            // response.
            long downloaded = startOffset;
            try (InputStream in = new BufferedInputStream(input, 65536);
                 OutputStream out = new FileOutputStream(destination, append)) {
                byte[] buffer = new byte[65536];
                long lastReport = 0;
                int read = in.read(buffer);
                while (read > 0) {
                    out.write(buffer, 0, read);
                    downloaded = downloaded + read;
                    // Checked after writing, so the bytes already received stay in the partial for
                    // a resume.
                    if (isCancelled(cancelled)) {
                        return Outcome.CANCELLED;
                    }
                    // Reports at most once per 1 MiB; with total 10 MiB, 5 MiB reports 0.5, and -1
                    // is reported when total is unknown.
                    if (progress != null && downloaded - lastReport > 1_048_576) {
                        lastReport = downloaded;
                        progress.accept(total > 0
                                ? (float) downloaded / total : -1f);
                    }
                    read = in.read(buffer);
                }
            }
            if (control != null) {
                control.detach(input);
            }
            // Cleared so the finally block does not detach the stream a second time.
            input = null;
            if (isCancelled(cancelled)) {
                return Outcome.CANCELLED;
            }
            // A short body keeps the partial for a later Range resume.
            if (total > 0 && downloaded < total) {
                // With total 2000 and 1500 received, the partial and sidecar stay for a Range
                // resume; with total unknown, end of stream counts as DONE.
                return Outcome.RETRY;
            }
            return Outcome.DONE;
        } catch (Exception e) {
            // An exception caused by cancel() closing the stream or connection is reported as a
            // cancel, not as a failure.
            if (isCancelled(cancelled)) {
                return Outcome.CANCELLED;
            }
            Log.w(TAG, "download " + url, e);
            LAST_FAILURE.set(url + ": " + e);
            return Outcome.RETRY; // mid-stream death: keep the partial, resume here later
        } finally {
            // Detaching happens before disconnect, so a late cancel() does not reach a finished
            // transfer.
            if (input != null && control != null) {
                control.detach(input);
            }
            if (connection != null) {
                if (control != null) {
                    control.detach(connection);
                }
                connection.disconnect();
            }
        }
    }

    static boolean rangeStartsAt(String contentRange, long expectedStart) {
        if (contentRange == null) {
            return false;
        }
        Matcher range = Pattern.compile(
                "^\\s*bytes\\s+(\\d+)-\\d+/(?:\\d+|\\*)\\s*$").matcher(contentRange);
        // A start too long for a long throws NumberFormatException, which attempt's catch turns
        // into RETRY.
        return range.matches() && Long.parseLong(range.group(1)) == expectedStart;
    }

    static long rangeTotal(String contentRange) {
        if (contentRange == null) {
            return -1;
        }
        Matcher range = Pattern.compile(
                "^\\s*bytes\\s+\\d+-\\d+/(\\d+)\\s*$").matcher(contentRange);
        return range.matches() ? Long.parseLong(range.group(1)) : -1;
    }

    /**
     * One holder per downloadCandidates call, read and rewritten by loadIdentity, attempt,
     * discardPartial and saveIdentity across all candidates.
     */
    private static final class Identity {
        private String source;
        private String etag;
    }

    private static Fetch fetch(String url) {
        return fetch(url, null);
    }

    /**
     * The whole body is buffered and decoded as UTF-8; only 404 and 410 mark the result fatal.
     */
    private static Fetch fetch(String url, BooleanSupplier cancelled) {
        HttpURLConnection connection = null;
        Cancellation control = cancelled instanceof Cancellation
                ? (Cancellation) cancelled : null;
        try {
            connection = open(url, STALL_TIMEOUT_MS);
            if (control != null) {
                control.attach(connection);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                Log.w(TAG, url + " -> HTTP " + code);
                return new Fetch(null, code == 404 || code == 410);
            }
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                FileUtils.copy(in, out);
                return new Fetch(new String(out.toByteArray(), StandardCharsets.UTF_8), false);
            }
        } catch (Exception e) {
            // Cancelled and failed fetches both give a non-fatal null; only real failures are
            // logged.
            if (isCancelled(cancelled)) {
                return new Fetch(null, false);
            }
            Log.w(TAG, "GET " + url, e);
            return new Fetch(null, false);
        } finally {
            if (connection != null) {
                if (control != null) {
                    control.detach(connection);
                }
                connection.disconnect();
            }
        }
    }

    /** Honours the download proxy, if one is configured; otherwise connects directly. */
    private static HttpURLConnection open(String url, int readTimeoutMs) throws IOException {
        Proxy proxy = DownloadSource.INSTANCE.httpProxy();
        HttpURLConnection connection = (HttpURLConnection) (proxy != null
                ? new URL(url).openConnection(proxy)
                : new URL(url).openConnection());
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(readTimeoutMs);
        // HttpURLConnection does not follow a redirect that changes protocol, such as http to
        // https, so such a response comes back as a non-2xx code.
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "TaldeVik-Android");
        return connection;
    }

    private static final class Fetch {
        final String body;
        final boolean fatal; // the error means this exact URL is wrong, not that the host is down

        Fetch(String body, boolean fatal) {
            this.body = body;
            this.fatal = fatal;
        }
    }

    /** Lets another thread break the active transfer promptly instead of waiting
     *  for the next socket read. The wrapped cancellation supplier delegates the
     *  ordinary boolean checks. */
    public static final class Cancellation implements BooleanSupplier {
        private final BooleanSupplier external;
        /**
         * Set only by cancel(); once set it never clears, so one Cancellation serves a single
         * download.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private final AtomicReference<HttpURLConnection> connection =
                new AtomicReference<>();
        private final AtomicReference<InputStream> input = new AtomicReference<>();

        public Cancellation(BooleanSupplier external) {
            this.external = external;
        }

        public Cancellation() {
            this(null);
        }

        /**
         * The flag is set before reading the slots, so a resource attached afterwards sees it in
         * attach and is broken there.
         */
        public void cancel() {
            cancelled.set(true);
            HttpURLConnection active = connection.get();
            if (active != null) {
                disconnectAsync(active);
            }
            InputStream activeInput = input.get();
            if (activeInput != null) {
                closeAsync(activeInput);
            }
        }

        private static void disconnectAsync(HttpURLConnection active) {
            CANCEL_EXECUTOR.execute(() -> {
                try {
                    active.disconnect();
                } catch (RuntimeException ignored) {
                }
            });
        }

        private static void closeAsync(InputStream active) {
            CANCEL_EXECUTOR.execute(() -> {
                try {
                    active.close();
                } catch (IOException ignored) {
                }
            });
        }

        @Override
        public boolean getAsBoolean() {
            // True once cancel() was called, or whenever the wrapped supplier reports a cancel.
            return cancelled.get() || external != null && external.getAsBoolean();
        }

        private void attach(HttpURLConnection active) {
            // Storing before checking closes the race: if cancel() ran first, this check catches
            // it; if it runs later, it finds the connection in the slot.
            connection.set(active);
            if (getAsBoolean()) {
                disconnectAsync(active);
            }
        }

        private void detach(HttpURLConnection active) {
            // compareAndSet keeps a detach of an older connection from clearing a newer one
            // attached by a restarted attempt.
            connection.compareAndSet(active, null);
        }

        private void attach(InputStream active) {
            input.set(active);
            if (getAsBoolean()) {
                closeAsync(active);
            }
        }

        private void detach(InputStream active) {
            input.compareAndSet(active, null);
        }
    }
}
