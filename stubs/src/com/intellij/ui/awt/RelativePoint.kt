// Stand-in for the IDE host API: a point given relative to a component.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point
import java.awt.event.MouseEvent

class RelativePoint(val component: Component, val point: Point) {
  constructor(event: MouseEvent) : this(event.component, event.point)

  /** The point on the screen (the point itself while the component is not showing). */
  val screenPoint: Point
    get() = Point(point).apply { if (component.isShowing) translate(component.locationOnScreen.x, component.locationOnScreen.y) }
}
