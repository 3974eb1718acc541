package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import jp.co.velralio.advop.personalization.common.CertificationStatus;
import stubs.device.Device;

/** The current user's hash while the auth service does not answer: the certification state does not come. */
public class UserHashBusyTest extends DeviceTest {

    @Override
    protected Device createDevice() {
        return new Device(false);
    }

    @Test
    public void withoutCertificationStateTheAnswerIsBusy() {
        assertEquals(-3, UserHashTest.askHash(device, CLIENT).code);
    }

    @Test
    public void withoutCertificationStateNoFunctionIsPermitted() {
        assertFalse(CertificationStatus.getInstance().hasPermission(CertificationStatus.AUTH_LIMIT_FUNC_SDKJ, 1));
    }
}
