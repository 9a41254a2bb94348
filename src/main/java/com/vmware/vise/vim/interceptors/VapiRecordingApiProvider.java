package com.vmware.vise.vim.interceptors;

import com.vmware.vise.vim.interceptors.record.ApiRecordingService;
import com.vmware.vise.vim.interceptors.vapi.VapiInvocationContext;

/**
 * Entry point for vAPI calls. Each invocation context passed to invoke goes to the recording
 * service unchanged.
 */
public class VapiRecordingApiProvider {

   private final ApiRecordingService _recordingService;


   /**
    * Constructs the VapiRecordingApiProvider
    * <p>
    * @param recordingService the service to store intercepted context
    */
   public VapiRecordingApiProvider(ApiRecordingService recordingService) {
      super();
      _recordingService = recordingService;
   }


   /**
    * Intercept current invocation context.
    * @param invocationCtx the intercepted context.
    */
   public void invoke(VapiInvocationContext invocationCtx) {
      _recordingService.record(invocationCtx);
   }
}
