/*
 * Stand-in for the vAPI runtime library: a string value.
 * Written from its callers in this module.
 */
package com.vmware.vapi.data;

/**
 * Holds a string value.
 */
public class StringValue implements DataValue {

   private final String _value;

   public StringValue(String value) {
      _value = value;
   }

   /**
    * @return the value
    */
   public String getValue() {
      return _value;
   }
}
