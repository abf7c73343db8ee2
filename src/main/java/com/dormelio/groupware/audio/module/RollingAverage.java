/*
 * Keeps an integer average of the last maxSize values in a ring buffer; each add overwrites the
 * oldest slot.
 */
package com.dormelio.groupware.audio.module;

public class RollingAverage
{
   private int total;
   private int[] values;
   private int index;
   private int size;
   private int average;

   public RollingAverage(int maxSize)
   {
      values = new int[maxSize];
   }

   public void add(int number)
   {
      total += number;
      total -= values[index];
      values[index] = number;
   
      if (size < values.length) size++;
   
      index++;
      if (index == values.length) index = 0;
      
      // For example, with maxSize 2, adding 4, 6 and 8 leaves total 14, size 2 and average 7.
      average = total / size;
   }
   
   public int getAverage()
   {
      return average;
   }
}
