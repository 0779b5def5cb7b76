/*
 * Serves drawables by URL from an in-memory cache and fetches cache misses on up to three
 * ImageLoadThread workers. getDrawable returns the cached image or the placeholder, queues each
 * miss and starts a worker if fewer than three are running. Workers take URLs through nextUrl and
 * hand results to onImageLoaded, which caches them and posts a message to every registered
 * Handler. A worker leaves through onFinished, which frees its slot. Each shared list is guarded
 * by locking on the list itself.
 */
package com.bytedance.bdtracker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.util.ArrayList;

public class ImageLoader implements ImageLoadThread.ImageLoadListener {
   ArrayList<NotificationItem> listeners = new ArrayList<>();
   private int rangeStart = 0;
   /**
    * rangeStart and rangeSize bound the list positions that nextUrl serves. The defaults 0 and
    * Integer.MAX_VALUE admit any non-negative position without overflowing the sum.
    */
   private int rangeSize = Integer.MAX_VALUE;
   private final ArrayList<PendingRequest> pendingRequests = new ArrayList<>();
   private final ArrayList<WorkerSlot> activeWorkers = new ArrayList<>();
   private DrawableCache memoryCache = null;
   private Drawable placeholder = null;
   private Context context;

   public ImageLoader(Context context) {
      this.context = context;
      this.memoryCache = new DrawableCache();
      this.placeholder = null;
   }

   public void addListener(Handler handler, int what) {
      NotificationItem item = new NotificationItem();
      item.handler = handler;
      item.what = what;
      synchronized(this.listeners) {
         this.listeners.add(item);
      }
   }

   public void removeListener(Handler handler) {
      synchronized(this.listeners) {
         for(NotificationItem item : this.listeners) {
            if(item.handler == handler) {
               // Returning right after the removal keeps the loop from stepping over a list it has
               // just changed. Only the first entry for this handler is removed per call.
               this.listeners.remove(item);
               return;
            }
         }
      }
   }

   private void notifyListeners(int arg1, int arg2, Object obj) {
      synchronized(this.listeners) {
         for(NotificationItem item : this.listeners) {
            item.handler.sendMessage(item.handler.obtainMessage(item.what, arg1, arg2, obj));
         }
      }
   }

   public Drawable getDrawable(String url, int position) {
      if(url == null) {
         return this.placeholder;
      }

      Drawable drawable;
      synchronized(this.memoryCache) {
         drawable = this.memoryCache.get(url);
      }

      if(drawable == null) {
         drawable = this.placeholder;
         this.enqueueRequest(url, position);
         synchronized(this.activeWorkers) {
            // The worker count is checked only on a cache miss, so a freed slot is refilled on the
            // next miss.
            if(this.activeWorkers.size() < 3) {
               WorkerSlot slot = new WorkerSlot();
               slot.worker = new ImageLoadThread(this.context, this);
               slot.lastUrl = "";
               this.activeWorkers.add(slot);
               slot.worker.start();
            }
         }
      }

      return drawable;
   }

   private void enqueueRequest(String url, int position) {
      synchronized(this.activeWorkers) {
         for(WorkerSlot slot : this.activeWorkers) {
            // A URL that some worker has most recently taken counts as in flight, so it is not
            // queued again.
            if(slot.lastUrl.equals(url)) {
               return;
            }
         }
      }

      synchronized(this.pendingRequests) {
         for(PendingRequest request : this.pendingRequests) {
            if(request.url.equals(url)) {
               return;
            }
         }

         this.pendingRequests.add(new PendingRequest(url, position));
      }
   }

   @Override
   public synchronized String nextUrl(ImageLoadThread thread) {
      PendingRequest request;
      synchronized(this.pendingRequests) {
         request = null;
         while(this.pendingRequests.size() > 0) {
            request = this.pendingRequests.remove(0);
            // Example: with rangeStart 10 and rangeSize 5, positions 10 to 14 stop the loop. A
            // request at position 20 ahead of them is removed and dropped.
            if(request.position >= this.rangeStart && request.position < this.rangeStart + this.rangeSize) {
               break;
            }
         }
      }

      if(request == null) {
         return null;
      }

      synchronized(this.activeWorkers) {
         for(WorkerSlot slot : this.activeWorkers) {
            if(slot.worker == thread) {
               // enqueueRequest checks this recorded URL on the caller's slot to skip duplicates
               // of loads already in flight.
               slot.lastUrl = request.url;
               break;
            }
         }
      }

      return request.url;
   }

   @Override
   public void onImageLoaded(String url, Drawable drawable) {
      synchronized(this.memoryCache) {
         this.memoryCache.put(url, drawable);
      }

      // The URL is not sent, so a handler learns only that some image has just been cached.
      this.notifyListeners(1, 0, 0);
   }

   @Override
   public void onFinished(ImageLoadThread thread, int result) {
      synchronized(this.activeWorkers) {
         for(WorkerSlot slot : this.activeWorkers) {
            if(slot.worker == thread) {
               // Removing the slot lets getDrawable start a new worker on the next miss.
               this.activeWorkers.remove(slot);
               break;
            }
         }
      }
   }

   @Override
   public boolean isCancelled() {
      // The loader never asks its workers to stop.
      return false;
   }

   class PendingRequest {
      String url;
      int position;

      public PendingRequest(String url, int position) {
         this.url = url;
         this.position = position;
      }
   }

   class WorkerSlot {
      ImageLoadThread worker;
      String lastUrl;
   }

   public class NotificationItem {
      Handler handler;
      int what;
   }
}
