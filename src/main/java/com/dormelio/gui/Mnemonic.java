package com.dormelio.gui;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

/**
 * Utility to generate Java keyboard mnemonics and labels.
 */
public class Mnemonic {
    /**
     * Prefix character that marks the following character as the
     * mnemonic in a label string.
     */
    public static final char MnemonicPrefix = '&';

    private static final Method setBtnMnemonicIndexMethod;
    private static final Method setLblMnemonicIndexMethod;

    // The mnemonic index setters are looked up reflectively, as they
    // are only available on 1.4+ JDKs.
    static Class abstractButtonClass = null;
    static Class jLabelClass = null;
    static Class mnemonicClass = null;

    static {
        Method setBtnIndex = null;
        Method setLblIndex = null;

        // On older JDKs both setters stay null and only the mnemonic character is applied.
        if (Platform.checkJavaVersion("1.4+")) {
            try {
                // The Class object is cached in a static field and loaded only on first use.
                Class cls = (abstractButtonClass == null ?
                        (abstractButtonClass = classForName("javax.swing.AbstractButton")) :
                        abstractButtonClass);
                Class[] args = {Integer.TYPE};
                setBtnIndex = cls.getMethod("setDisplayedMnemonicIndex", args);
            } catch (Throwable ex) {
                setBtnIndex = null;
            }

            try {
                Class cls = (jLabelClass == null ?
                        (jLabelClass = classForName("javax.swing.JLabel")) :
                        jLabelClass);
                Class[] args = {Integer.TYPE};
                setLblIndex = cls.getMethod("setDisplayedMnemonicIndex", args);
            } catch (Throwable ex) {
                setLblIndex = null;
            }
        }

        setBtnMnemonicIndexMethod = setBtnIndex;
        setLblMnemonicIndexMethod = setLblIndex;
    }

    /**
     * Get the mnemonic from a string containing the &amp;x notation,
     * where "x" is the mnemonic character. If no mnemonic is found,
     * then '\0' is returned.
     */
    public static char getMnemonic(String mnemonicText) {

        if (mnemonicText == null) {
            return 0;
        }

        int len = mnemonicText.length();
        char curChr;
        char prevChr = 0;

        for (int i = 0; i < len; i++) {
            curChr = mnemonicText.charAt(i);

            // Returns the character after the first '&', uppercased: "Save &as" gives 'A', "&&"
            // gives '&'. A trailing '&' gives 0.
            if (prevChr == MnemonicPrefix) {
                return Character.toUpperCase(curChr);
            }

            prevChr = curChr;
        }

        return 0;
    }

    /**
     * Get the mnemonic index, a zero-based value, or -1 if no mnemonic
     * string notation is found.
     */
    public static int getMnemonicIndex(String mnemonicText)	{

        if (mnemonicText == null) {
            return -1;
        }

        int len = mnemonicText.length();

        // The index of '&' equals the mnemonic's index in the stripped text. Example: "Save &As"
        // gives 5, and getText yields "Save As" with 'A' at 5.
        for (int i = 0; i < len; i++) {
            if (mnemonicText.charAt(i) == MnemonicPrefix) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Get the label text by itself without mnemonic markup.
     */
    public static String getText(String mnemonicText) {

        if (mnemonicText == null) {
            return mnemonicText;
        }

        int prefixIdx = mnemonicText.indexOf(MnemonicPrefix);

        // Only the first '&' is removed, and not when it is the last character.
        if (prefixIdx >= 0 && prefixIdx < mnemonicText.length()-1) {
            return mnemonicText.substring(0, prefixIdx) +
                    mnemonicText.substring(prefixIdx+1);
        }

        return mnemonicText;
    }

    /**
     * Set the text and mnemonic on the button.
     */
    public static void setTextAndMnemonic(AbstractButton button, String mnemonicText) {
        button.setText(getText(mnemonicText));
        setMnemonic(button, mnemonicText);
    }

    /**
     * Set the mnemonic on the button.
     */
    public static void setMnemonic(AbstractButton button, String mnemonicText) {

        // When Platform.getLAF() returns 502, no mnemonic or index is applied.
        if (Platform.getLAF() == Platform.LAF_AQUA) {
            return;
        }

        int mnemonic = getMnemonic(mnemonicText);

        // 0 means no '&' marker, so any existing mnemonic is left unchanged.
        if (mnemonic != 0) {
            button.setMnemonic(mnemonic);
        }

        // Method not available in JDK 1.3.1_xx
        int index = getMnemonicIndex(mnemonicText);

        // An explicit index places the underline on the marked occurrence. In "Save &As", index 5
        // underlines 'A' instead of the 'a' at 1. Index 0 is skipped.
        if (index > 0 && setBtnMnemonicIndexMethod != null) {
            Object[] args = {new Integer(index)};

            try {
                setBtnMnemonicIndexMethod.invoke(button, args);
            } catch (Throwable ex) {
                // Invocation failures are swallowed, and logged only when the MNEMONICS debug flag
                // is on.
                if (GUIDebug.MNEMONICS.show()) {
                    Debug.message(mnemonicClass == null ?
                            (mnemonicClass = classForName("com.dormelio.gui.Mnemonic")) :
                            mnemonicClass,
                            "setTextAndMnemonic",
                            "Failed in " + setBtnMnemonicIndexMethod + ": " +
                            Debug.getStackTrace(ex));
                }
            }
        }
    }

    /**
     * Set the text and mnemonic on the label.
     */
    public static void setTextAndMnemonic(JLabel label, String mnemonicText) {
        label.setText(getText(mnemonicText));
        setMnemonic(label, mnemonicText);
    }

    /**
     * Set the mnemonic on the label.
     */
    public static void setMnemonic(JLabel label, String mnemonicText) {

        if (Platform.getLAF() == Platform.LAF_AQUA) {
            return;
        }

        int mnemonic = getMnemonic(mnemonicText);

        if (mnemonic != 0) {
            label.setDisplayedMnemonic(mnemonic);
        }

        // Method not available in JDK 1.3.1_xx
        int index = getMnemonicIndex(mnemonicText);

        // Same rule as for buttons: index 0 is skipped, and the setter is used only if found.
        if (index > 0 && setLblMnemonicIndexMethod != null) {
            Object[] args = {new Integer(index)};

            try {
                setLblMnemonicIndexMethod.invoke(label, args);
            } catch (Throwable ex) {
                if (GUIDebug.MNEMONICS.show()) {
                    Debug.message(mnemonicClass == null ?
                            (mnemonicClass = classForName("com.dormelio.gui.Mnemonic")) :
                            mnemonicClass,
                            "setTextAndMnemonic",
                            "Failed in " + setLblMnemonicIndexMethod + ": " +
                            Debug.getStackTrace(ex));
                }
            }
        }
    }

    // ---[ Helper ]--------------------------------------------------------

    static Class classForName(String className) {
        // Rethrows as an unchecked error so it can be called inside field-initialising
        // expressions.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
