package com.vmware.vise.vim.interceptors;

/**
 * Exposes the single interceptor that records VMOMI calls for code capture.
 */
public interface ApiRecordingInterceptorProvider {

   /**
    * Returns the VMOMI-related interceptor {@link VmomiRecordingInterceptor}
    * @return the interceptor for VMOMI-related calls
    */
   VmomiRecordingInterceptor getVmomiRecordingInterceptor();
}
