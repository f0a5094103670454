/*
 * Gathers the plug-in's Kubernetes icons in one object. Each field is set once, when the object is
 * loaded, by the private helper, which wraps a new 16x16 ARGB image in an ImageIcon, so no two
 * fields share an image. @JvmField makes them static fields, so Java code reads, for example,
 * KubernetesIcons.Pod with no getter and no INSTANCE.
 */
package com.intellij.kubernetes

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

/** The plug-in's icons; the art is not part of this repository, so each is a blank 16x16 placeholder. */
object KubernetesIcons {
  @JvmField val ClusterRole: Icon = placeholder()
  @JvmField val ClusterRoleBinding: Icon = placeholder()
  @JvmField val ConfigMap: Icon = placeholder()
  @JvmField val CronJobs: Icon = placeholder()
  @JvmField val DaemonSet: Icon = placeholder()
  @JvmField val Deployment: Icon = placeholder()
  @JvmField val Events: Icon = placeholder()
  @JvmField val ForwardPorts: Icon = placeholder()
  @JvmField val Ingress: Icon = placeholder()
  @JvmField val Jobs: Icon = placeholder()
  @JvmField val Kubernetes_Y: Icon = placeholder()
  @JvmField val Namespace: Icon = placeholder()
  @JvmField val NamespacedMark: Icon = placeholder()
  @JvmField val Pod: Icon = placeholder()
  @JvmField val Pods: Icon = placeholder()
  @JvmField val ReplicaSet: Icon = placeholder()
  @JvmField val Role: Icon = placeholder()
  @JvmField val RoleBinding: Icon = placeholder()
  @JvmField val SingleStoppedContainer: Icon = placeholder()
  @JvmField val StatefulSet: Icon = placeholder()

  private fun placeholder(): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
}
