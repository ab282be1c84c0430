/*
 * Holds one admin action and renders it as a single log line with bracketed timestamp, source and
 * actor.
 */
package com.zallara.firstgate.core.model;

public record AdminAction(long timestamp, String source, String actor, String action, String target, String result) {
    public String format() {
        return "[" + timestamp + "] [" + source + "] [" + actor + "] " + action + " " + target + " " + result;
    }
}
