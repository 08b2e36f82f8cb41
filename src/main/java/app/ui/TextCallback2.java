/*
 * Callback that receives a single string through accept3.
 */
package app.ui;

public interface TextCallback2 { void accept3(String text); }
