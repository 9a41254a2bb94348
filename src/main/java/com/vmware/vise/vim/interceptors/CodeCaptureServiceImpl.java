/*
 * Runs a code capture for one client session by handing start, stop and status checks to the
 * recording service, turning recorded contexts into JSON through the converter service, and
 * turning that JSON back into invocations for the translation service. start calls stop first, so
 * a capture already running for the same session ends before a new one begins. Every method except
 * retrieveRecordedData treats a null or whitespace-only session id as having nothing recorded.
 * translateRecordedApiCalls drops the session's recorded objects only after translating, so the
 * recordings stay if translate throws.
 */
package com.vmware.vise.vim.interceptors;

import com.vmware.vise.vim.interceptors.cache.ApiInterceptedContext;
import com.vmware.vise.vim.interceptors.converter.ApiConverterService;
import com.vmware.vise.vim.interceptors.format.Invocation;
import com.vmware.vise.vim.interceptors.record.ApiRecordingService;
import com.vmware.vise.vim.interceptors.record.ServiceInfo;
import com.vmware.vise.vim.interceptors.translation.ApiTranslationOptions;
import com.vmware.vise.vim.interceptors.translation.ApiTranslationService;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation for {@link CodeCaptureService}
 */
public class CodeCaptureServiceImpl implements CodeCaptureService {

   private static final Log _logger =
         LogFactory.getLog(CodeCaptureServiceImpl.class);

   /**
    * Returned by translateRecordedApiCalls when either input is blank, instead of calling the
    * converter or translator.
    */
   private static final String EMPTY_STRING = "";

   private final ApiRecordingService _recordingService;
   private final ApiConverterService _converterService;
   private final ApiTranslationService _translationService;

   /**
    * Constructs the CodeCaptureServiceImpl
    * <p>
    * @param recordingService the service used to start/stop recording
    *        for current client session and to collect recorded data from it
    * @param converterService the service used to convert recorded data
    *        to {@link Invocation} object or back to JSON
    * @param translationService translation service
    */
   public CodeCaptureServiceImpl(ApiRecordingService recordingService,
                                 ApiConverterService converterService,
                                 ApiTranslationService translationService) {
      super();
      _recordingService = recordingService;
      _converterService = converterService;
      _translationService = translationService;
   }


   @Override
   public boolean start(String clientSessionId, List<ServiceInfo> serviceInfos) {
      // A whitespace-only id such as "  " also fails here, because isStringNullOrEmpty trims
      // first.
      if (isStringNullOrEmpty(clientSessionId)) {
         _logger.debug("Client session id is null or empty.");
         return false;
      }

      _logger.info("Starting code capture for current session.");

      //stop if old capture is running before starting new one.
      stop(clientSessionId);
      // The result comes from isInProgress rather than from start, so true means the recording
      // service reports the session as capturing afterwards.
      _recordingService.start(clientSessionId, serviceInfos);

      return _recordingService.isInProgress(clientSessionId);
   }


   @Override
   public boolean stop(String clientSessionId) {
      if (isStringNullOrEmpty(clientSessionId)) {
         _logger.debug("Client session id is null or empty.");
         return true;    // there is nothing to stop
      }

      _logger.info("Stopping code capture for current session.");
      _recordingService.stop(clientSessionId);

      // Success means the recording service no longer reports the session as in progress after
      // stop.
      return !isInProgress(clientSessionId);
   }


   @Override
   public boolean isInProgress(String clientSessionId) {
      if (isStringNullOrEmpty(clientSessionId)) {
         return false;
      }

      return _recordingService.isInProgress(clientSessionId);
   }


   @Override
   public String retrieveRecordedData(String clientSessionId) {

      // The id is not checked here and goes straight to the recording service.
      Collection<ApiInterceptedContext> recordedData =
            _recordingService.getRecordedObjects(clientSessionId);

      // A null collection becomes an empty list in ApiConverterServiceImpl, and contexts it cannot
      // convert are skipped.
      Collection<Invocation> invocations = _converterService.convert(recordedData);

      return _converterService.convertToJson(invocations);
   }


   @Override
   public String translateRecordedApiCalls(String clientSessionId,
                                           String recordedApiCalls,
                                           ApiTranslationOptions translationOptions) {
      // Both the session id and the JSON text must hold non-whitespace characters.
      if (isStringNullOrEmpty(clientSessionId) || isStringNullOrEmpty(recordedApiCalls)) {
         return EMPTY_STRING;
      }

      // JSON that cannot be parsed gives an empty collection, which is logged rather than thrown.
      Collection<Invocation> recordedInvocation = _converterService.convert(recordedApiCalls);

      String translation = _translationService.translate(recordedInvocation,
            translationOptions);

      //remove all api calls  for the clientSessionId
      _recordingService.removeRecordedObjects(clientSessionId);

      return  translation;
   }

   private boolean isStringNullOrEmpty(String obj) {
      // Trimming means a string made only of spaces or tabs counts as empty, so "  " returns true.
      return (obj == null) || (obj.trim().isEmpty());
   }

}
