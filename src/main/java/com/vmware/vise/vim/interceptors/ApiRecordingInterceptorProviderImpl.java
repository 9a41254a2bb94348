package com.vmware.vise.vim.interceptors;

/**
 * Implementation of {@link ApiRecordingInterceptorProvider}
 */
public class ApiRecordingInterceptorProviderImpl implements
      ApiRecordingInterceptorProvider {

   private final VmomiRecordingInterceptor _vmomiInterceptor;

   /**
    * Constructs the ApiRecordingInterceptorProviderImpl
    * <p>
    * @param vmomiInterceptor the interceptor for recording intercepted VMOMI
    *           calls
    */
   public ApiRecordingInterceptorProviderImpl(VmomiRecordingInterceptor vmomiInterceptor) {
      super();
      _vmomiInterceptor = vmomiInterceptor;
   }

   @Override
   public VmomiRecordingInterceptor getVmomiRecordingInterceptor() {
      // Returns the instance given to the constructor, so every caller shares the same interceptor
      // and whatever it records.
      return _vmomiInterceptor;
   }
}
