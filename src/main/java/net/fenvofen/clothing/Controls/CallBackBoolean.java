/*
 * A single-method callback that hands a boolean result back to the caller.
 */
package net.fenvofen.clothing.Controls;

public interface CallBackBoolean {
    void getBoolean(boolean b);
}
