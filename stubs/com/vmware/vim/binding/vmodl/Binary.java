/*
 * Stand-in for the maker's vmomi binding library: a binary value. Written from its callers in
 * this module.
 */
package com.vmware.vim.binding.vmodl;

/**
 * Holds the bytes of a binary value.
 */
public class Binary {

   private final byte[] _bytes;

   public Binary(byte[] bytes) {
      _bytes = bytes;
   }

   /**
    * @return the bytes, or null if the value has none
    */
   public byte[] asArray() {
      return _bytes;
   }
}
