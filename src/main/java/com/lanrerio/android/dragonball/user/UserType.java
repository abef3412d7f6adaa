package com.lanrerio.android.dragonball.user;

/**
 * UserAuthorityInfo saves this by ordinal and reads 0 when absent, so keep GUEST first and keep
 * the order.
 */
public enum UserType {
    /**
     * Not authorized
     */
    GUEST,
    /**
     * Was authorized
     */
    USER
}
