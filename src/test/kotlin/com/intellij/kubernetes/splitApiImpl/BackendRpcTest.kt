/*
 * Exercises the backend RPC services that RemoteApis returns for the provider descriptor and the
 * model descriptor, both queried by project id and, for models, by context. The first test starts
 * a cluster and copies its kubeconfig into the kube directory. It then follows the context that
 * appears through provider flows, namespace selection, pod listings, watch start, list updates and
 * clearing, and ends with an unknown project id. The second test pushes a fixed flow of watch
 * events through the event-mapping closure and compares what comes out.
 */
package com.intellij.kubernetes.splitApiImpl

import com.intellij.kubernetes.ClusterFixture
import com.intellij.kubernetes.api.KubernetesApiModel
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.splitApi.ApiEvent
import com.intellij.kubernetes.splitApi.ApiModelsChangeType
import com.intellij.kubernetes.splitApi.RemoteKubernetesApiModelRemoteApiDescriptorImpl
import com.intellij.kubernetes.splitApi.RemoteKubernetesApiProviderRemoteApiDescriptorImpl
import com.intellij.kubernetes.util.ManualUpdateFailedEvent
import com.intellij.kubernetes.util.ManualUpdateFailedForSend
import com.intellij.kubernetes.util.StateValueStatusEvent
import com.intellij.kubernetes.util.ValueClearedEvent
import com.intellij.kubernetes.util.ValueManuallyChangedEvent
import com.intellij.kubernetes.util.ValueManuallyChangedEventForSend
import com.intellij.kubernetes.util.WatchStartedEvent
import com.intellij.kubernetes.util.WatchStoppedForSend
import com.intellij.kubernetes.util.WatchStoppedWithException
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.projectId
import com.intellij.platform.rpc.backend.RemoteApis
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.nio.file.Files

class BackendRpcTest : ClusterFixture() {
  /**
   * RemoteApis.get returns a nullable value, so a descriptor that is not registered fails
   * construction of the test itself.
   */
  private val provider = RemoteApis.get(RemoteKubernetesApiProviderRemoteApiDescriptorImpl)!!
  private val models = RemoteApis.get(RemoteKubernetesApiModelRemoteApiDescriptorImpl)!!

  @AfterEach
  fun tearDown() = dispose()

  @Test
  fun `the registered remote APIs answer for the project's provider and models`() = runBlocking {
    val server = startCluster()
    val project = newProject()
    val id = project.projectId()
    // The provider's initial configuration is awaited first, so that the context addition
    // collected below comes from the kubeconfig copied afterwards.
    provider(project).awaitStateConfigured()
    val added = async { provider.getApiModelsAdded(id).first() }
    val changes = async { provider.contextChangesFlow(id).first() }
    // runBlocking runs everything on one thread, and the async blocks only start collecting once
    // this coroutine yields; without the yield the addition could be emitted before anyone
    // listens.
    yield()
    // Files.copy without REPLACE_EXISTING throws if a config file is already there, so the kube
    // directory must not hold one yet.
    Files.copy(server.kubeconfig, kubeDir.resolve("config"))
    provider(project).refreshConfiguration()
    val context = withTimeout(10_000) { added.await() }
    assertEquals("stand-in", context.name)
    assertEquals(ApiModelsChangeType.ADDED, changes.await().type)
    assertEquals(listOf("stand-in"), provider.configStateFlow(id).first().availableContexts.map { it.name })
    assertEquals(listOf("stand-in"), provider.getProviderState(id).first().configuredContexts.map { it.name })
    assertEquals(listOf("file://" + kubeDir.resolve("config")), provider.kubeConfigFilesUrls(id))
    (provider(project).apiModels.single() as KubernetesApiModel).apiClient()
    assertEquals(KubernetesApiModel.Connected, models.getClusterStatus(id, context).first())
    // join waits until the namespace is set, so the pods listed next are those of shop, and their
    // update keys below read "shop/…".
    provider(project).apiModels.single().scheduleSetNamespace("shop").join()

    assertEquals(listOf("db", "web"), models.getValueOrEmptyList(id, context, KubernetesEntity.Pod).map { it.metadata.name })
    assertEquals(listOf("db", "web"), models.handleKubectlGetValue(id, context, KubernetesEntity.Pod).map { it.metadata.name })
    val started = async { models.getWatchingUpdatesFlow(id, context).first() }
    // Earlier status events are skipped; only LoadingEnded completes this wait.
    val statusEvents = async { models.getEventFlow(id, context, KubernetesEntity.Pod).first { it == StateValueStatusEvent.LoadingEnded } }
    yield()
    models.scheduleStartWatching(id, context, KubernetesEntity.Pod)
    withTimeout(10_000) { statusEvents.await() }
    assertEquals(WatchStartedEvent, withTimeout(10_000) { started.await() })
    // Exactly two updates are collected; they are sorted before comparing because their arrival
    // order is not fixed.
    val updates = models.getListUpdatesEventFlow(id, context, KubernetesEntity.Pod).take(2).toList()
    assertEquals(listOf("shop/db", "shop/web"), updates.map { (it as ApiEvent.Added).value.key }.sorted())
    // A fresh collector is subscribed, and the yield lets it start, so that its first event is the
    // one caused by clear.
    val cleared = async { models.getWatchingUpdatesFlow(id, context).first() }
    yield()
    models.clear(id, context, KubernetesEntity.Pod)
    assertEquals(ValueClearedEvent, withTimeout(10_000) { cleared.await() })
    // No assertion follows, so this only checks that restarting after a clear returns without
    // throwing.
    models.scheduleRestartWatching(id, context, KubernetesEntity.Pod)

    // For an id with no project, each query returns an empty list, and getProviderState gives a
    // flow that completes empty, so toList returns.
    val unknown = ProjectId("no such project")
    assertEquals(emptyList<Any>(), provider.kubeConfigFilesUrls(unknown))
    assertEquals(emptyList<Any>(), provider.getProviderState(unknown).toList())
    assertEquals(emptyList<Any>(), models.getValueOrEmptyList(unknown, context, KubernetesEntity.Pod))
  }

  @Test
  fun `watch events with data go out in their sendable form, sendable ones are rejected`() = runBlocking {
    val failure = IllegalStateException("gone")
    val sent = BackendKubernetesApiModelRpcServiceGetEventFlowInlinedMapClosure(
      flowOf(WatchStartedEvent, WatchStoppedWithException(failure), ManualUpdateFailedEvent(failure), ValueManuallyChangedEvent(3))).toList()
    assertEquals(listOf(WatchStartedEvent, WatchStoppedForSend("gone"), ManualUpdateFailedForSend("gone"), ValueManuallyChangedEventForSend(3)), sent)
    assertThrows<IllegalStateException> {
      // assertThrows takes a non-suspending lambda, so the flow is collected in a nested
      // runBlocking; an event already in sendable form makes the closure throw
      // IllegalStateException.
      runBlocking { BackendKubernetesApiModelRpcServiceGetEventFlowInlinedMapClosure(flowOf(WatchStoppedForSend("x"))).toList() }
    }
    // Without this, the runBlocking block would yield the value assertThrows returns, and the test
    // method would not return Unit.
    Unit
  }
}
