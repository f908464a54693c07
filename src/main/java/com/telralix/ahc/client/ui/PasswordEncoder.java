/*
 * Static, instance-free hashing that turns a password into the hex text put in a scan's security
 * property.
 */
package com.telralix.ahc.client.ui;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way encoding of a report password, so the scan carries it and the clear password stays on
 * this machine.
 */
public class PasswordEncoder {

  private PasswordEncoder() {
  }

  /**
   * The password's SHA-256 digest in hexadecimal.
   */
  public static String encode(final String password) {
    try {
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // Signum 1 keeps the digest positive, and %064x pads back leading zero bytes, so the result
      // is always 64 lowercase hex digits; a digest starting with byte 00 would otherwise lose two
      // digits.
      return String.format("%064x", new BigInteger(1, digest.digest(password.getBytes(StandardCharsets.UTF_8))));
    } catch (final NoSuchAlgorithmException e) {
      // Every Java platform has SHA-256.
      throw new IllegalStateException(e);
    }
  }
}
