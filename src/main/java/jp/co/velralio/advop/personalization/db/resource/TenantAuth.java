/*
 * Flat record of a tenant's ID, user ID and password as public mutable fields.
 */
package jp.co.velralio.advop.personalization.db.resource;

public class TenantAuth {

	public String tenantId;
	public String userId;
	public String password;
}
