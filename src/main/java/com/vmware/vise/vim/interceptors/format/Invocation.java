/*
 * Plain data holders describing one intercepted API call: its method, a tree of arguments, the
 * result, the protocol and endpoint it went through, extra data and the invoked object. Every
 * field is public and mutable, and the classes have no logic of their own.
 */
package com.vmware.vise.vim.interceptors.format;

import java.util.Map;

public class Invocation {

   public static class Method {
      public String name;
      public AttributeType[] attributes;
      public String returnType;
   }

   public enum AttributeType {
      secret,
      readonly,
      internal,
      task,
      optional
   };

   public static class Argument {
      public String name;
      public String type;
      public String value;
      /**
       * Nested arguments, so a structured value can form a tree of Argument objects.
       */
      public Argument[] args;
      public AttributeType[] attributes;
   }

   public static class Endpoint {
      public String url;
   }

   public enum MiddlewareType {
      vmomi,
      vapi
   }

   public static class ExecutionContext {
      public ExecutionContext() {}
      /**
       * Lets the protocol and endpoint be set in one step. The no-argument constructor leaves both
       * null.
       */
      public ExecutionContext(MiddlewareType protocol, Endpoint endpoint) {    
         this.protocol = protocol;
         this.endpoint = endpoint;
      }
      public MiddlewareType protocol;
      public Endpoint endpoint;
   }

   public Method method;
   public Argument[] args;
   public Object result;
   public ExecutionContext executionContext;
   /**
    * Free-form extra data, with keys and values of any type.
    */
   public Map<Object, Object> additionalData;
   public InvocationObject invokedObject;
}
