package com.zalvevex.files.contract

/**
 * Maps a Kotlin property to its snake_case wire key.
 * Applied at the constructor parameter of data classes.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY)
annotation class Wire(val name: String)
