/*
 * measureText's result, which carries only the measured width.
 */
package io.dcloud.canvas

class TextMetrics(override val width: Float) : io.dcloud.uniapp.runtime.TextMetrics
