/*
 * Declares an empty class in the caption module package, with no members.
 */
package com.dormelio.groupware.caption.module;

public class CaptionBean {
}
