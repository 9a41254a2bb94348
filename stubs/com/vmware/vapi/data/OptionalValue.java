/*
 * Stand-in for the vAPI runtime library: an optional value, whose value is null when unset.
 * Written from its callers in this module.
 */
package com.vmware.vapi.data;

/**
 * Holds an optional value, whose value is null when unset.
 */
public class OptionalValue implements DataValue {

   private final DataValue _value;

   public OptionalValue(DataValue value) {
      _value = value;
   }

   /**
    * @return the value
    */
   public DataValue getValue() {
      return _value;
   }
}
