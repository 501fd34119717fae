/*
 * Contract for running a Task and handing back the value it produces.
 */
package app.async;

public interface TaskRunner {
	public interface Task<T> {
		T execute();
	}
	public <T> T runTask(Task<T> task);
}
