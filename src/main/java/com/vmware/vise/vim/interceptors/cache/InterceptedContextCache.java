package com.vmware.vise.vim.interceptors.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Provides thread safe cache for {@link ApiInterceptedContext} objects. Cached
 * data is bound to particular session.
 */
public class InterceptedContextCache {

   /**
    * One non-blocking queue per session id, so concurrent adds for a session keep their order
    * without locking.
    */
   private final Map<String, ConcurrentLinkedQueue<ApiInterceptedContext>>
         _cachedContext = new ConcurrentHashMap<>();

   /**
    * Read only by upperCacheLimitExceeded. add never enforces it, so a queue can grow past the
    * limit.
    */
   private final int _upperCachedItemPerSessionId;

   /**
    * Constructs the InterceptedContextCache
    * @param upperCachedItemPerSessionId the upper limit of the number of item
    *           stored per session id.
    */
   public InterceptedContextCache(int upperCachedItemPerSessionId) {
      super();
      this._upperCachedItemPerSessionId = upperCachedItemPerSessionId;
   }

   /**
    * Add new {@link ApiInterceptedContext} data for specific client session id
    * @param id the client session id
    * @param newApiCallContext the new API call context
    */
   public void add(String id, ApiInterceptedContext newApiCallContext) {
      if(id == null || newApiCallContext == null) {
         return;
      }

      ConcurrentLinkedQueue<ApiInterceptedContext> currentCachedItems =
            _cachedContext.get(id);
      if(currentCachedItems == null) {
         ConcurrentLinkedQueue<ApiInterceptedContext> emptyQueue =
               new ConcurrentLinkedQueue<>();
         // putIfAbsent settles a race between two first adds for the same id. It returns the queue
         // another thread installed, or null if this queue won.
         currentCachedItems = _cachedContext.putIfAbsent(id, emptyQueue);
         if(currentCachedItems == null) {
            // This thread's queue was installed.
            currentCachedItems = emptyQueue;
         }
      }

      currentCachedItems.add(newApiCallContext);
   }

   /**
    * Remove the data stored in the cache from the client session specified
    * by the client session id
    */
   public void remove(String id) {

      _cachedContext.remove(id);
   }


   /**
    * Return all {@link ApiInterceptedContext} objects for specific client
    * session id
    * @param id the client session id
    * @return collection with {@link ApiInterceptedContext} objects.
    */
   public Collection<ApiInterceptedContext> get(String id) {
      if(id == null) {
         return null;
      }

      ConcurrentLinkedQueue<ApiInterceptedContext> cachedItems =
            _cachedContext.get(id);
      if(cachedItems != null) {
         // Returns a snapshot copy, so callers can iterate while other threads keep adding.
         return new ArrayList<>(cachedItems);
      }

      return null;
   }

   /**
    * Take out all {@link ApiInterceptedContext} objects of specific client session id. Each item
    * is taken once, so items added meanwhile stay for the next call.
    * @param id the client session id
    * @return collection with the {@link ApiInterceptedContext} objects taken, in the order they
    *    were added.
    */
   public Collection<ApiInterceptedContext> take(String id) {
      Collection<ApiInterceptedContext> takenItems = new ArrayList<>();
      ConcurrentLinkedQueue<ApiInterceptedContext> cachedItems = _cachedContext.get(id);
      ApiInterceptedContext item;
      while (cachedItems != null && (item = cachedItems.poll()) != null) {
         takenItems.add(item);
      }
      return takenItems;
   }


   /**
    * Check if the number of items stored int the cache are  above specific
    * threshold
    * @param id the client session id
    * @return true if the number of items stored int the cache are  above specific
    * threshold, false otherwise.
    */
   public boolean upperCacheLimitExceeded(String id) {
      ConcurrentLinkedQueue<ApiInterceptedContext> contextBySessionId =
            _cachedContext.get(id);

      // Strictly greater. With a limit of 100, the limit counts as exceeded only from the 101st
      // item.
      return (contextBySessionId != null)
            ? (contextBySessionId.size() > this._upperCachedItemPerSessionId)
            : false;
   }
}
