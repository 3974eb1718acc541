package jp.co.velralio.advop.personalization;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stubs.device.Device;

/** J12 while the auth service does not answer: the certification state does not come. */
public class UserHashBusyTest extends DeviceTest {

    @Override
    protected Device createDevice() {
        return new Device(false);
    }

    @Test
    public void withoutCertificationStateTheAnswerIsBusy() {
        assertEquals(-3, UserHashTest.askHash(device, CLIENT).code);
    }
}
