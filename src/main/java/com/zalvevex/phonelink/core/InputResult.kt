package com.zalvevex.phonelink.core

/** Counts of handled and ignored inputs. */
data class InputResult(val handled: Int, val ignored: Int)
