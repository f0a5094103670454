/*
 * Keeps a sorted set of unique Comparable values in an immutable AVL tree whose nodes also store
 * height and subtree size. Writers take one lock, rebuild only the nodes on the changed path and
 * then publish a new root and size. Readers read the volatile root once and walk that tree without
 * locking, so each read sees a single version. Stored subtree sizes let the index-based operations
 * skip whole subtrees.
 */
package com.intellij.kubernetes.logs

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.min

class ConcurrentCopyOnWriteSliceableAvlStorageSet<T : Comparable<T>>() : SliceableStorageSet<T> {

  /**
   * Immutable node whose height and subtreeSize must match its children; the defaults describe a
   * leaf.
   */
  private class Node<T : Comparable<T>>(
    val value: T,
    val height: Int = 1,
    val subtreeSize: Int = 1,
    val left: Node<T>? = null,
    val right: Node<T>? = null
  ) {
    // Returns the same instance when nothing changes, so callers can detect modifications by identity
    fun copy(
      value: T = this.value,
      height: Int = this.height,
      size: Int = this.subtreeSize,
      left: Node<T>? = this.left,
      right: Node<T>? = this.right
    ): Node<T> {
      if (value == this.value && height == this.height && size == subtreeSize && left === this.left && right === this.right) {
        return this
      }
      return Node(value, height, size, left, right)
    }
  }

  /**
   * Volatile so that a root published under the lock is visible to lock-free readers.
   */
  @Volatile
  private var root: Node<T>? = null

  @Volatile
  private var _size: Int = 0

  private val lock = ReentrantLock()

  /**
   * Shares the other set's nodes rather than copying them; because nodes are never mutated, later
   * writes to either set only swap that set's root.
   */
  constructor(other: ConcurrentCopyOnWriteSliceableAvlStorageSet<T>) : this() {
    this.root = other.root
    this._size = size(this.root)
  }

  override val size: Int
    get() = _size

  override fun firstOrNull(): T? {
    val currentRoot = root
    return findMinValue(currentRoot)
  }

  override fun lastOrNull(): T? {
    val currentRoot = root
    return findMaxValue(currentRoot)
  }

  override fun subSet(from: T, to: T): List<T> {
    val currentRoot = root
    val resultList = mutableListOf<T>()
    collectSubSet(currentRoot, from, to, resultList)

    return resultList
  }

  override fun sliceFrom(from: T, size: Int): List<T> {
    if (size <= 0) {
      return emptyList()
    }

    val currentRoot = root
    val result = mutableListOf<T>()

    collectSliceFrom(currentRoot, from, size, result)

    return result
  }

  /**
   * Indices are clamped to [0, size). For example, with size 5, from -2 and to 9 become 0 and 5,
   * giving expectedSize 5.
   */
  override fun sliceBetween(from: Int, to: Int): List<T> {
    val currentSize = size
    val actualTo = minOf(to, currentSize)
    val actualFrom = maxOf(from, 0)

    if (actualFrom >= actualTo) return emptyList()

    val expectedSize = actualTo - actualFrom

    val currentRoot = root
    val result = mutableListOf<T>()

    collectByIndexRange(currentRoot, actualFrom, actualTo, 0, result, expectedSize)

    return result
  }

  /**
   * Returns the rank of the first element that satisfies predicate, or -1. The descent relies on
   * predicate being false for a prefix of the sorted order and true after it.
   */
  override fun lowerBound(predicate: (T) -> Boolean): Int {
    val currentRoot = root
    return findIndexWithPredicateRecursive(currentRoot, predicate, 0)
  }

  override fun snapshot(): List<T> {
    val currentRoot = root
    val result = mutableListOf<T>()

    traverse(result, currentRoot)

    return result
  }


  /**
   * Collects the half-open range [from, to) in order. It skips the left subtree when the node is
   * below from and the right subtree when the node is at or above to.
   */
  private fun collectSubSet(node: Node<T>?, from: T, to: T, result: MutableList<T>) {
    if (node == null) return

    val cmpFrom = node.value.compareTo(from)
    val cmpTo = node.value.compareTo(to)

    if (cmpFrom >= 0) collectSubSet(node.left, from, to, result)

    if (cmpFrom >= 0 && cmpTo < 0) result.add(node.value)

    if (cmpTo < 0) collectSubSet(node.right, from, to, result)
  }

  /**
   * Collects up to count elements that are >= from in ascending order, stopping early once result
   * is full.
   */
  private fun collectSliceFrom(node: Node<T>?, from: T, count: Int, result: MutableList<T>) {
    if (node == null) return

    if (result.size >= count) return

    val cmpFrom = node.value.compareTo(from)

    if (cmpFrom >= 0) collectSliceFrom(node.left, from, count, result)

    if (result.size < count && cmpFrom >= 0) result.add(node.value)

    if (result.size < count) collectSliceFrom(node.right, from, count, result)
  }

  /**
   * A node's rank is the offset plus its left subtree size. For example, with range [1,3) and a
   * root of rank 2, the walk descends left for rank 1, adds the root, and skips the right because
   * 3 > 3 is false.
   */
  private fun collectByIndexRange(
    node: Node<T>?,
    startIndex: Int,
    endIndex: Int,
    currentRankOffset: Int,
    result: MutableList<T>,
    expectedSize: Int
  ) {
    if (node == null) return

    if (result.size >= expectedSize) return

    val leftSize = size(node.left)
    val nodeRank = currentRankOffset + leftSize

    if (startIndex < nodeRank) {
      collectByIndexRange(node.left, startIndex, endIndex, currentRankOffset, result, expectedSize)
      if (result.size >= expectedSize) return
    }

    if (startIndex <= nodeRank && nodeRank < endIndex) {
      result.add(node.value)
      if (result.size >= expectedSize) return
    }

    if (endIndex > nodeRank + 1) collectByIndexRange(
      node.right,
      startIndex,
      endIndex,
      nodeRank + 1,
      result,
      expectedSize
    )
  }

  /**
   * A suitable node bounds the answer to itself or its left subtree. Otherwise the search moves
   * right, with the offset advanced past the left subtree and this node.
   */
  private fun findIndexWithPredicateRecursive(node: Node<T>?, predicate: (T) -> Boolean, rankOffset: Int): Int {
    if (node == null) return -1

    val suit: Boolean = predicate(node.value)
    val currentRank = rankOffset + size(node.left)

    if (suit) {
      val leftIndex = findIndexWithPredicateRecursive(node.left, predicate, rankOffset)
      return if (leftIndex != -1) leftIndex else currentRank
    } else return findIndexWithPredicateRecursive(node.right, predicate, currentRank + 1)
  }


  /**
   * Returns true only if the size grew. An equal value returns the same root, so nothing is
   * published.
   */
  override fun add(value: T): Boolean {
    lock.withLock<Boolean> {
      val initialSize = _size

      val newRoot = insertRecursive(root, value)

      if (newRoot !== root) {
        root = newRoot
        _size = size(newRoot)
      }

      return _size > initialSize
    }
  }

  /**
   * Each element takes the lock separately, so readers may see part of the batch.
   */
  override operator fun plusAssign(newLogs: Collection<T>) {
    newLogs.forEach { add(it) }
  }

  /**
   * Takes a snapshot of the source first, so iteration runs over a fixed list while the source may
   * change.
   */
  override operator fun plusAssign(newLogs: SliceableStorageSet<T>) {
    val snapshot = newLogs.snapshot()
    snapshot.forEach { add(it) }
  }

  /**
   * Removes the n smallest values. An n larger than size is clamped, which empties the set.
   */
  override fun dropFirst(n: Int): Boolean {
    lock.withLock {
      if (n <= 0 || root == null) return false

      val originalSize = _size
      val countToRemove = min(n, originalSize)

      if (countToRemove <= 0) return false

      val newRoot = deleteMinN(root, countToRemove)

      if (newRoot !== root) {
        root = newRoot
        _size = size(newRoot)
      }

      return _size < originalSize
    }
  }

  /**
   * Mirror of dropFirst; removes the n largest values.
   */
  override fun dropLast(n: Int): Boolean {
    lock.withLock {
      if (n <= 0 || root == null) return false

      val originalSize = _size
      val countToRemove = min(n, originalSize)

      if (countToRemove <= 0) return false

      val newRoot = deleteMaxN(root, countToRemove)

      if (newRoot !== root) {
        root = newRoot
        _size = size(newRoot)
      }

      return _size < originalSize
    }
  }

  override fun clear() {
    lock.withLock<Unit> {
      root = null
      _size = 0
    }
  }

  private fun height(node: Node<T>?): Int = node?.height ?: 0

  private fun size(node: Node<T>?): Int = node?.subtreeSize ?: 0

  /**
   * Every rebuilt inner node passes through here, which keeps height and subtreeSize consistent
   * with the children.
   */
  private fun createUpdatedNode(value: T, left: Node<T>?, right: Node<T>?): Node<T> {
    val height = 1 + maxOf(height(left), height(right))
    val size = 1 + size(left) + size(right)

    return Node(value, height, size, left, right)
  }

  private fun findMinValue(node: Node<T>?): T? = generateSequence(node) { it.left }.lastOrNull()?.value

  private fun findMaxValue(node: Node<T>?): T? = generateSequence(node) { it.right }.lastOrNull()?.value

  /**
   * An existing value returns the original node, and each caller then returns its own node
   * unchanged. This lets add detect a duplicate by root identity.
   */
  private fun insertRecursive(node: Node<T>?, value: T): Node<T> {
    if (node == null) return Node(value)

    val cmp = value.compareTo(node.value)

    if (cmp < 0) {
      val newLeft = insertRecursive(node.left, value)

      if (newLeft === node.left) {
        return node
      }

      val newNode = node.copy(left = newLeft)

      return balance(newNode)
    } else if (cmp > 0) {
      val newRight = insertRecursive(node.right, value)

      if (newRight === node.right) {
        return node
      }

      val newNode = node.copy(right = newRight)

      return balance(newNode)
    } else {
      return node
    }
  }

  /**
   * If k covers the left subtree plus this node, all of them are discarded and the remainder is
   * removed from the right. For example, with left size 3 and k 5, one more is removed from the
   * right. Ancestors rebalance the returned subtree.
   */
  private fun deleteMinN(node: Node<T>?, k: Int): Node<T>? {
    if (node == null || k <= 0) return node

    val leftSize = size(node.left)

    if (k >= leftSize + 1) {
      return deleteMinN(node.right, k - leftSize - 1)
    } else {
      val newLeft = deleteMinN(node.left, k)

      if (newLeft === node.left) {
        return node
      }

      val newNode = node.copy(left = newLeft)

      return balance(newNode)
    }
  }

  /**
   * Symmetric to deleteMinN, discarding the right subtree plus this node first.
   */
  private fun deleteMaxN(node: Node<T>?, k: Int): Node<T>? {
    if (node == null || k <= 0) return node

    val rightSize = size(node.right)

    if (k >= rightSize + 1) {
      return deleteMaxN(node.left, k - rightSize - 1)
    } else {
      val newRight = deleteMaxN(node.right, k)

      if (newRight === node.right) {
        return node
      }

      val newNode = node.copy(right = newRight)

      return balance(newNode)
    }
  }

  /**
   * Positive means right-heavy, negative means left-heavy.
   */
  private fun balanceFactor(node: Node<T>?): Int = if (node == null) 0 else height(node.right) - height(node.left)

  /**
   * Recomputes the node's stats, then rotates when the factor leaves [-1, 1]. A left-heavy node
   * whose left child leans right first rotates that child left (the double rotation), and the
   * mirror case works the same way.
   */
  private fun balance(node: Node<T>): Node<T> {
    val updatedNode = createUpdatedNode(node.value, node.left, node.right)
    val balance = balanceFactor(updatedNode)

    if (balance < -1) return if (balanceFactor(updatedNode.left) <= 0)
      rotateRight(updatedNode)
    else {
      val newLeft = rotateLeft(updatedNode.left!!)
      val nodeWithNewLeft = createUpdatedNode(updatedNode.value, newLeft, updatedNode.right)
      rotateRight(nodeWithNewLeft)
    }

    if (balance > 1) return if (balanceFactor(updatedNode.right) >= 0)
      rotateLeft(updatedNode)
    else {
      val newRight = rotateRight(updatedNode.right!!)
      val nodeWithNewRight = createUpdatedNode(updatedNode.value, updatedNode.left, newRight)
      rotateLeft(nodeWithNewRight)
    }

    return updatedNode
  }

  /**
   * The left child becomes the subtree root and its right subtree moves under the old root. The
   * lower node is rebuilt first, so the new root's size and height include it.
   */
  private fun rotateRight(y: Node<T>): Node<T> {
    val x = y.left!!
    val t2 = x.right

    val newY = createUpdatedNode(y.value, t2, y.right)
    val newX = createUpdatedNode(x.value, x.left, newY)

    return newX
  }

  /**
   * Mirror of rotateRight.
   */
  private fun rotateLeft(x: Node<T>): Node<T> {
    val y = x.right!!
    val t2 = y.left

    val newX = createUpdatedNode(x.value, x.left, t2)
    val newY = createUpdatedNode(y.value, newX, y.right)

    return newY
  }

  /**
   * An in-order walk, so the list comes out in ascending order.
   */
  private fun traverse(result: MutableList<T>, node: Node<T>?) {
    if (node != null) {
      traverse(result, node.left)
      result.add(node.value)
      traverse(result, node.right)
    }
  }
}
