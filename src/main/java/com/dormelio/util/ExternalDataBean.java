package com.dormelio.util;

/**
 * <p>A bean class holding external data to be passed around, and rendered
 * into the appropriate packets.
 * This is used primarily to allow one packet to have multiple types of
 * data (such as text and binary) easily.  Along with the data is a MIME
 * content type.</p>
 * <p>Internally, the content of this object is an Object.
 * It could be text (String), binary (byte array).</p>
 */
public class ExternalDataBean
{
  private String contentType;
  /**
   * Nothing ties the data to contentType; callers must keep the two consistent.
   */
  private Object data;

  public ExternalDataBean()
  {
  }

  /**
   * Goes through the setters, so a subclass that overrides them sees these values too.
   */
  public ExternalDataBean( String contentType, Object data )
  {
    setContentType(contentType);
    setData(data);
  }

  public String getContentType()
  {
    return contentType;
  }

  public Object getData()
  {
    return data;
  }

  public void setContentType(String contentType)
  {
    this.contentType = contentType;
  }

  public void setData(Object data)
  {
    this.data = data;
  }
}
