/*
 * Maps between boolean and a one-byte form, with TRUE as 1 and FALSE as 0; when reading a byte,
 * any non-zero value counts as TRUE.
 */
package jp.quatenex.linecamera.android.gallery.media;

public enum PseudoBoolean {
    TRUE((byte) 1, true), FALSE((byte) 0, false);

    private byte byteValue;
    private boolean booleanValue;

    PseudoBoolean(byte byteVal, boolean booleanVal) {
        byteValue = byteVal;
        booleanValue = booleanVal;
    }
    
    public byte getByteValue() {
        return byteValue;
    }
    
    public boolean getBooleanValue() {
        return booleanValue;
    }

    /**
     * These overloads take primitives and do not override Object.equals.
     */
    public boolean equals(boolean val) {
        return getBooleanValue() == val;
    }
    public boolean equals(byte val) {
        return getBooleanValue() == (val != 0);
    }
    public static boolean toBoolean(byte val) {
        return toPseudoBoolean(val).getBooleanValue();
    }
    public static byte toByte(boolean val) {
        return toPseudoBoolean(val).getByteValue();
    }

    public static PseudoBoolean toPseudoBoolean(byte val) {
        // Only 0 maps to FALSE; for example both 1 and -1 give TRUE.
        return val == FALSE.getByteValue() ? FALSE : TRUE;
    }

    public static PseudoBoolean toPseudoBoolean(boolean val) {
        return val == FALSE.getBooleanValue() ? FALSE : TRUE;
    }
}
