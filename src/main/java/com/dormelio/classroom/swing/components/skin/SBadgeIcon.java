package com.dormelio.classroom.swing.components.skin;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;

/**
 * Defines the Skin Supports for a icon that is designed to draw text over the top a skin effect.
 */
public abstract class SBadgeIcon implements Icon
{
        /**
         * Get the text drawn over the icon.
         *
         * @return The text to draw.
         */
        public abstract String getText();
        /**
         * Set the text to be drawn over the icon.
         *
         * @param text The text to draw.
         */
        public abstract void setText(String text);
        /**
         * Get the font to be used when drawing the text over the icon.
         *
         * @return the font to use.
         */
        public abstract Font getFont();
        /**
         * Set the font to be used when drawing the text over the icon.
         *
         * @param font the font to use.
         */
        public abstract void setFont(Font font);
        /**
         * Get the colour to be used to draw the text over the icon, this will be modulated by the skin.
         *
         * @return The colour to use.
         */
        public abstract Color getColor();

        /**
         * Set the colour to be used to draw the text over the icon, this will be modulated by the skin.
         *
         * @param color The colour to use.
         */
        public abstract void setColor(Color color);
}
