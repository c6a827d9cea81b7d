// Stand-in for the annotation marking text shown to the user.
package org.jetbrains.annotations

@Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class Nls
