/*
 * Stand-in for the maker's vmomi binding library: a reference to a managed object on a server.
 * Written from its callers in this module.
 */
package com.vmware.vim.binding.vmodl;

/**
 * Names a managed object by its type and value, on the server with the given guid.
 */
public class ManagedObjectReference {

   private final String _type;
   private final String _value;
   private final String _serverGuid;

   public ManagedObjectReference(String type, String value, String serverGuid) {
      _type = type;
      _value = value;
      _serverGuid = serverGuid;
   }

   /**
    * @return the managed object type, e.g. Folder
    */
   public String getType() {
      return _type;
   }

   /**
    * @return the managed object id, e.g. group-d1
    */
   public String getValue() {
      return _value;
   }

   /**
    * @return the guid of the server that holds the object
    */
   public String getServerGuid() {
      return _serverGuid;
   }
}
