import java.util.TimerTask;

final class IdleTickTask extends TimerTask {

	IdleTickTask(SnakeGame owner) {
		// Cast to GameScreen on every tick, so owner must be one.
		this.owner = owner;
	}

	/**
	 * Counts idle ticks only while unpaused and no transition is running.
	 */
	public final void run() {
		if (!(((GameScreen) owner).paused)
				&& ((GameScreen) owner).pendingAction == 0) {

			((GameScreen) owner).frameFlag++;
		}
	}

	private final SnakeGame owner;

}
