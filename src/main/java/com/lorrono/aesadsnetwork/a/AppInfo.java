package com.lorrono.aesadsnetwork.a;

/**
 * One promoted app, as the app lists describe it.
 */
public class AppInfo {
    /**
     * Public fields set directly; an unset field stays null or 0.
     */
    public int priority;
    public String title;
    /** Package name. */
    public String id;
    public String iconUrl;
}
