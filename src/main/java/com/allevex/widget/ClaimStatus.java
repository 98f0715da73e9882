package com.allevex.widget;

/**
 * Where an account's claim stands; stored by name().
 */
enum ClaimStatus {
    AVAILABLE,
    PENDING_CONFIRMATION,
    ONGOING
}
