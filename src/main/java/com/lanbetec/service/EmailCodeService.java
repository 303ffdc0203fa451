/*
 * Declares saving, checking and clearing of per-email codes, including removal of expired ones.
 */
package com.lanbetec.service;

public interface EmailCodeService {

    void saveEmailCode(String email, String code);

    boolean validateEmailCode(String email, String code);

    void clearExpiredCodes();

    void clearEmailCode(String email);
}
