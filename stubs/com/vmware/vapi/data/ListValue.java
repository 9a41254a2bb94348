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

   private final List<DataValue> _list;

   public ListValue(List<DataValue> list) {
      _list = new ArrayList<>(list);
   }

   /**
    * @return the values, in their order
    */
   public List<DataValue> getList() {
      return _list;
   }
}
