/*
 * Event whose fields are set only in the constructor: a request ID, a media ID and a BigInteger
 * authorization code, delivered to MediaIDListener.
 */
package com.dormelio.groupware.multimedia.module;

import java.math.BigInteger;
import java.util.EventObject;

public class MediaIDEvent extends EventObject
{
	private int requestID;
	private int mediaID;
	private BigInteger authCode;

	public MediaIDEvent(Object source, int req, int id, BigInteger auth)
	{
		super(source);
		requestID = req;
		mediaID = id;
		authCode = auth;
	}

	public int getRequestID()
	{
		return requestID;
	}

	public int getMediaID()
	{
		return mediaID;
	}

	public BigInteger getAuthCode()
	{
		return authCode;
	}
}
