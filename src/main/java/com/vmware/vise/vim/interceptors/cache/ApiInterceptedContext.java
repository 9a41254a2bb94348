package com.vmware.vise.vim.interceptors.cache;

/**
 * Pairs a service id with the raw intercepted context. Both references are fixed at construction.
 */
public class ApiInterceptedContext {

   private final String _serviceId;
   private final Object _context;

   public ApiInterceptedContext(String id, Object context) {
      super();
      this._serviceId = id;
      this._context = context;
   }

   /**
    * @return the service Id for current context
    */
   public String getServiceId() {
      return _serviceId;
   }

   /**
    * @return the context
    */
   public Object getContext() {
      return _context;
   }
}
