package com.elredex.core.data.storage

import java.io.File

/**
 * App-internal files directory.
 */
interface AppFilesDir {
    /**
     * The interface makes no promise that the returned directory already exists or stays the same
     * between calls.
     */
    fun get(): File
}

/** The desktop app-data folder chosen by the program, created on first use. */
class DesktopAppFilesDir(private val dir: File) : AppFilesDir {
    override fun get(): File = dir.apply { mkdirs() }
}
