/*
 * Receives typed events with a float length and text, and integer status codes.
 */
package app.data;

public interface EventListener {
	void onEvent(int type, float length, String data);
	void onStatus(int status);
}
