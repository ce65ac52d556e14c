/*
 * Checks the licence path of FieldSecurityManager when no licence is stored. The state reads NONE
 * with a null licence, and updateLicenseData rejects a Base64-encoded text with an exception
 * carrying a message. Afterwards the state is still NONE and the settings keep an empty raw
 * licence.
 */
package com.evdenor.jira.fieldsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.atlassian.jira.ComponentManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.licensing.LicenseState;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

/** With no JFS key here the licence state is NONE and a pasted licence is refused. */
public class LicenseStateTest {

	@Test
	public void noLicenseAndAPastedOneIsRefusedKeepingTheState() throws Exception {
		StandInFixture.start();
		FieldSecurityManager manager = StandInFixture.manager();
		FieldSecuritySettings settings = ComponentManager.getOSGiComponentInstanceOfType(FieldSecuritySettings.class);
		assertEquals(LicenseState.NONE, manager.isValidLicense());
		assertNull(manager.getLicense());
		try {
			manager.updateLicenseData(new String(Base64.encodeBase64("a pasted licence".getBytes())));
			fail("a licence no JFS key signed is refused");
		} catch (Exception e) {
			assertNotNull(e.getMessage());
		}
		assertEquals(LicenseState.NONE, manager.isValidLicense());
		// The refused licence must not be written to the settings, so the raw data stays the empty
		// string.
		assertEquals("", settings.getLicenseRawData());
	}
}
