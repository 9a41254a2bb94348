/*
 * Records each VMOMI call as it begins by giving its InvocationContext to the shared recording
 * service. Completion is ignored, so a call is recorded at its start whatever its completion
 * status turns out to be.
 */
package com.vmware.vise.vim.interceptors;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vise.vim.interceptors.record.ApiRecordingService;

public class VmomiRecordingInterceptor implements InvocationInterceptor {

   private final ApiRecordingService _recordingService;

   /**
    * Constructs the VmomiRecordingInterceptor
    * @param recordingService service that is used to record all intercepted
    *           context
    */
   public VmomiRecordingInterceptor(ApiRecordingService recordingService) {
      super();
      _recordingService = recordingService;
   }

   @Override
   public void beginInvocation(InvocationContext invocationContext) {
      _recordingService.record(invocationContext);
   }

   @Override
   public void completeInvocation(InvocationContext invocationContext,
         boolean completionStatus) {
      //nothing to do
   }
}
