/*
 * Converts recorded call contexts into Invocation objects and moves Invocation collections to and
 * from JSON with one shared Jackson ObjectMapper. Each context is sent to a converter chosen by
 * the runtime type of the object it wraps: VMOMI InvocationContext to the VMOMI converter,
 * VapiInvocationContext to the VAPI converter; any other type is dropped. JSON failures are
 * logged, not thrown: parsing returns an empty list and serialising returns an empty string.
 */
package com.vmware.vise.vim.interceptors.converter;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vise.vim.interceptors.cache.ApiInterceptedContext;
import com.vmware.vise.vim.interceptors.format.Invocation;
import com.vmware.vise.vim.interceptors.vapi.VapiInvocationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApiConverterServiceImpl implements ApiConverterService {

   private static final Log _logger =
         LogFactory.getLog(ApiConverterServiceImpl.class);

   private final ObjectMapper _objectMapper = new ObjectMapper();
   private final JavaType _invocationJavaType;

   private final VmomiConverter _vmomiConverter;
   private final VapiConverter _vapiConverter;

   /**
    * Constructs the ApiConverterServiceImpl
    * @param vmomiConverter provides the way to convert VMOMI API calls to
    *          {@link Invocation} data
    * @param vapiConverter provides the way to convert VAPI API calls to
    *          {@link Invocation} data
    */
   public ApiConverterServiceImpl(VmomiConverter vmomiConverter, VapiConverter vapiConverter) {
      super();
      this._vmomiConverter = vmomiConverter;
      this._vapiConverter = vapiConverter;

      // With field visibility set to ANY, Jackson reads and writes the fields of Invocation
      // directly, including non-public ones, without needing getters or setters.
      this._objectMapper.setVisibility(PropertyAccessor.FIELD,
            JsonAutoDetect.Visibility.ANY);
      // ALWAYS keeps null fields in the output; for example, an argument built by
      // buildNullArgument is written with "args":null.
      this._objectMapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);

      // Built once so that readValue returns a Collection of Invocation rather than a list of
      // plain maps.
      _invocationJavaType = _objectMapper.getTypeFactory()
         .constructCollectionType(Collection.class, Invocation.class);
   }


   @Override
   public Collection<Invocation> convert(Collection<ApiInterceptedContext> contexts) {
      // A null input becomes an empty list, which convertToJson writes as "[]".
      if(contexts == null) {
         return Collections.emptyList();
      }

      // The result can be shorter than the input, because contexts with no matching converter, or
      // for which the converter returns null, are skipped.
      Collection<Invocation> result = new ArrayList<>(contexts.size());
      for(ApiInterceptedContext apiContext : contexts) {
         ApiConverter converter = getApiConverter(apiContext);
         if (converter != null) {
            Invocation invocation = converter.convert(apiContext);
            if (invocation != null) {
               result.add(invocation);
            }
         }
      }

      return result;
   }


   @Override
   public Collection<Invocation> convert(String contexts) {
      try {
          // Malformed JSON or a shape that does not match Invocation throws here and ends in the
          // empty list below.
          return _objectMapper.readValue(contexts, _invocationJavaType);
      } catch(Exception exp) {
         _logger.error("Cannot convert json to invocation objects: ", exp);
      }

      return Collections.emptyList();
   }


   @Override
   public String convertToJson(Collection<Invocation> contexts) {
      // This default is what is returned when serialisation fails.
      String recordedApiCallsAsString = "";
      try {
         recordedApiCallsAsString = _objectMapper.writeValueAsString(contexts);
      } catch(Exception exp) {
         _logger.error("Cannot convert recorded invocation objects to a string: ", exp);
      }

      return recordedApiCallsAsString;
   }

   // choose the corresponding converter
   private ApiConverter getApiConverter(ApiInterceptedContext apiContext) {
      // A null wrapped context matches neither type check, so it gets no converter and is skipped.
      final Object context = apiContext.getContext();

      if (context instanceof InvocationContext) {
         return _vmomiConverter;
      }
      if (context instanceof VapiInvocationContext) {
         return _vapiConverter;
      }
      return null;
   }
}
