// Stand-in for the rd platform utilities: the IDE's rd logger factory and the project lifetime.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.lifetime.Lifetime

object IdeaRdLoggerFactor : ILoggerFactory

val Project.lifetime: Lifetime get() = lifetimeDefinition
