/*
 * Calls the observer's update repeatedly on its own thread, which the constructor starts, until
 * stopRequested is set. Each call gets a one-element array holding 300 that the observer may
 * overwrite to choose the next sleep in milliseconds.
 */
import strings.StringTable;

import java.util.Observer;

/**
 * This is a generic thread that runs at a certain speed.  This speed
 * can be dynamically adjusted during execution using the long array.
 */
public class UpdateThread extends Thread
{
	private Observer observer;
	public volatile boolean stopRequested = false;

	public UpdateThread(Observer observer)
	{
		this.observer = observer;
		start();
	}

	public final void run()
	{
		long[] delay = new long[1];
		while(!stopRequested)
		{
			delay[0] = 300;
			if(observer != null)
			{
				// Exceptions from the observer are logged and the loop keeps running.
				try { observer.update(null, delay); }
				catch(Exception e)
				{
					GroupChat.logLine(StringTable.I(4343) + e);
					e.printStackTrace();
				}
			}
			// The sleep never drops below 4 milliseconds, even if the observer sets zero or a
			// negative value.
			if(delay[0] < 4) delay[0] = 4;
			try { Thread.sleep(delay[0]); }
			catch(InterruptedException e) { }
		}
		observer = null;
	}
}
