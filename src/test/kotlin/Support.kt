/*
 * Gives tests a shared record of every log record reaching the root logger, plus free ports,
 * project opening and polling on the event thread. openProject clears the recorded log, so
 * errorsFrom sees only records written since the last project opened. It also re-arms the startup
 * activity's one-shot flag, so each project starts listening again.
 */
import com.intellij.cwm.plugin.internal.RdServerOnProjectOpen
import com.intellij.openapi.project.Project
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import javax.swing.SwingUtilities

/** The log records written while a test runs. */
val logged = CopyOnWriteArrayList<LogRecord>().also { records ->
  java.util.logging.Logger.getLogger("").addHandler(object : Handler() {
    override fun publish(record: LogRecord) { records.add(record) }
    override fun flush() {}
    override fun close() {}
  })
}

fun errorsFrom(cls: Class<*>) = logged.filter { it.loggerName == cls.name && it.level == Level.SEVERE }

fun freePort() = ServerSocket(0).use { it.localPort }

/** Opens a new project as the host does; the startup activity runs once a process, so it is armed again first. */
fun openProject(vararg properties: Pair<String, String>): Project {
  RdServerOnProjectOpen::class.java.getDeclaredField("initiatedListening").apply { isAccessible = true }
    .let { (it.get(null) as AtomicBoolean).set(false) }
  logged.clear()
  properties.forEach { System.setProperty(it.first, it.second) }
  try {
    return Project.open(Files.createTempDirectory("project"))
  }
  finally {
    properties.forEach { System.clearProperty(it.first) }
  }
}

fun waitUntil(condition: () -> Boolean) {
  val end = System.currentTimeMillis() + 10_000
  while (true) {
    // Running an empty task on the event thread first lets UI work already queued finish before
    // the condition is read.
    SwingUtilities.invokeAndWait {}
    if (condition()) return
    // Gives up with an IllegalStateException 10 seconds after the first call.
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(50)
  }
}
