/*
 * Lists the translation target languages, each paired with the lowercase hyphenated identifier
 * that getLanguage returns.
 */
package com.vmware.vise.vim.interceptors.translation;

public enum SupportedTranslationLanguages {
   POWER_CLI("power-cli"),
   VRO_WORKFLOW_JAVASCRIPT("vro-workflow-javascript"),
   PYTHON("python"),
   GOLANG("go-lang");

   private final String _language;

   SupportedTranslationLanguages(String language) {
      _language = language;
   }

   public String getLanguage() {
      return _language;
   }

}
