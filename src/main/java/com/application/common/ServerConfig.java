package com.application.common;

/**
 * Where the photo-share service lives. baseUrl is read when this class is first used, so a run
 * that points AppConfig.scheme and AppConfig.host elsewhere before that (or sets baseUrl) is heard.
 */
public final class ServerConfig {
	public static String baseUrl = AppConfig.scheme + AppConfig.host;
	public static String servicePath = "/services";
}
