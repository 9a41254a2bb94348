/*
 * Turns a collection of recorded invocations into one script string framed by start and end banner
 * comments. translate picks a language-specific Translator from options.language, then decides
 * whether to emit a service connection method; when the option is unset, it emits one only if the
 * invocations target more than one vcInstanceUuid. It then appends each invocation's translation
 * and, finally, puts the translator's imports ahead of the body. The derived connection flag is
 * written back into the options object the caller passed in.
 */
package com.vmware.vise.vim.interceptors.translation;

import com.vmware.vise.vim.interceptors.format.Invocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ApiTranslationServiceImpl implements ApiTranslationService {
   private static final String START_SCRIPT_COMMENT =
         "#----------------- Start of code capture -----------------\n\n";
   private static final String END_SCRIPT_COMMENT =
         "\n#----------------- End of code capture -----------------";

   @Override
   public String translate(Collection<Invocation> invocationContexts,
                           ApiTranslationOptions options) {
      // With no options, the defaults apply: PowerCLI, and the connection flag is derived below.
      if (options == null) {
         // Ensure options initiated.
         options = new ApiTranslationOptions();
      }

      List<String> importStatements = new ArrayList<>();
      StringBuilder scriptBody = new StringBuilder();
      // An empty or null collection, or an unsupported language (null translator), yields only the
      // two banners with nothing between them.
      if (invocationContexts != null && invocationContexts.size() > 0) {
         Translator translator = getTranslator(options.language);
         if (translator != null) {
            if (options.generateVcConnectionMethod == null) {
               // This mutates the caller's options, so a reused options object keeps the derived
               // value on later calls.
               options.generateVcConnectionMethod = multipleServiceRecorded(invocationContexts);
            }

            if (options.generateVcConnectionMethod) {
               scriptBody.append(translator.generateServiceConnectionMethod());
            }

            for (Invocation invocation : invocationContexts) {
               String translation = translator.translate(invocation, options);
               scriptBody.append(translation);
               // Empty translations get no newline, so invocations a translator skips leave no
               // blank lines.
               if (!translation.isEmpty()) {
                  scriptBody.append("\n");
               }
            }

            // Imports are read only after every invocation has gone through the translator.
            importStatements = translator.getImports();
         }
      }


      StringBuilder translatedResult = new StringBuilder();
      translatedResult.append(START_SCRIPT_COMMENT);
      if (importStatements != null && !importStatements.isEmpty()) {
         translatedResult.append(String.join("\n", importStatements));
         translatedResult.append("\n\n");
      }
      translatedResult.append(scriptBody);
      translatedResult.append(END_SCRIPT_COMMENT);

      return translatedResult.toString();
   }

   private Translator getTranslator(String language) {
      if (SupportedTranslationLanguages.POWER_CLI.getLanguage().equals(language)) {
         return new PowerCliTranslator();
      } else if (SupportedTranslationLanguages.VRO_WORKFLOW_JAVASCRIPT.getLanguage()
            .equals(language)) {
         return new VroWorkflowJavaScriptTranslator();
      } else if (SupportedTranslationLanguages.PYTHON.getLanguage().equals(language)) {
         return new PythonTranslator();
      } else if (SupportedTranslationLanguages.GOLANG.getLanguage().equals(language)) {
         return new GoTranslator();
      }
      return null;
   }

   /**
    * Each later uuid is compared with the first one, and the method returns true at the first
    * difference. For uuids A, A, B it returns true at B. If the first uuid is null, the result is
    * false whatever follows, e.g. null then A.
    */
   private boolean multipleServiceRecorded(Collection<Invocation> recordedData) {
      if (recordedData != null && !recordedData.isEmpty()) {
         Iterator<Invocation> invocationsIterator = recordedData.iterator();
         String firstInvocationServiceId =  getVcInstanceUuid(invocationsIterator.next());
         while (invocationsIterator.hasNext()) {
            String currentInvocationServiceId = getVcInstanceUuid(invocationsIterator.next());
            if (firstInvocationServiceId != null
                  && !firstInvocationServiceId.equals(currentInvocationServiceId)) {
               return true;
            }
         }
         return false;
      } else {
         return false;
      }
   }

   private String getVcInstanceUuid(Invocation invocation) {
      if (invocation != null && invocation.invokedObject != null) {
         return invocation.invokedObject.vcInstanceUuid;
      }

      return null;
   }
}
