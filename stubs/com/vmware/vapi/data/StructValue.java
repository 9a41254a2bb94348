/*
 * Stand-in for the vAPI runtime library: a structure value.
 * Written from its callers in this module.
 */
package com.vmware.vapi.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds the named fields of a structure.
 */
public class StructValue implements DataValue {

   private final String _name;
   private final Map<String, DataValue> _fields = new LinkedHashMap<>();

   public StructValue(String name) {
      _name = name;
   }

   /**
    * @return the structure name, e.g. com.vmware.vapi.std.dynamic_id
    */
   public String getName() {
      return _name;
   }

   /**
    * Sets a field.
    * @param fieldName the field name
    * @param value the field value
    */
   public void setField(String fieldName, DataValue value) {
      _fields.put(fieldName, value);
   }

   /**
    * @return the field names, in the order the fields were first set
    */
   public Set<String> getFieldNames() {
      return _fields.keySet();
   }

   /**
    * @param fieldName the field name
    * @return the field value, or null if the field is not set
    */
   public DataValue getField(String fieldName) {
      return _fields.get(fieldName);
   }
}
