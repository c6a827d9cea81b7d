// Stand-in for the rd library's coroutine launch bound to a lifetime.
package com.jetbrains.rd.util.threading.coroutines

import com.intellij.openapi.application.EDT
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

fun Lifetime.launch(context: CoroutineContext = Dispatchers.EDT, block: suspend CoroutineScope.() -> Unit): Job {
  val job = CoroutineScope(context).launch(block = block)
  onTermination { job.cancel() }
  return job
}
