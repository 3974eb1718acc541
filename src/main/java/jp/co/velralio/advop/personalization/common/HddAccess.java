package jp.co.velralio.advop.personalization.common;

/**
 * The users of the HDD. While any of them is between start() and end(), HddStatReceiver refuses
 * the monitor service's shutdown, sleep and offline asks.
 */
public enum HddAccess {
	PERSONALIZATION_SERVICE,
	PERSONALIZED_PROVIDER,
	PERSONALIZATION_ACL;

	private volatile boolean mIsAccessing = false;

	/**
	 * Marks this user busy. False, and nothing marked, where HDD access must not begin: the HDD is
	 * not ready, or a shutdown or sleep was already accepted.
	 */
	public boolean start() {
		synchronized (HddAccess.class) {
			if (HddStatus.getInstance().isHddReady() != HddStatus.eIsHddReady.READY) {
				return false;
			}
			mIsAccessing = true;
			return true;
		}
	}

	public void end() {
		mIsAccessing = false;
	}

	public static boolean isHddAccessing() {
		for (HddAccess access : values()) {
			if (access.mIsAccessing) {
				return true;
			}
		}
		return false;
	}
}
