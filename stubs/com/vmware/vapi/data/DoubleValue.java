/*
 * Stand-in for the vAPI runtime library: a floating point value.
 * Written from its callers in this module.
 */
package com.vmware.vapi.data;

/**
 * Holds a floating point value.
 */
public class DoubleValue implements DataValue {

   private final double _value;

   public DoubleValue(double value) {
      _value = value;
   }

   /**
    * @return the value
    */
   public double getValue() {
      return _value;
   }
}
