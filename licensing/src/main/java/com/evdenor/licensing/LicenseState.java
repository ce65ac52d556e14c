/*
 * Possible results of checking a license, from absent to mismatched limits.
 */
package com.evdenor.licensing;

public enum LicenseState {
    NONE,
    VALID,
    VALID_SUPPORT_EXPIRED,
    EXPIRED,
    WRONG_SERVER_ID,
    WRONG_MAX_USERS_COUNT;
}
