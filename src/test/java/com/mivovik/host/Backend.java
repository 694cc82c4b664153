/*
 * Static helpers that stand in for the backend in tests. start runs a BackendServer on a free port
 * and stores its base URL in the ServerConfig system property, which both the app and post read.
 * unreachable points that property at a port where nothing listens. createAccount and pay send the
 * same forms as the register and subscription screens through post, a plain HTTP client. A backend
 * must therefore be started before any helper that posts.
 */
package com.mivovik.host;

import backend.BackendServer;

import com.mivovik.config.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The backend replacement for tests: started on a free loopback port, with the app pointed at it
 * through the same setting the README's start uses.
 */
public final class Backend {
    private Backend() {
    }

    public static BackendServer start() {
        // Port 0 lets the server take any free port; its base URL is then published to the app.
        BackendServer server = BackendServer.start(0);
        System.setProperty(ServerConfig.SERVER_URL_PROPERTY, server.baseUrl());
        return server;
    }

    /** Points the app at a free loopback port where nothing listens yet; returns the port. */
    public static int unreachable() {
        // The port is taken from a server that is stopped at once, so nothing listens there
        // afterwards.
        int port = BackendServer.start(0).getPort();
        BackendServer.stop();
        System.setProperty(ServerConfig.SERVER_URL_PROPERTY, "http://127.0.0.1:" + port + "/");
        return port;
    }

    /** Makes an account for the phone's device, as the register form does; returns its id. */
    public static String createAccount() {
        String reply = post("account.asp", "action=createAccount&deviceId=" + Phone.DEFAULT_IMEI
                + "&email=driver@example.org&pseudo=driver&password=secret&country=fr");
        // Captures the accountId value, quoted or not, up to the next quote, comma or brace:
        // {"accountId":"42","ok":1} gives 42; a reply with no accountId is returned whole, since
        // replaceAll leaves it unchanged.
        return reply.replaceAll("(?s).*\"accountId\"\\s*:\\s*\"?([^\",}]+).*", "$1");
    }

    /** Pays a month for the account with a receipt as the subscription screen sends it. */
    public static void pay(String accountId) {
        String receipt = com.mivovik.crypto.Base64.base64Encode(
                "{\"purshaseState\":0, \"productId\":\"subscription_1_month\",\"purchaseTime\":\"1\"}".getBytes());
        post("billing.php", "accountId=" + accountId + "&deviceId=" + Phone.DEFAULT_IMEI + "&androidReceipt="
                + receipt + "&country=fr");
    }

    /** Posts a raw body to an endpoint, as another device would, and returns the reply. */
    public static String post(String endpoint, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    System.getProperty(ServerConfig.SERVER_URL_PROPERTY) + endpoint).openConnection();
            // Enabling output sends the body, which makes the request a POST.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // ISO-8859-1 maps each char to one byte and back, so the body and the reply pass
                // through unchanged.
                out.write(body.getBytes(StandardCharsets.ISO_8859_1));
            }
            // An error status makes getInputStream throw an IOException, which surfaces as the
            // IllegalStateException below.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                in.transferTo(reply);
                return reply.toString(StandardCharsets.ISO_8859_1);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
