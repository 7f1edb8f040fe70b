package by.eltafen.android.vk.support;

/**
 * The executor that the vk tasks name, the same as the common one.
 */
public class TaskObjectExecute extends by.eltafen.android.common.http.task.support.TaskObjectExecute {
}
