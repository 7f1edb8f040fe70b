/*
 * Factory that builds a fresh task on every start(), links the task back to this creator, launches
 * it, and keeps it as the current task. A null task from create() skips the launch.
 */
package by.eltafen.android.common.http.task;

public abstract class AbstractTaskCreator {

	public abstract CommonAsynkTask create();
	
	private CommonAsynkTask currentTask;
	
	public void start() {
		currentTask = create();
		if (currentTask != null) {
			currentTask.setTaskCreator(this);
			currentTask.startLoad();
		}
	}
	
	public CommonAsynkTask getCurrentTask() {
		return currentTask;
	}
	
	public String getName() {
		return null;
	}
	
}
