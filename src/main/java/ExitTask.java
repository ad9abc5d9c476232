/**
 * Runnable that ends the game through Flags.exitGame when run.
 */
public final class ExitTask implements Runnable {
	private ExitTask() {
	}

	@Override
	public final void run() {
		Flags.exitGame();
	}

	public ExitTask(Flags game) {
		this();
	}
}
