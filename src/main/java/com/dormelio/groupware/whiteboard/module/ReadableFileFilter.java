package com.dormelio.groupware.whiteboard.module;

import com.dormelio.groupware.whiteboard.AbstractWBFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter that filters based upon a collection of file filters. If any
 * file filter in the collection filters a file, it is accepted by this filter.
 * 
 */
public class ReadableFileFilter extends AbstractWBFileFilter
{
   /**
    * Collection of file filters that filter file.
    */
   private ArrayList filters = new ArrayList();

   /**
    * Create a file filter with the given description.
    */
   public ReadableFileFilter(String description)
   {
      // The "*.*" pattern only goes to the superclass; the accept method below decides acceptance.
      super(description, "*.*");
   }

   /**
    * Return <code>true</code> if any of the filters accept the file. {@inheritDoc}
    */
   public boolean accept(File file)
   {
      // An empty filter collection accepts no file.
      boolean retValue = false;

      // The lock is shared with add and remove, so the list cannot change during iteration.
      synchronized(filters)
      {
         Iterator itr = filters.iterator();
         while(itr.hasNext())
         {
            FileFilter fltr = (FileFilter)itr.next();
            if(fltr.accept(file))
            {
               retValue = true;
               break;
            }
         }
      }

      return retValue;
   }

   /**
    * Adds a filter to the set of choosable file filters. {@inheritDoc}
    */
   public void addChoosableFileFilter(FileFilter filter)
   {
      synchronized(filters)
      {
         filters.add(filter);
      }
   }

   /**
    * Removes a filter from the choosable filter list. {@inheritDoc}
    */
   public void removeChoosableFileFilter(FileFilter filter)
   {
      synchronized(filters)
      {
         // Only the first equal filter is removed.
         filters.remove(filter);
      }
   }

}
