/*
 * Holds the integer codes for element types that Actions.start switches on, plus a small mutable
 * pair of a type code and a task string. The codes are not contiguous and are not declared in
 * numeric order.
 */
package com.torlelin.android.peggyai.Java.Class.Structure;

public class Element {

    // Element types
    public static final int SERVER_COMMAND  = 1;
    public static final int SELECT_LOCATION = 3;
    public static final int INPUT           = 5;
    public static final int GPS             = 6;
    public static final int PHOTO           = 7;
    public static final int WORKFLOW        = 19;
    public static final int CHOICE          = 11;
    public static final int UPLOAD          = 17;
    public static final int SCAN_BARCODE    = 21;
    public static final int VIDEO           = 31;
    public static final int SIGNATURE       = 32;
    public static final int TAGS            = 29;
    public static final int SHIFT           = 25;
    public static final int SELECT_GEO_WORK = 26;
    public static final int SELECT_ASSET    = 27;
    public static final int SELECT_SERVICE  = 28;
    public static final int FILTER          = 33;

    /**
     * The constructor stores type as given without checking it against the codes above.
     */
    public int type;
    public String task;

    public Element(int type, String task) {
        this.type = type;
        this.task = task;
    }
}
