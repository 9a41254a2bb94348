package com.vmware.vise.vim.interceptors.converter;

import com.vmware.vise.vim.interceptors.cache.ApiInterceptedContext;
import com.vmware.vise.vim.interceptors.format.Invocation;

import java.util.Collection;

/**
 * API that provides functionality to convert recorded API calls in
 * {@link ApiInterceptedContext} to {@link Invocation} objects.
 */
public interface ApiConverterService {

   /**
    * Return {@link Invocation} objects generated from <code>contexts</code>
    * @param contexts recorded API calls
    * @return {@link Invocation} object
    */
   Collection<Invocation> convert(Collection<ApiInterceptedContext> contexts);

   /**
    * Generate collection with {@link Invocation} from string representation
    * of the invocations.
    * @param contexts JSON  representation of {@link Invocation} objects
    * @return collection with {@link Invocation} objects
    */
   Collection<Invocation> convert(String contexts);

   /**
    * Convert {@link Invocation} object into JSON representation
    * @param contexts collection with {@link Invocation} objects
    * @return JSON representation of the input {@link Invocation} collection,
    *    or empty string if JSON cannot be generated
    */
   String convertToJson(Collection<Invocation> contexts);

}
