/*
 * Builds ByteLists from pools of fixed-size blocks of one of two kinds, chosen by the type passed
 * to the constructor: header blocks of 16 bytes or body blocks of 400 bytes. Each getList takes
 * one block from the managed pool, optionally on behalf of a thread group, and wraps it in a
 * ByteList.
 */
package com.dormelio.jinx;

import com.dormelio.util.ManagedObjectPool;

public class BytePool
{
  /**
   * Indexed by HEADER and BODY, so those constants must stay 0 and 1; 20 * 20 gives body blocks of
   * 400 bytes.
   */
  private static final int[] BLOCK_SIZE = { 16,
                                            20 * 20 };
  public static final byte HEADER = 0;
  public static final byte BODY = 1;

  public static class HdrBlock
    extends ByteBlock
  {
    public HdrBlock()
    {
      super(BLOCK_SIZE[HEADER]);
    }
  }

  public static class BodyBlock
    extends ByteBlock
  {
    public BodyBlock()
    {
      super(BLOCK_SIZE[BODY]);
    }
  }

  private ManagedObjectPool pool = null;

  public BytePool(byte type)
  {
    switch (type)
    {
      case HEADER:
        pool = new ManagedObjectPool(
          hdrBlockClass == null
          ? hdrBlockClass = classForName("com.dormelio.jinx.BytePool$HdrBlock")
          : hdrBlockClass);
        break;

      case BODY:
        pool = new ManagedObjectPool(
          bodyBlockClass == null
          ? bodyBlockClass = classForName("com.dormelio.jinx.BytePool$BodyBlock")
          : bodyBlockClass);
        break;

      default:
        // Any byte other than HEADER or BODY leaves no pool, so it is rejected here.
        throw new IllegalArgumentException("Invalid BytePool block type " + type);
    }
  }

  public ByteList getList()
  {
    return ByteList.getInstance(pool.get());
  }

  public ByteList getList(ThreadGroup tGrp)
  {
    return ByteList.getInstance(pool.get(tGrp));
  }
  static Class hdrBlockClass;
  static Class bodyBlockClass;
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
