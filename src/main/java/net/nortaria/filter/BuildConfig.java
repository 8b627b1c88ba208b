package net.nortaria.filter;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "net.nortaria.filter";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 6;
	public static final String VERSION_NAME = "0.3.2";
	public static final String AUTH_URL = "https://203.0.113.12:8443";
	public static final String RULES_URL = "https://filter-rules.example/rules/adblock.yaml?v=2";
}
