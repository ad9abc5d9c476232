/**
 * Calls Flags.nextConnectRetry, which steps the connectRetries counter, about four times a
 * second until running is set to false.
 */
public final class TickThread implements Runnable
{
	// Private
	private Flags game;

	// Public
	public volatile boolean running;

	public TickThread( Flags instance )
	{
		game = instance;
	}

	public final void run()
	{
		running = true;

		while (running) {
			Flags.nextConnectRetry();

			try {
				// An interruption only cuts the pause short; the loop goes on while running is
				// true.
				Thread.sleep( 250L );
			} catch (InterruptedException ie) { }
		}
	}
}
