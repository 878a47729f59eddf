/*
 * Three distinct integer codes for confirm-dialog outcomes: stay, continue and cancel.
 */
package com.torlelin.android.peggyai.Java.Class.Element.Utility;

public class ConfirmDialogResult
{
    public static final int CMD_STAY = 1;
    public static final int CMD_CONTINUE = 2;
    public static final int CMD_CANCEL = 3;
}
