/*
 * Stand-in for the shrunk throwable helper of Google's error-prone annotations
 * (com.google.a.a.a.a.a.a_2.a(Throwable)), which no Maven registry serves under this name:
 * it prints the stack trace.
 */
package com.google.a.a.a.a.a;

public final class a_2 {
    private a_2() {
    }

    public static void a(Throwable throwable) {
        throwable.printStackTrace();
    }
}
