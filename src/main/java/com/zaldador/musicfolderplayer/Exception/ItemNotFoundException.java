/*
 * Checked exception carrying only a message, which callers read back with getMessage.
 */
package com.zaldador.musicfolderplayer.Exception;

public class ItemNotFoundException extends Exception {

    public ItemNotFoundException(String message) {
        super(message);
    }
}
