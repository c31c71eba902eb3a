/*
 * No-argument action; Sound runs it as onFinish once a one-shot play expires.
 */
package app.data;

public interface Callback {
	public void run();
}
