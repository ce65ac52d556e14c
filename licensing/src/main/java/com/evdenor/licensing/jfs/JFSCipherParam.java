/*
 * Supplies the fixed password TrueLicense uses to encrypt and decrypt license content, built at
 * construction from the long array.
 */
package com.evdenor.licensing.jfs;

import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.util.ObfuscatedString;

public class JFSCipherParam extends DefaultCipherParam {

    public JFSCipherParam() {
        super(new ObfuscatedString(new long[] {6533871117107590878L, -506725937879032674L, 210387705489654640L, -5856632338541983547L})
                .toString());
    }
    
}
