/*
 * Keeps a linear list of visited URLs with a cursor for back and forward navigation. add appends
 * after the cursor and first discards any forward entries. getUrlAt clamps an index into range and
 * moves the cursor there, so goBack, goForward and go all navigate simply by reading. Access to
 * the list is synchronized on the list itself, while currentIndex and canGoBack read the cursor
 * without locking.
 */
package com.dormelio.browser.macosx;

import java.util.ArrayList;
import java.util.List;

public class BrowserHistory
{
   private List<String> history = new ArrayList<String>();
   private int currentIdx = 0;
   
   public BrowserHistory()
   {
      super();
   }
   
   public int currentIndex()
   {
      return currentIdx;
   }
   
   public String getCurrentUrl()
   {
      return getUrlAt(currentIdx);
   }
   
   /**
    * Side effect: the cursor moves to the returned entry. Out-of-range indexes clamp, e.g. with 3
    * entries getUrlAt(7) returns entry 2 and getUrlAt(-1) returns entry 0; an empty history
    * returns an empty string.
    */
   public String getUrlAt(int index)
   {
      synchronized (history)
      {
         if (history.isEmpty()) {
            currentIdx = 0;
            return "";
         }
         int returnIdx = 0;
         if (index < 0)
            returnIdx = 0;
         else if (index >= history.size())
            returnIdx = (history.size()-1);
         else
            returnIdx = index;
         
         currentIdx = returnIdx;
         return history.get(returnIdx);
      }
   }
   
   public void add(String url)
   {
      // Null and any URL containing about:blank are never recorded.
      if ((url == null) || (url.contains("about:blank")))
         return;
      synchronized (history)
      {
         if (history.isEmpty()) {
            history.add(url);
            currentIdx = 0; 
            return;
         } 
         
         // Adding the URL already at the cursor changes nothing.
         if (history.get(currentIdx).equals(url))
            return;
         
         // Example: with history [a,b,c] and the cursor at 0 after goBack(2), add(d) clears b and
         // c, giving [a,d] with the cursor at 1.
         if (currentIdx < (history.size()-1)) {
            history.subList(currentIdx+1, history.size()).clear();
         }
         
         history.add(url);
         currentIdx = (history.size()-1);
      }
   }
   
   public void clear()
   {
      synchronized (history)
      {
         history.clear();
         currentIdx = 0;
      }
   }
   
   public String goBack(int count)
   {
      return getUrlAt(currentIdx-count);
   }
   
   public String goForward(int count)
   {
      return getUrlAt(currentIdx+count);
   }
   
   public String go(int count)
   {
      // Negative counts go back, e.g. go(-2) is goBack(2); zero returns the current URL without
      // moving the cursor.
      if (count < 0)
         return goBack(count * -1);
      else if (count > 0)
         return goForward(count);
      else
         return getCurrentUrl();
   }
   
   public boolean canGoBack()
   {
      return (currentIdx > 0);
   }
   
   public boolean canGoForward()
   {
      synchronized (history)
      {
         return (currentIdx < (history.size()-1));
      }
    
   }
   
   public String toString()
   {
      String reply = "";
      synchronized (history)
      {
         reply += "\n--------------------------\n";
         for (int i=0; i<history.size(); i++) {
            String padding = " ";
            // The current entry is marked with an asterisk.
            if (i == currentIdx)
               padding = "*";
            reply += ("\t" + padding+"["+i+"] "+history.get(i) +"\n");
         }
         reply += "--------------------------\n";
      }
         
      return reply;
   }
   
   public boolean isEmpty()
   {
      synchronized (history)
      {
         return history.isEmpty();
      }
   }
}
