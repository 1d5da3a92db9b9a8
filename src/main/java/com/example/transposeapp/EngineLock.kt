/*
 * Declares an empty singleton with no fields, methods or state.
 */
package com.example.transposeapp

object EngineLock
