/*
 * Fixed set of action commands, each paired with the text used in an action's command field; get
 * maps that text back to its constant.
 */
package com.torlelin.android.peggyai.Java.Class.Structure;

public enum ActionCommand {

    COLLECT("collect"),
    COLLECT_TEXT("collect_text"),
    COLLECT_INT("collect_int"),
    COLLECT_DECIMAL("collect_decimal"),
    QUALIFY("qualify"),
    MODIFY("modify"),
    CREATE("create"),
    PICK("pick");

    public final String value;

    ActionCommand(String value){
        this.value = value;
    }

    /**
     * The match is exact and case-sensitive: unknown text gives null, and a null command throws
     * NullPointerException from the string switch.
     */
    public static ActionCommand get(String command){
        switch(command){
            case "collect":
                return COLLECT;
            case "qualify":
                return QUALIFY;
            case "modify":
                return MODIFY;
            case "create":
                return CREATE;
            case "pick":
                return PICK;
            case "collect_text":
                return COLLECT_TEXT;
            case "collect_int":
                return COLLECT_INT;
            case "collect_decimal":
                return COLLECT_DECIMAL;
            default:
                return null;
        }
    }
}
