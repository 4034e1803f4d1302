/*
 * Declares a single ABOUT command; its int constructor argument is discarded.
 */
package app.chess.ui;

enum AboutCommand{
	
	ABOUT(0);
	
	AboutCommand(int value){}
}
