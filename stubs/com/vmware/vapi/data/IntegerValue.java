/*
 * Stand-in for the vAPI runtime library: an integer value.
 * Written from its callers in this module.
 */
package com.vmware.vapi.data;

/**
 * Holds an integer value.
 */
public class IntegerValue implements DataValue {

   private final long _value;

   public IntegerValue(long value) {
      _value = value;
   }

   /**
    * @return the value
    */
   public long getValue() {
      return _value;
   }
}
