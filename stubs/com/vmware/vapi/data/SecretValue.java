/*
 * Stand-in for the vAPI runtime library: a secret value.
 * Written from its callers in this module.
 */
package com.vmware.vapi.data;

/**
 * Holds a secret, such as a password.
 */
public class SecretValue implements DataValue {

   private final char[] _value;

   public SecretValue(char[] value) {
      _value = value;
   }
}
