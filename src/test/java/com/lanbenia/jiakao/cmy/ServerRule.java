package com.lanbenia.jiakao.cmy;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.File;

import stubserver.StandInServer;

/**
 * Runs the server stand-in on this machine for a test: ServerConfig.baseUrl points at it, and so
 * does the HTTP proxy setting, which takes the hosts that the code fixes there too.
 */
public class ServerRule extends ExternalResource {
    private final File www;
    private HttpServer server;

    public ServerRule() {
        this(new File("stubs/server/www"));
    }

    public ServerRule(File www) {
        this.www = www;
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Override
    protected void before() throws Exception {
        server = StandInServer.start(0, www);
        ServerConfig.baseUrl = baseUrl();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Override
    protected void after() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
