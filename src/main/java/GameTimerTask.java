import java.util.TimerTask;

 /**
 * Timer task class.
 * Posts 'taskId' (example: 0, 1, 2, ...), to specify the timer ID.
 */
public final class GameTimerTask extends TimerTask {
	
	private GameScreen owner;
	private int taskId;
	
	public GameTimerTask(GameScreen owner,int id ) {
		this.owner = owner;
		this.taskId = id;
	}

	public int getTaskId() {
		return taskId;
	}
	
	/**
	 * Runs the task. 
	 */
	public void run() {
		// Runs on the Timer thread; the id tells onTimerTick which slot fired: 0 frame, 1 pulse, 2
		// delay.
		owner.onTimerTick( taskId );
	}
}
