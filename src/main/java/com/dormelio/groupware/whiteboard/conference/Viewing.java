package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;

/**
 * This class contains information about client viewing actions. Immutable and
 * comparable by leavingUID/joiningUID pairs.
 */
class Viewing implements Cloneable, Comparable
  {
  // Client who originated the Viewing.
  private final static Short SHORT_ZERO = new Short((short) 0);
  /**
   * Zero is kept when the two-argument constructor is used.
   */
  private Short clientId = SHORT_ZERO;

  // UIDs of the screens being left and joined - either may be null
  private Long leavingUID;
  private Long joiningUID;

  /**
   * Create a new viewing object.
   *
   * @param leavingUID    the uid of the note/screen being left
   * @param joiningUID    the uid of the note/screen being viewed
   * @param clientId      the originator's client id
   */
  public Viewing(Long leavingUID, Long joiningUID, Short clientId)
    {
    this(leavingUID, joiningUID);
    this.clientId = clientId;
    }

  /**
   * Create a new viewing object.
   *
   * @param leavingUID    the uid of the note/screen being left
   * @param joiningUID    the uid of the note/screen being viewed
   */
  public Viewing(Long leavingUID, Long joiningUID)
    {
    this.leavingUID = leavingUID;
    this.joiningUID = joiningUID;
    }

  /**
   * Override Object.clone.
   */
  @Override
  public Object clone()
    {
    // Long and Short are immutable, so sharing the references gives an independent copy.
    return new Viewing(leavingUID, joiningUID, clientId);
    }

  /**
   * Comparable interface method implementation. Only the leaving UID and the
   * joining UID are compared.
   *
   * @param that    the other object to compare ourselves to
   */
  public int compareTo(Object that)
    {
    Viewing other = (Viewing) that;
    // compareTo, equals and hashCode require both UIDs to be non-null, even though the
    // constructors accept null. A null UID throws NullPointerException here.
    int result = leavingUID.compareTo(other.leavingUID);
    if (result == 0)
      {
      result = joiningUID.compareTo(other.joiningUID);
      }
    return result;
    }

  @Override
  public boolean equals(Object other)
    {
    // Equality holds against any Viewing. clientId is never compared.
    if (other instanceof Viewing)
      {
      Viewing that = (Viewing) other;
      return
        leavingUID.equals(that.leavingUID) && joiningUID.equals(that.joiningUID);
      }
    return false;
    }

  /**
   * @return the client id of who is originator of this viewing object
   */
  public Short getClientId()
    {
    return clientId;
    }

  /**
   * @return uid of the object being joined
   */
  public Long getJoiningUID()
    {
    return joiningUID;
    }

  /**
   * @return uid of the object being left
   */
  public Long getLeavingUID()
    {
    return leavingUID;
    }

  /** Returns a hash code value for the object. This method is
      supported for the benefit of hashtables such as those provided
      by java.util.Hashtable.
      @return  a hash code value for this object.
    */
  @Override
  public int hashCode()
      {
        // clientId is left out, matching equals.
        return leavingUID.hashCode() ^ joiningUID.hashCode();
      }


  /** @return a string representation of this object */
  @Override
  public String toString()
    {
    return "Viewing: join: " + WBUtils.uniqueIDAsHex(joiningUID) +
      ", leave: " + WBUtils.uniqueIDAsHex(leavingUID) + ", clientId: " +
      clientId;
    }
  }
