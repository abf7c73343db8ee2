package com.teamdev.jxbrowser.print;

import java.io.Serializable;

/**
 * This class allows to configure various print settings.
 * <p>
 * Note: This class is not thread safe.
 */
public class PrintSettings implements Serializable {

    /**
     * Nothing is set on construction: object fields start as null, the flags as false and
     * numberOfCopies as 0. No setter checks its argument, so null, zero and negative values are
     * stored as given.
     */
    private String printerName;
    /**
     * Holds one of the fixed PaperSize constants, or null until set.
     */
    private PaperSize pageSize;
    private PageMargins pageMargins;
    private Headline header;
    private Headline footer;
    private PageOrientation pageOrientation;
    private boolean printBackgrounds;
    private boolean reversed;
    /**
     * Defaults to 0, not 1, until setNumberOfCopies is called.
     */
    private int numberOfCopies;

    /**
     * Returns the printer's user-readable name.
     *
     * @return User-readable name of the printer.
     */
    public String getPrinterName() {
        return printerName;
    }

    /**
     * Sets the printer's user-readable name.
     *
     * @param printerName User-readable name of the printer.
     */
    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    /**
     * Returns the paper size.
     *
     * @return Size of the paper.
     */
    public PaperSize getPageSize() {
        return pageSize;
    }

    /**
     * Sets the paper size.
     *
     * @param pageSize Size of the paper.
     */
    public void setPageSize(PaperSize pageSize) {
        // Null is accepted, after which getPageSize returns null.
        this.pageSize = pageSize;
    }

    /**
     * Returns the margins to be used when printing.
     *
     * @return Sizes of the margins.
     */
    public PageMargins getPageMargins() {
        return pageMargins;
    }

    /**
     * Sets the margins to be used when printing.
     *
     * @param pageMargins Sizes of the margins.
     */
    public void setPageMargins(PageMargins pageMargins) {
        this.pageMargins = pageMargins;
    }

    /**
     * Returns header headline.
     *
     * @return Header headline.
     */
    public Headline getHeader() {
        return header;
    }

    /**
     * Sets header headline.
     *
     * @param header Header headline.
     */
    public void setHeader(Headline header) {
        this.header = header;
    }

    /**
     * Returns footer headline.
     *
     * @return Footer headline.
     */
    public Headline getFooter() {
        return footer;
    }

    /**
     * Sets footer headline.
     *
     * @param footer Footer headline.
     */
    public void setFooter(Headline footer) {
        this.footer = footer;
    }

    /**
     * Checks whether to print background.
     *
     * @return True or false depending on whether to print background or not.
     */
    public boolean isPrintBackgrounds() {
        return printBackgrounds;
    }

    /**
     * Enables or disables printing background.
     *
     * @param printBackgrounds True or false depending on whether to print
     * background or not.
     */
    public void setPrintBackgrounds(boolean printBackgrounds) {
        this.printBackgrounds = printBackgrounds;
    }

    /**
     * Returns true if print is reversed.
     *
     * @return True or false depending on whether the print is reversed or not.
     */
    public boolean isReversed() {
        return reversed;
    }

    /**
     * Enables or disables reverse of the print job.
     *
     * @param reversed True or false depending on whether to reverse the print
     * or not.
     */
    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /**
     * Returns number of copies to be printed.
     *
     * @return Number of copies to be printed.
     */
    public int getNumberOfCopies() {
        return numberOfCopies;
    }

    /**
     * Sets number of copies to be printed.
     *
     * @param numberOfCopies Number of copies to be printed.
     */
    public void setNumberOfCopies(int numberOfCopies) {
        // Zero or negative counts are stored without any check.
        this.numberOfCopies = numberOfCopies;
    }

    /**
     * Returns the page orientation.
     *
     * @return Page orientation.
     */
    public PageOrientation getPageOrientation() {
        return pageOrientation;
    }

    /**
     * Sets the page orientation.
     *
     * @param pageOrientation Page orientation.
     */
    public void setPageOrientation(PageOrientation pageOrientation) {
        // Null is accepted and returned as is by getPageOrientation.
        this.pageOrientation = pageOrientation;
    }
}
