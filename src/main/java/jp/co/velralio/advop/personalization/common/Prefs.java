package jp.co.velralio.advop.personalization.common;

/**
 * Keys of the settings in the default SharedPreferences. toString() gives the key, which is also
 * the key of the matching item on the preference screen.
 */
public enum Prefs {
	IS_FUNC_ENABLED,
	LOGGING_FUNC,
	LDAP_SERVER_ADDRESS,
	WHERE_DATA_SAVED,
	CLOUD_DOMAIN_NAME,
	CLOUD_TENANT_ID,
	CLOUD_TENANT_PASS,
	LAST_CHECKED_YEAR,
	LAST_CHECKED_MONTH,
}
