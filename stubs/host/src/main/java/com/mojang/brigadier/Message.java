// Stand-in for brigadier's Message (a small working replacement): text of a command error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
