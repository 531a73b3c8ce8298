package com.dradevan.music;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/*
 * Downloads a URL to a file over HTTP(S), reporting its progress.
 */
public final class HttpDownloader {

    private static final int MAX_REDIRECTS = 5;

    /**
     * Told the download's size and its progress; may stop it.
     */
    public interface ProgressListener {

        /** The number of bytes between two progress reports. */
        int getChunkSize();

        /** @return true to stop the download. */
        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Downloads fromUri into the file. An error status or an excluded content type throws an
     * IOException; a download that the listener stops returns without one. Either way no
     * partial file is left.
     */
    public static void download(String fromUri, File to, String acceptHeader, Collection<String> mimeTypeExcludes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = open(new URL(fromUri), acceptHeader);
        boolean complete = false;
        try {
            String contentType = connection.getContentType();
            if (contentType != null && mimeTypeExcludes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String exclude : mimeTypeExcludes) {
                    if (mimeType.equals(exclude.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + mimeType + " from " + fromUri);
                    }
                }
            }
            listener.setTotalBytes(connection.getContentLengthLong());

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long nextReport = listener.getChunkSize();
                int read;
                // a read ends at the next report, so that reports fall on whole chunks
                while ((read = in.read(buffer, 0, (int) Math.min(buffer.length, nextReport - progress))) != -1) {
                    out.write(buffer, 0, read);
                    progress += read;
                    if (progress >= nextReport) {
                        nextReport = progress + listener.getChunkSize();
                        if (listener.reportProgress(progress)) {
                            return;
                        }
                    }
                }
                complete = !listener.reportProgress(progress);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                to.delete();
            }
        }
    }

    /**
     * Connects, following redirects (across http and https too), and refuses an error status.
     */
    private static HttpURLConnection open(URL url, String acceptHeader) throws IOException {
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                url = new URL(url, location);
            } else if (status >= 300) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " from " + url);
            } else {
                return connection;
            }
        }
    }

}
