/*
 * Stand-in for the vAPI runtime library: a list value.
 * Written from its callers in this module.
 */
package com.vmware.vapi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of values.
 */
public class ListValue implements DataValue {

   private final List<DataValue> _list = new ArrayList<>();

   /**
    * Appends a value to the list.
    * @param value the value
    */
   public void add(DataValue value) {
      _list.add(value);
   }

   /**
    * @return the values, in the order they were added
    */
   public List<DataValue> getList() {
      return _list;
   }
}
