/*
 * Stand-in for Apple's MRJ toolkit (com.apple.mrj) of the classic Mac OS Java runtime,
 * which no registry serves and which this machine does not have.
 */
package com.apple.mrj.macos.libraries;

/** Marks a class whose native methods bind to the classic Mac OS InterfaceLib. */
public interface InterfaceLib
{
}
