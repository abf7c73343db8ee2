/*
 * Declares a package-private class with no fields, constructors or methods.
 */
package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

class ToolFontEditorUIResources
{
}
