package com.quavitec.intelligent.privacy.sentinel.enums.profile;

/**
 * Sentinel verdict of a profile rule. AppProfileJobIntentService switches on the position:
 * ALLOW, BLOCK and QUARANTINE (1 to 3) map to the overlay engine, MALICIOUS (4) to the malicious
 * marker, so the order must stay as it is.
 */
public enum SentinelBlacklist {
    NA, ALLOW, BLOCK, QUARANTINE, MALICIOUS;
}
