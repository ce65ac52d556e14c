/*
 * License kinds; License persists them by name, so renaming one breaks stored rows.
 */
package com.evdenor.licensing;

public enum LicenseType {
    EVALUATION,
    COMMERCIAL
}
