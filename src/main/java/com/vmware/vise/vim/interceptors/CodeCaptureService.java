package com.vmware.vise.vim.interceptors;

import com.vmware.vise.vim.interceptors.record.ServiceInfo;
import com.vmware.vise.vim.interceptors.translation.ApiTranslationOptions;

import java.util.List;

/**
 * Controls code capture per client session. It starts and stops recording, reports whether
 * recording is running, returns the recorded calls as JSON and translates them. The implementation
 * treats a null or blank session id as no session.
 */
public interface CodeCaptureService {

   /**
    * Start the code capturing for specific client session id
    * @param clientSessionId the client session id
    * @param serviceInfos contains basic service ids
    * @return true if successfully start, false otherwise.
    */
   boolean start(String clientSessionId, List<ServiceInfo> serviceInfos);


   /**
    * Stop the code capturing for specific client session id
    * @param clientSessionId the client session id
    * @return true if successfully stop, false otherwise.
    */
   boolean stop(String clientSessionId);


   /**
    * Check if the code capturing for specific client session id is in progress
    * @param clientSessionId the client session id
    * @return true if the code capturing for specific client session id is in
    *    progress, false otherwise.
    */
   boolean isInProgress(String clientSessionId);

   /**
    * Collect all recorded data for specific client session id
    * @param clientSessionId the client session id
    * @return collected data as a json string
    */
   String retrieveRecordedData(String clientSessionId);


   /**
    * Translate the recorded API calls in the specified output format
    * @param clientSessionId the client session id
    * @param recordedApiCalls the recorded API calls
    * @param translationOptions provide the way and the type of output
    * @return the recorded API calls in specified format.
    */
   String translateRecordedApiCalls(String clientSessionId,
         String recordedApiCalls, ApiTranslationOptions translationOptions);
}
