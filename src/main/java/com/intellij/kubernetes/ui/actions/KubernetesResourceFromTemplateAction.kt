/*
 * Offers a popup for creating a new Kubernetes resource file, and because the class is DumbAware
 * it stays usable while indexing runs. buildDialog fills the dialog builder with one entry per
 * resource kind, pairing a localized label and icon with a template name. The inherited action
 * then creates the file from whichever template the user picks, and getActionName supplies the
 * command's label.
 */
package com.intellij.kubernetes.ui.actions

import com.intellij.icons.AllIcons
import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.actions.CreateFileFromTemplateDialog
import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.i18n.KubernetesBundle.message
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory

/**
 * An [CreateFileFromTemplateAction] to display a Create Kubernetes Resources popup
 * that selects a type of Kubernetes Resource to be created by applying a template that starts with it.
 */
class KubernetesResourceFromTemplateAction : CreateFileFromTemplateAction(), DumbAware {

  /**
   * Entries show in the order they are added here, and each third argument is the template name
   * the base action creates the file from, so it must match a registered template exactly.
   */
  override fun buildDialog(project: Project, directory: PsiDirectory, builder: CreateFileFromTemplateDialog.Builder) {
    builder.setTitle(message("create.resource.popup.title"))
    builder.addKind(message("create.resource.pod.title"), KubernetesIcons.Pod, "Kubernetes Pod")
    builder.addKind(message("create.resource.deployment.title"), KubernetesIcons.Deployment, "Kubernetes Deployment")
    builder.addKind(message("create.resource.configmap.title"), KubernetesIcons.ConfigMap, "Kubernetes ConfigMap")
    // Service and Secret take platform icons from AllIcons instead of KubernetesIcons.
    builder.addKind(message("create.resource.service.title"), AllIcons.Graph.Layout, "Kubernetes Service")
    builder.addKind(message("create.resource.ingress.title"), KubernetesIcons.Ingress, "Kubernetes Ingress")
    builder.addKind(message("create.resource.cronjob.title"), KubernetesIcons.CronJobs, "Kubernetes CronJob")
    builder.addKind(message("create.resource.secret.title"), AllIcons.Ide.Readonly, "Kubernetes Secret")
    builder.addKind(message("create.resource.namespace.title"), KubernetesIcons.Namespace, "Kubernetes Namespace")
    builder.addKind(message("create.resource.job.title"), KubernetesIcons.Jobs, "Kubernetes Job")
    builder.addKind(message("create.resource.role.title"), KubernetesIcons.Role, "Kubernetes Role")
    builder.addKind(message("create.resource.rolebinding.title"), KubernetesIcons.RoleBinding, "Kubernetes RoleBinding")
    builder.addKind(message("create.resource.clusterrole.title"), KubernetesIcons.ClusterRole, "Kubernetes ClusterRole")
    builder.addKind(
        message("create.resource.clusterrolebinding.title"), KubernetesIcons.ClusterRoleBinding, "Kubernetes ClusterRoleBinding"
    )
    builder.addKind(
        message("create.resource.certificatesigningrequest.title"),
        KubernetesIcons.Pods, "Kubernetes CertificateSigningRequest"
    )
    builder.addKind(message("create.resource.daemonset.title"), KubernetesIcons.DaemonSet, "Kubernetes DaemonSet")
  }

  /**
   * Builds the command label from the name the user typed; for example, newName "web" fills the
   * message placeholder with web, while directory and templateName are ignored.
   */
  override fun getActionName(directory: PsiDirectory?, newName: String, templateName: String?): String =
      message("action.Kubernetes.CreateResource.name", newName)

}
