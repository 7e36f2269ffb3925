/*
 * Holds an image and its repetition, given by createPattern as a style.
 */
package io.dcloud.canvas

import io.dcloud.uniapp.runtime.CanvasPattern
import io.dcloud.uniapp.runtime.UniImageElementImpl

class FillStyleImagePattern(val image: UniImageElementImpl, val repetition: String) : CanvasPattern
