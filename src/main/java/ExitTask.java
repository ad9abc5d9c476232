/**
 * Runnable that runs the sound thread, Flags.soundLoop, until the game stops it.
 */
public final class ExitTask implements Runnable {
	@Override
	public final void run() {
		Flags.soundLoop();
	}

	public ExitTask(Flags game) {
	}
}
