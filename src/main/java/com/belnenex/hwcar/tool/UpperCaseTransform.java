package com.belnenex.hwcar.tool;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows lower-case letters a-z as their capitals; the text itself stays as typed.
 */
public class UpperCaseTransform extends ReplacementTransformationMethod {
    private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    @Override
    protected char[] getOriginal() {
        return LOWER;
    }

    @Override
    protected char[] getReplacement() {
        return UPPER;
    }
}
