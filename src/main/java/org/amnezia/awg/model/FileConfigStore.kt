/*
 * Stores each tunnel's config as text, one file per tunnel name. `create` writes the config,
 * `load` parses it back, and `enumerate` lists the names from the file names. Nothing is cached
 * here.
 */
package org.amnezia.awg.model

import android.content.Context
import java.io.File
import org.amnezia.awg.config.Config

// Keeps each tunnel's config as NAME.conf in the app's files folder
class FileConfigStore(private val context: Context) {
    fun create(name: String, config: Config?): Config {
        // A null config throws `IllegalArgumentException`. An existing file throws
        // `IllegalStateException`, so `create` never overwrites.
        val stored = requireNotNull(config) { "tunnel $name has no config" }
        val file = fileFor(name)
        check(!file.exists()) { "configuration file ${file.name} already exists" }
        file.writeText(stored.toWgQuickString())
        return stored
    }

    fun load(name: String): Config = Config.parse(fileFor(name).readText())

    fun enumerate(): Set<String> =
        context.fileList().filter { it.endsWith(".conf") }.map { it.removeSuffix(".conf") }.toSet()

    fun delete(name: String) {
        val file = fileFor(name)
        // A missing file counts as deleted. A file that exists but cannot be deleted throws.
        check(!file.exists() || file.delete()) { "cannot delete configuration file ${file.name}" }
    }

    private fun fileFor(name: String) = File(context.filesDir, "$name.conf")
}
