/*
 * BgService is run against the push server from WithServer. A paid, signed-in user's service must
 * log in once, and a telegram sent through the server must show up as the quake id that WniManager
 * holds. A server that answers with an empty body must make getServerList report failure. The
 * second test shuts down the shared server, puts its own on the port, and starts a new shared
 * server in finally so that later tests find one running.
 */
package com.renvanix.l10s.service;

import static org.junit.Assert.assertFalse;

import com.renvanix.l10s.WithServer;
import com.renvanix.l10s.common.SettingInfo;
import com.renvanix.l10s.common.WniManager;
import com.renvanix.l10s.server.Server;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;

public class BgServiceLoginTest extends WithServer {

    @Test
    public void theServiceLogsInToThePushServerAndReceivesATelegram() throws Exception {
        signIn(paid("taro@example.com", System.currentTimeMillis()));
        BgService service = Robolectric.buildService(BgService.class).create().startCommand(0, 1).get();
        try {
            waitFor(() -> server.loggedIn() == 1);
            server.telegram("37 03 00 250106120405 C11", "250106120350",
                    "ND20250106120351 NCN001 JD////////////// JN///",
                    "251 N370 E1408 010 66 6+ RK66324 RT01/// RC0////",
                    "EBI 251 S6+6- ////// 11 300 S5+5- ////// 11", "9999=");
            waitFor(() -> "ND20250106120351".equals(WniManager.getNDnmSkbQuake()));
        } finally {
            // the stop request the socket thread waits for; the server's stop then ends its read
            service.mTimer.cancel();
            SettingInfo.getInstance().waitReceiveState = 1;
        }
    }

    @Test
    public void anEmptyServerListIsAFailedStep() throws Exception {
        server.stop();
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("server.port", 18431)), 0);
        empty.createContext("/", exchange -> {
            // A length of -1 sends the 200 status with no response body, which is the empty list
            // under test.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            assertFalse(WniManager.instantiate(app).getServerList());
        } finally {
            empty.stop(0);
            // The field is reassigned because the server stopped above cannot be started again.
            server = Server.start();
        }
    }
}
