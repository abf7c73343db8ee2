package com.dormelio.groupware.imps;

/**
 * This interface creates an abstract concept of how the edit menu works
 */
public interface EditMenuInterface
{
   /**
    * @return false if the component has no selectable items
    */
   public boolean hasSelectable();

   /**
    * @return false if the component has no selected items
    */
   public boolean hasSelection();

   /**
    * @return true if the component knows how to paste data from a clipboard
    */
   public boolean canPaste();

   /**
    * Checks to see if the component supports a particular type of data flavor
    * on the clipboard.
    *
    * @param flavor A defined flavor type
    * @return true if the component can handle a transfer data type
    */
   public boolean supports(int flavor);

   /**
    * Tells the component to select everything in the selectable document
    * contained within
    */
   public void selectAll();

   /**
    * Exports a data flavor of the selected items to the clipboard
    *
    * @param flavor A defined flavor type
    */
   public void exportToClipboard(int flavor);

   /**
    * Pastes a data from the clipboard into the component
    */
   public void pasteFromClipboard();

   /**
    * Adds an <code>EditMenuSelectionListener</code>
    *
    * @param l An EditMenuSelectionListener
    */
   public void addEditMenuSelectionListener(EditMenuSelectionListener l);

   /**
    * Removes an <code>EditMenuSelectionListener</code>
    *
    * @param l An EditMenuSelectionListener
    */
   public void removeEditMenuSelectionListener(EditMenuSelectionListener l);
}
