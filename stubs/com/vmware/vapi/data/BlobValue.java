/*
 * Stand-in for the vAPI runtime library: a binary value.
 * Written from its callers in this module.
 */
package com.vmware.vapi.data;

/**
 * Holds a binary value.
 */
public class BlobValue implements DataValue {

   private final byte[] _value;

   public BlobValue(byte[] value) {
      _value = value;
   }

   /**
    * @return the value
    */
   public byte[] getValue() {
      return _value;
   }
}
