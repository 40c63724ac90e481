// Stand-in for brigadier's CommandSyntaxException (a small working replacement): a command error with its message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;

    public CommandSyntaxException(Message message) {
        super(message.getString(), null, false, false);
        this.message = message;
    }
    /**
     * A constructor from plain text with no exception type, which brigadier's class does not have.
     */
    public CommandSyntaxException(String message) { this(() -> message); }

    public Message getRawMessage() { return message; }
}
