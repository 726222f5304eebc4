// Stand-in for the platform's TempFileCache: keeps uploaded or generated files in memory under a download url.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicLong seq = new AtomicLong();

    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            return saveAsUrl(name, in.readAllBytes(), timeout);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The timeout is ignored, so entries stay until remove, whereas the platform's cache drops
     * them once it runs out.
     */
    public String saveAsUrl(String name, byte[] data, int timeout) {
        String url = "tempfile/download.do?id=" + seq.incrementAndGet() + "&name=" + name;
        files.put(url, data);
        return url;
    }

    public void remove(String url) {
        files.remove(url);
    }
}
