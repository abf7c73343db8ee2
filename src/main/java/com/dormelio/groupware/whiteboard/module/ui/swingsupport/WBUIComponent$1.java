/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dormelio.groupware.whiteboard.module.ui.swingsupport;

class WBUIComponent$1 {
}
