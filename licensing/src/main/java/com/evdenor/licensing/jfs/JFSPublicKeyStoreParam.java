/*
 * Points TrueLicense at the key store resource next to this class under alias quis.jfs; the null
 * key password marks it as holding only a public key, enough to verify licenses.
 */
package com.evdenor.licensing.jfs;

import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.util.ObfuscatedString;

public class JFSPublicKeyStoreParam extends DefaultKeyStoreParam {

    public JFSPublicKeyStoreParam() {
        super(JFSPublicKeyStoreParam.class, "/quis.jfs.public.keystore", "quis.jfs",
                new ObfuscatedString(new long[] {4201348319907000738L, 3001791070949422030L, 5284883404275493694L, 311468832085949362L})
                        .toString(), null);
    }
    
}
