/*
 * An empty class with no fields or methods.
 */
package ru.pelraro.mailbox.cmd;

public class CommandStub {
}
