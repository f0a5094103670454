// Stand-in for the IDE host API: a named set of inspections that are switched on or off.
package com.intellij.codeInspection

interface InspectionProfile {
  val name: String
}
