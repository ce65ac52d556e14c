/*
 * Bundles the JFS subject, the given key store settings and JFSCipherParam for LicenseManager,
 * passing null for the preferences node.
 */
package com.evdenor.licensing.jfs;

import com.evdenor.licensing.LicensingUtils;

import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.KeyStoreParam;

public class JFSLicenseParam extends DefaultLicenseParam {

    public JFSLicenseParam(KeyStoreParam keyStoreParam) {
        super(LicensingUtils.JFS_SUBJECT, null, keyStoreParam, new JFSCipherParam());
    }
}
