/*
 * Holds one tenant's ID, user ID and password nested under a single tenant field.
 */
package jp.co.velralio.advop.personalization.db.resource;

public class Tenant {

	public TenantInfo tenant;

	public static class TenantInfo {
		public String tenantId;
		public String userId;
		public String password;
	}
}
