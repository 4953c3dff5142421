// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks): Task, its
// listeners and Tasks.forResult/forException. The stand-in SDKs hand out tasks that are already
// complete, so a listener added to one runs at once with the task's outcome.
package com.google.android.gms.tasks

abstract class Task<TResult> {
    abstract val isSuccessful: Boolean

    /** Throws when the task failed, as the real getResult() does. */
    abstract val result: TResult

    abstract val exception: Exception?

    abstract fun addOnSuccessListener(listener: OnSuccessListener<TResult>): Task<TResult>

    abstract fun addOnFailureListener(listener: OnFailureListener): Task<TResult>

    abstract fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult>
}

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

object Tasks {
    @JvmStatic
    fun <TResult> forResult(result: TResult): Task<TResult> = CompletedTask(result, null)

    @JvmStatic
    fun <TResult> forException(exception: Exception): Task<TResult> = CompletedTask(null, exception)
}

private class CompletedTask<TResult>(
    private val value: TResult?,
    override val exception: Exception?,
) : Task<TResult>() {
    override val isSuccessful: Boolean get() = exception == null

    @Suppress("UNCHECKED_CAST")
    override val result: TResult
        get() = if (exception == null) value as TResult else throw IllegalStateException(exception)

    /**
     * Listeners run on the calling thread before this returns; the real Task delivers them later
     * on the main thread.
     */
    override fun addOnSuccessListener(listener: OnSuccessListener<TResult>): Task<TResult> = apply {
        if (exception == null) listener.onSuccess(result)
    }

    override fun addOnFailureListener(listener: OnFailureListener): Task<TResult> = apply {
        exception?.let(listener::onFailure)
    }

    override fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> = apply {
        listener.onComplete(this)
    }
}
