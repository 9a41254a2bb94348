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
   private final Map<String, DataValue> _fields;

   /**
    * @param name the structure name
    * @param fields the fields, in the order of the map
    */
   public StructValue(String name, Map<String, DataValue> fields) {
      _name = name;
      _fields = new LinkedHashMap<>(fields);
   }

   /**
    * @return the structure name, e.g. com.vmware.vapi.std.dynamic_id
    */
   public String getName() {
      return _name;
   }

   /**
    * @return the field names, in the order they were given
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
