// Stand-in for the host platform's service container: creates the services registered in plugin.xml.
package com.intellij.openapi.components

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

open class ComponentManager(private val tag: String, private val client: String? = null) {
  /**
   * One scope for the whole container, where IntelliJ gives each service its own child scope.
   */
  val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val services = LinkedHashMap<Class<*>, Any>()

  fun <T> getService(serviceClass: Class<T>): T? = synchronized(services) {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    PluginManagerCore.extensions(tag).find { it["serviceImplementation"] == serviceClass.name && it["client"] == client } ?: return null
    val constructor = serviceClass.declaredConstructors.single().apply { isAccessible = true }
    val args = constructor.parameterTypes.map { type ->
      when {
        type == CoroutineScope::class.java -> coroutineScope
        type == ClientProjectSession::class.java -> this
        type == Project::class.java -> (this as? ClientProjectSession)?.project ?: this
        else -> error("can't pass $type to $serviceClass")
      }
    }
    serviceClass.cast(constructor.newInstance(*args.toTypedArray())).also { services[serviceClass] = it!! }
  }

  /** Creates the services marked preload="true". */
  fun preloadServices() = PluginManagerCore.extensions(tag).filter { it["preload"] == "true" }
    .forEach { getService(Class.forName(it["serviceImplementation"])) }

  /**
   * Completes the scope's job, so running children keep going, while IntelliJ cancels service
   * scopes on disposal.
   */
  open fun dispose() {
    synchronized(services) { services.values.reversed() }.forEach { (it as? Disposable)?.dispose() }
    (coroutineScope.coroutineContext[Job] as CompletableJob).complete()
  }
}

inline fun <reified T : Any> service(): T =
  ApplicationManager.getApplication().getService(T::class.java) ?: throw serviceNotFoundError(null, T::class.java)

inline fun <reified T : Any> Project.service(): T = getService(T::class.java) ?: throw serviceNotFoundError(this, T::class.java)

fun serviceNotFoundError(project: Project?, serviceClass: Class<*>): Throwable =
  IllegalStateException("no service ${serviceClass.name} registered" + (project?.let { " for ${it.name}" } ?: ""))
