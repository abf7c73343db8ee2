/*
 * Holds a header string, a list of detail strings and an optional PublisherCallback that can
 * travel with a Message. Details are copied on the way in and on the way out.
 */
package com.dormelio.classroom.client.messaging;

import java.util.ArrayList;
import java.util.List;

public class ExtraInfo {
	
	private String headerInfo;
	private List<String> extra = new ArrayList<String>();
	private PublisherCallback callback;
	
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(this.getClass().getName());
		result.append(": ");
		result.append(headerInfo);
		result.append(" {");
		// Commas go only between entries, so header "h" with details [a, b] gives the class name
		// followed by ": h {a,b}".
		boolean firstTrip = true;
		for (String s: extra) {
			if (!firstTrip) {
				result.append(",");
			}
			result.append(s);
			firstTrip = false;
		}
		result.append("}");
		return result.toString();
	}

    public void setHeader(String header) {
        headerInfo = header;
    }
	
	public String getHeader() {
		return headerInfo;
	}

    public void setDetails(List<String> info) {
    	if (info != null) {
    		extra = new ArrayList<String>(info);
    	}
    }
	
	public List<String> getDetails() {
    	return new ArrayList<String>(extra);
    }

    /**
     * A null callback is ignored, so once a callback is set it cannot be cleared here.
     */
    public void setCallback(PublisherCallback cb) {
        if (cb != null) {
        	callback = cb;
        }
    }
	
	public PublisherCallback getCallback() {
    	return callback;
    }
}
