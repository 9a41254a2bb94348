package com.vmware.vise.vim.interceptors.translation;

import com.vmware.vise.vim.interceptors.format.Invocation;

import java.util.Collection;

/**
 * Exposes API Translation service functionality.
 */
public interface ApiTranslationService {

   /**
    * Translates a collection of API invocations into a scriptable format.
    * @param invocationContexts
    *        Contains recorded invocations.
    * @param options
    *        Target language and whether a service connection method is generated.
    *        Defaults are used when null.
    */
   String translate(Collection<Invocation> invocationContexts, ApiTranslationOptions options);
}
