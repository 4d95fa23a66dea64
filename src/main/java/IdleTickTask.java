/*
 * Timer callback that increments the owner's frame counter only while unpaused and no action is
 * pending.
 */
import java.util.TimerTask;

final class IdleTickTask extends TimerTask {

	IdleTickTask(SnakeGame owner) {
		this.owner = owner;
	}

	public final void run() {
		if (!owner.paused
				&& owner.pendingAction == 0) {

			owner.frameFlag++;
		}
	}

	private final SnakeGame owner;

}
