/*
 * Callbacks that receive the outcome of one asynchronous PLC write or typed read: a success flag
 * and, for reads, the value.
 */
package main.java;

public interface ConnectorListener {
	public void onWriteComplete(boolean success);
	public void onReadBoolComplete(boolean success, boolean value);
	public void onReadByteComplete(boolean success, byte value);
	public void onRead16Complete(boolean success, short value);
	public void onRead32Complete(boolean success, int value);
}
