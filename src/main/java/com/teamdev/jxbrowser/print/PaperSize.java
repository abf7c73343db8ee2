/*
 * Lists standard paper sizes, each with a description and its width and height in millimetres,
 * exposed through read-only getters.
 */
package com.teamdev.jxbrowser.print;

public enum PaperSize {

    /**
     * Sizes are portrait, with the shorter side as width; for example, A4 is 210 by 297.
     */
    A3("ISO 216 A3", 297, 420), A4("ISO 216 A4", 210, 297), A5("ISO 216 A5", 148, 210),
    B3("ISO 216 B3", 353, 500), B4("ISO 216 B4", 250, 353), B5("ISO 216 B5", 176, 250),
    LETTER("USA (CANADA) national Letter", 216, 279), LEGAL("USA (CANADA) national  Legal", 216, 356),
    /**
     * A has the same dimensions as LETTER.
     */
    A("ANSI/ASME Y14.1 A", 216, 279), B("ANSI/ASME Y14.1 B", 279, 432), C("ANSI/ASME Y14.1 C", 432, 559);

    private final double width;
    private final double height;
    private String description;

    PaperSize(String description, double width, double height) {
        this.width = width;
        this.height = height;
        this.description = description;
    }

    public final double getWidth() {
        return width;
    }

    public final double getHeight() {
        return height;
    }

    public final String getDescription() {
        return description;
    }

}
