/*
 * Holds the resource paths of the web interface's pages, stylesheet and script as constants. The
 * private constructor stops instantiation.
 */
package com.zallara.firstgate.webshared;

/**
 * Resource paths of the web interface files.
 */
public final class WebAssets {
    public static final String INDEX = "web/index.html";
    public static final String LOGIN = "web/login.html";
    public static final String CSS = "web/assets/app.css";
    public static final String JS = "web/assets/app.js";

    private WebAssets() {
    }
}
