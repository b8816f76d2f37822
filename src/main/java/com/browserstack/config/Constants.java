package com.browserstack.config;

public class Constants {
    // OkHttp's own defaults: its dispatcher's request limit and its pool's keep-alive.
    public static final int MAX_SOCKETS = 64;
    public static final int KEEP_ALIVE_DURATION = 300;
}
