// Stand-in for Minecraft 1.20.1's HttpUtil: a free local port.
package net.minecraft.util;

import java.io.IOException;
import java.net.ServerSocket;

public class HttpUtil {
    /** getAvailablePort */
    public static int m_13939_() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return 25564;
        }
    }
}
