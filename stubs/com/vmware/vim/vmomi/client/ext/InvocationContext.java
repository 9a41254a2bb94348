/*
 * Stand-in for the vmomi client library: one invocation as the client hands it to an
 * InvocationInterceptor. Written from its callers in this module.
 */
package com.vmware.vim.vmomi.client.ext;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.core.types.ManagedMethod;

/**
 * A method called on a managed object, with its arguments and the binding it goes through.
 */
public class InvocationContext {

   private final ProtocolBinding _binding;
   private final ManagedObjectReference _moRef;
   private final ManagedMethod _method;
   private final Object[] _args;

   public InvocationContext(ProtocolBinding binding, ManagedObjectReference moRef,
         ManagedMethod method, Object[] args) {
      _binding = binding;
      _moRef = moRef;
      _method = method;
      _args = args;
   }

   /**
    * @return the binding whose session makes the call
    */
   public ProtocolBinding getBinding() {
      return _binding;
   }

   /**
    * @return the managed object the method is called on
    */
   public ManagedObjectReference getMoRef() {
      return _moRef;
   }

   /**
    * @return the called method
    */
   public ManagedMethod getMethod() {
      return _method;
   }

   /**
    * @return the arguments, in the order of the method's parameters
    */
   public Object[] getArgs() {
      return _args;
   }
}
