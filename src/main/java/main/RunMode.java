/*
 * Three ways the program can run; Main keeps the chosen one's ordinal in mode.
 */
package main;

public enum RunMode
{
    XBOARD,TEXT,GRAPHIC;
}
