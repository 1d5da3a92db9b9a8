/*
 * Holds a process-wide Context; get throws until app is assigned.
 */
package com.example.transposeapp

import android.content.Context

object AppCtx { lateinit var app: Context; fun get() = app }
