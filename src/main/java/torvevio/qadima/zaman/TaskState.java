/*
 * Life cycle of a cancellable playlist task: PENDING, RUNNING, then FINISHED or FAILED, or
 * CANCELLED at any point; once CANCELLED, no later move changes it.
 */
package torvevio.qadima.zaman;

/**
 * State of a {@link PlaylistCache} or {@link PlaylistExpander} task. The playlist managers set
 * CANCELLED from the main thread; a task never leaves CANCELLED.
 */
public enum TaskState {

	PENDING,

	RUNNING,

	FINISHED,

	FAILED,

	CANCELLED
}
