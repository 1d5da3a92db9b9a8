/*
 * Pairs a shared ReentrantLock with a counter that nextToken increments under synchronization.
 */
package com.example.transposeapp

import java.util.concurrent.locks.ReentrantLock

object LiveGate { val lock = ReentrantLock(); @Volatile private var token = 0
  @Synchronized fun nextToken() = ++token; fun current() = token }
