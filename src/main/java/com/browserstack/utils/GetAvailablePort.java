package com.browserstack.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

public class GetAvailablePort {

    /** @return a local TCP port that is free now. */
    public static int findAvailablePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
