/*
 * Optional callback that a task delegate implements to hear about a connection failure, together
 * with the task creator that launched the failing task.
 */
package by.eltafen.android.common.http;

import by.eltafen.android.common.http.task.AbstractTaskCreator;

public interface ICommonTaskDelegateHandleNoConnection {
	public void onHandleNoConnection(AbstractTaskCreator taskCreator);
}
