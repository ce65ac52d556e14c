/*
 * Round-trips a License through LicensingUtils.serialize and deserialize and checks that licensee,
 * server id, product code, type and support end come back unchanged.
 */
package com.evdenor.licensing;

import static org.junit.Assert.assertEquals;

import com.evdenor.licensing.data.License;
import com.evdenor.licensing.data.Product;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class LicensingUtilsTest {

	@Test
	public void aLicenseSurvivesSerialisation() throws Exception {
		Product product = new Product();
		product.setCode("JFS-25");
		License license = new License();
		license.setProduct(product);
		// The name contains &, < and >, so the round trip must bring back characters that markup
		// formats escape.
		license.setLicenseeName("Evdenor & Co <test>");
		license.setServerId("BX7K-2Q9P-HT4A-J8WM");
		license.setLicenseType(LicenseType.COMMERCIAL);
		license.setLicenseGeneratedAt(new Date(1325376000000L));
		license.setSupportedFor(Calendar.YEAR, 1);

		License read = LicensingUtils.deserialize(LicensingUtils.serialize(license));

		assertEquals("Evdenor & Co <test>", read.getLicenseeName());
		assertEquals("BX7K-2Q9P-HT4A-J8WM", read.getServerId());
		assertEquals("JFS-25", read.getProduct().getCode());
		assertEquals(LicenseType.COMMERCIAL, read.getLicenseType());
		// The support end is compared between the two licenses rather than with a fixed date, so
		// the check holds however setSupportedFor derives it.
		assertEquals(license.getSupportedTill(), read.getSupportedTill());
	}
}
