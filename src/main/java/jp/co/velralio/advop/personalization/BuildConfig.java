package jp.co.velralio.advop.personalization;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
