package com.selrotor.core.io;

import com.selrotor.core.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * This must be able to consume an InputStream
 * which has information for the error or output.
 *
 * <p>It will output a message to a IOnLineListener
 * instance.</p>
 *
 * @see IOnLineListener
 */
public class StreamGobbler implements IStreamGobbler
{

	/**
	 * This sets the reader to transfer
	 * the data.
	 */
	private BufferedReader reader = null;

	/**
	 * This holds all of the lines in a list array.
	 */
	private List<String> lines = null;

	/**
	 * This is the listener for received
	 * lines.
	 */
	private IOnLineListener listener = null;

	/**
	 * The thread that will be executed
	 * for reading the stream.
	 */
	private Thread thread = null;

	/**
	 * Sets the InputStream to read from.
	 *
	 * @param stream The InputStream to monitor and read.
	 * @param listener The listener to implement upon reading
	 * 		a line.
	 *
	 * @exception NullPointerException If the stream is null.
	 */
	public StreamGobbler(InputStream stream, IOnLineListener listener)
		throws NullPointerException
	{
		this.reader = new BufferedReader(new InputStreamReader(stream));
		this.listener = listener;
	}

	/**
	 * Sets the InputStream to read from.
	 *
	 * @param stream The InputStream to monitor and read.
	 * @param lines The list to use to store each line of output.
	 *
	 * @exception NullPointerException If the stream is null.
	 */
	public StreamGobbler(InputStream stream, List<String> lines)
		throws NullPointerException
	{
		this.reader = new BufferedReader(new InputStreamReader(stream));
		this.lines = lines;
	}

	/**
	 * Starts the thread to read the InputStream.
	 */
	@Override
	public void start()
	{
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * This waits until the reading thread dies.
	 *
	 * @exception InterruptedException If the waiting thread
	 * 	is interrupted.
	 */
	@Override
	public void join() throws InterruptedException
	{
		thread.join();
	}

	/**
	 * Run command for threading.
	 */
	@Override
	public void run()
	{
		try {
			String line = null;

			while ((line = reader.readLine()) != null) {
				if (lines != null)
					lines.add(line);
				if (listener != null)
					listener.onLine(line);
			}
		} catch (IOException e) {
		}
		try {
			reader.close();
		} catch (IOException e) {}
	}

	static
	{
		new Logger();
	}

}
