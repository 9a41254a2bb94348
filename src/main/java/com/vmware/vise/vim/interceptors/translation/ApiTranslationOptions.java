package com.vmware.vise.vim.interceptors.translation;

public class ApiTranslationOptions {
   // When null, it is decided from the recorded invocations.
   public Boolean generateVcConnectionMethod = null;

   /**
    * The service picks its translator by an exact match on this string.
    */
   public String language = SupportedTranslationLanguages.POWER_CLI.getLanguage();
}
