/*
 * Stand-in for the vAPI runtime library: a boolean value.
 * Written from its callers in this module.
 */
package com.vmware.vapi.data;

/**
 * Holds a boolean value.
 */
public class BooleanValue implements DataValue {

   private final boolean _value;

   public BooleanValue(boolean value) {
      _value = value;
   }

   /**
    * @return the value
    */
   public boolean getValue() {
      return _value;
   }
}
