package com.tortarix.ipcam.android;

import app.crypto.config.ServerUrls;
import ipcamstub.server.AccountServer;

import java.net.ServerSocket;

/** Starts the replacement account server once on a free loopback port and points ServerUrls at it. */
public final class TestHosts {
    private static AccountServer server;

    private TestHosts() {
    }

    public static synchronized AccountServer server() throws Exception {
        if (server == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            System.setProperty("ipcam.server", "http://127.0.0.1:" + port);
            server = new AccountServer(port).start();
        }
        ServerUrls.useProductionHosts();
        return server;
    }
}
