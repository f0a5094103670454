/*
 * Covers the log rules that need no cluster. These are parsing a line into time and message,
 * merging lines of several containers, picking a workload's pods, parsing ANSI colours, text and
 * pattern filters, and paging older lines backwards in time. Pods are built in memory in namespace
 * ns, and web has the containers nginx and sidecar.
 */
package com.intellij.kubernetes.logs

import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.logs.pattern.matching.OneWordLogCluster
import com.intellij.kubernetes.view.nodes.workloads.getPodContainers
import com.intellij.kubernetes.view.settings.KubernetesLogsSettings
import com.intellij.openapi.project.Project
import io.kubernetes.client.openapi.models.*
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.awt.Color
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.time.Instant

class LogRulesTest {
  private val context = Context("ctx", "file:///k")
  /**
   * Labels and at most one owner reference go into the metadata, and each container gets only a
   * name.
   */
  private fun pod(name: String, labels: Map<String, String> = emptyMap(), owner: V1OwnerReference? = null, vararg containers: String) =
    V1Pod().metadata(V1ObjectMeta().name(name).namespace("ns").labels(labels).ownerReferences(listOfNotNull(owner)))
      .spec(V1PodSpec().containers(containers.map { V1Container().name(it) }))

  private val web = pod("web", mapOf("app" to "web"), null, "nginx", "sidecar")
  private val nginx = getPodContainers(context, web)[0]
  private val sidecar = getPodContainers(context, web)[1]

  @Test
  fun `log lines parse as timestamp and message, others are dropped`() {
    // The first space splits the timestamp from the message; the source reads as the pod name
    // followed by the container name.
    val log = KubernetesContextLog.fromString("2026-01-02T03:04:05.123Z GET /index 200", nginx)!!
    assertEquals(Instant.parse("2026-01-02T03:04:05.123Z"), log.timestamp)
    assertEquals("GET /index 200", log.message)
    assertEquals("web nginx", log.source)
    // Equal logs hash alike.
    val other = getPodContainers(Context("c2", ""), web)[0]
    // The two logs differ only in their context, yet the set holds one, so the context takes no
    // part in equality or hashing.
    assertEquals(1, setOf(log, KubernetesContextLog.fromString("2026-01-02T03:04:05.123Z GET /index 200", other)).size)
    assertNull(KubernetesContextLog.fromString("no-space-at-all", nginx))
    // A line whose first word is not a timestamp yields null rather than an error.
    assertNull(KubernetesContextLog.fromString("yesterday something happened", nginx))
    KubernetesLogsSettings.instance.dropAnsi = true
    try {
      // With dropAnsi on, escape codes are removed before the timestamp is parsed, so a coloured
      // timestamp still reads. The setting is global and is restored in finally.
      assertEquals("red", KubernetesContextLog.fromString("\u001B[31m2026-01-02T03:04:05Z\u001B[0m red", nginx)!!.message)
    }
    finally {
      KubernetesLogsSettings.instance.dropAnsi = false
    }
  }

  @Test
  fun `lines of several containers merge by time and duplicates are dropped`() {
    val project = Project(Files.createTempDirectory("p"))
    val cache = LogConsistentContainerListFlowBasedCache<Instant, KubernetesContextLog, com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject>(project, listOf(nginx, sidecar))
    // Builds a line at second t of the first minute; t must be a single digit for the timestamp to
    // stay valid.
    fun line(t: Int, c: com.intellij.kubernetes.view.nodes.workloads.KubernetesContainerObject) = KubernetesContextLog.fromString("2026-01-01T00:00:0${t}Z m$t", c)!!
    cache += listOf(line(1, nginx), line(3, nginx), line(2, sidecar), line(1, nginx), line(2, sidecar))
    // Five inputs with two exact repeats leave three lines, sorted by time across both containers.
    assertEquals(listOf("m1", "m2", "m3"), cache.snapshot.map { it.message })
    assertEquals(listOf("nginx", "sidecar", "nginx"), cache.snapshot.map { it.sourceObject.name })
  }

  @Test
  fun `workload pods are picked by selector, owner and job name`() {
    val rsOwned = pod("rs-1", owner = V1OwnerReference().uid("rs-uid").kind("ReplicaSet").name("rs"))
    val cronPod = pod("nightly-28000-abc", mapOf("job-name" to "nightly-28000"))
    val other = pod("other", mapOf("app" to "db"))
    val all = listOf(web, rsOwned, cronPod, other)
    val selector = V1LabelSelector().matchLabels(mapOf("app" to "web"))
    // A deployment matches pods by its label selector within its own namespace.
    assertEquals(listOf(web), getPodsForDeployment(all, V1Deployment().metadata(V1ObjectMeta().namespace("ns")).spec(V1DeploymentSpec().selector(selector))))
    // When a pod is owned by the replica set's uid, only that pod is returned, even though web
    // also matches the selector.
    assertEquals(listOf(rsOwned), getPodsForReplicaSet(all, V1ReplicaSet().metadata(V1ObjectMeta().namespace("ns").uid("rs-uid")).spec(V1ReplicaSetSpec().selector(selector))))
    // With no pod owned by uid x, the selector decides and web is returned.
    assertEquals(listOf(web), getPodsForReplicaSet(all, V1ReplicaSet().metadata(V1ObjectMeta().namespace("ns").uid("x")).spec(V1ReplicaSetSpec().selector(selector))))
    // The cron job's pod is found through its job-name label, which starts with the cron job name
    // nightly.
    assertEquals(listOf(cronPod), getPodsForCronJob(all, V1CronJob().metadata(V1ObjectMeta().namespace("ns").name("nightly"))))
    val expression = V1LabelSelector().matchExpressions(listOf(V1LabelSelectorRequirement().key("app").operator("In").values(listOf("db"))))
    // matchExpressions with In are honoured, so app in [db] picks other.
    assertEquals(listOf(other), all.getPodsForStatefulSet(V1StatefulSet().metadata(V1ObjectMeta().namespace("ns")).spec(V1StatefulSetSpec().selector(expression))))
    // A matching label in a different namespace is not enough.
    assertEquals(emptyList<V1Pod>(), getPodsForDeployment(all, V1Deployment().metadata(V1ObjectMeta().namespace("other")).spec(V1DeploymentSpec().selector(selector))))
  }

  @Test
  fun `ANSI colour sequences become styled segments or are stripped`() {
    // Three segments result: bold red ERROR, the plain text after the reset, and blue from
    // 256-colour entry 21. The erase-line sequence K adds no segment.
    val segments = "\u001B[1;31mERROR\u001B[0m ok \u001B[38;5;21mblue\u001B[K".parseStringWithAnsiCsi()
    assertEquals(listOf("ERROR", " ok ", "blue"), segments.map { it.text })
    // Red from code 31 maps to this RGB value, which the logs tab test expects as well.
    assertEquals(Color(0xCD3131), segments[0].fg)
    assertTrue(segments[0].bold)
    assertNull(segments[1].fg)
    assertEquals(Color(0, 0, 255), segments[2].fg)
    assertEquals("ERROR ok blue", "\u001B[1;31mERROR\u001B[0m ok \u001B[38;5;21mblue\u001B[K".stripAnsiCsi())
    assertFalse("plain".containsAnsiCsi())
    // An unterminated sequence, and a 38;5 without its index, both throw rather than pass through.
    assertThrows<KubernetesAnsiParsingException> { "bad \u001B[31".parseStringWithAnsiCsi() }
    assertThrows<KubernetesAnsiParsingException> { "\u001B[38;5m".parseStringWithAnsiCsi() }
  }

  @Test
  fun `filters match text, regex and patterns`() {
    // The arguments are the text, a regex flag and a case-sensitive flag, and an empty text passes
    // everything.
    assertTrue(KubernetesTextLogFilterSettings("", true, false).apply("anything"))
    assertTrue(KubernetesTextLogFilterSettings("ERR", false, false).apply("an error"))
    // With case sensitivity on, ERR no longer matches error.
    assertFalse(KubernetesTextLogFilterSettings("ERR", false, true).apply("an error"))
    assertTrue(KubernetesTextLogFilterSettings("^GET /\\w+ 200$", true, false).apply("GET /index 200"))
    assertFalse(KubernetesTextLogFilterSettings("^GET", true, false).apply("POST /index"))
    // An invalid regex filters nothing out.
    assertTrue(KubernetesTextLogFilterSettings("([", true, false).apply("bad regex lets all through"))
    // A line passes if it matches a selected pattern, matches no excluded pattern and names
    // Pod/web, the third argument.
    val filter = KubernetesLogFilterSettings(listOf(OneWordLogCluster("normal")), listOf(OneWordLogCluster("pulled")), "web")
    assertTrue(filter.apply("Normal Started Pod/web: started"))
    assertFalse(filter.apply("Normal Pulled Pod/web: pulled image"))
    assertFalse(filter.apply("Warning BackOff Pod/web: restarting"))
    assertFalse(filter.apply("Normal Started Pod/db: started"))
  }

  @Test
  fun `older lines are paged in doubling slices until the predicate stops it`() = runBlocking {
    // Every call on this model fails, so the assertions pass only if computing slices never
    // touches it.
    val model = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(KubernetesApiModelInterface::class.java)) { _, _, _ -> error("not used") }
      as KubernetesApiModelInterface
    // The last lambda gives the length of the first slice, 60 seconds.
    val loader = KubernetesLogsLoader(kotlinx.coroutines.channels.Channel(10), emptyList(), model, MutableStateFlow(0)) { 60 }
    val end = Instant.now()
    var calls = 0
    val slices = loader.downloadLogLinesUpFrom(end) { ++calls < 3 }.toList().map { it.second }
    // Each new slice doubles the previous one (60, 120, 240), and the predicate allows exactly
    // three slices.
    assertEquals(listOf(60L, 120L, 240L), slices.map { it.endTime!!.epochSecond - it.beginTime!!.epochSecond })
    assertEquals(end, slices[0].endTime)
    // Slices chain backwards in time, each one ending where the previous one began.
    assertEquals(slices[0].beginTime, slices[1].endTime)
    // Starting REQUEST_RANGE_SECONDS_TO_CONCLUDE_LOGS_ARE_EMPTY plus 10 seconds before now yields
    // no slices, even with a predicate that always allows more.
    assertEquals(emptyList<Any>(), loader.downloadLogLinesUpFrom(end.minusSeconds(REQUEST_RANGE_SECONDS_TO_CONCLUDE_LOGS_ARE_EMPTY + 10)) { true }.toList())
    val huge = KubernetesLogsLoader(kotlinx.coroutines.channels.Channel(10), emptyList(), model, MutableStateFlow(0)) { REQUEST_RANGE_SECONDS_TO_CONCLUDE_LOGS_ARE_EMPTY / 2 + 1 }
    // With a first slice of half that limit plus one second, a single slice comes out although the
    // predicate always allows more.
    assertEquals(1, huge.downloadLogLinesUpFrom(end) { true }.toList().size)
  }
}
