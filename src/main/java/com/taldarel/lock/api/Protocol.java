/*
 * Constants for the request envelope; the server URL can be overridden with the newslock.api.url
 * system property.
 */
package com.taldarel.lock.api;

public final class Protocol {

	public static final String ServerUrl = System.getProperty("newslock.api.url", "https://lockapi.example/api/");

    public static final int OS_ANDROID = 1;

    public static final int SDK_VERSION = 1;
}
