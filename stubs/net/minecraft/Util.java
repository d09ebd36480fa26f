// Stand-in for Minecraft 1.20.1's Util. The "browser" behind openUri prints the address and fetches it,
// following redirects, as a person clicking through would (so an OAuth sign-in reaches its local callback).
// Only addresses on this machine are fetched.
package net.minecraft;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class Util {
    /** getPlatform */
    public static OS m_137581_() {
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        /** The last address opened, for a look from a test. */
        public static volatile String lastOpened;

        /** openUri */
        public void m_137646_(String url) {
            lastOpened = url;
            System.out.println("[Browser] " + url);
            String host = URI.create(url).getHost();
            if (!"127.0.0.1".equals(host) && !"localhost".equals(host)) return; // no outside network here
            Thread t = new Thread(() -> browse(url), "Browser");
            t.setDaemon(true);
            t.start();
        }

        private static void browse(String url) {
            try {
                String next = url;
                for (int hop = 0; hop < 10 && next != null; hop++) {
                    HttpURLConnection c = (HttpURLConnection) new URL(next).openConnection();
                    c.setInstanceFollowRedirects(false);
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(10000);
                    int code = c.getResponseCode();
                    String location = c.getHeaderField("Location");
                    (code >= 400 ? c.getErrorStream() : c.getInputStream()).readAllBytes();
                    System.out.println("[Browser] " + code + " " + next);
                    next = code >= 300 && code < 400 && location != null ? URI.create(next).resolve(location).toString() : null;
                }
            } catch (Exception e) {
                System.out.println("[Browser] could not open " + url + ": " + e.getMessage());
            }
        }
    }
}
