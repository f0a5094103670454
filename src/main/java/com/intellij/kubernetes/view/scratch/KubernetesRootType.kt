package com.intellij.kubernetes.view.scratch

import com.intellij.ide.scratch.RootType

/** The scratch folder that holds the YAML of viewed resources. */
class KubernetesRootType : RootType("kubernetes", "Kubernetes")
