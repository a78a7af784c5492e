// Stands in for the catalogue repository server (`/repositories/…`): each folder of
// stubs/data/repositories is a repository; its subfolders are releases in name order, each holding
// the files it adds or changes. An archive is zipped on request from a release and those before it.
package stubs

import com.selvivia.forcescore.repository.CommitInfo
import com.selvivia.forcescore.repository.ReleaseInfo
import com.selvivia.forcescore.viewmodels.GameSystemRepository
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class CatalogueRepositories(private val root: File) {
    private class Release(val tag: String, val files: Map<String, File>, val sha: String, val publishedAt: Long)

    /** Oldest first; the files of a release are those of the releases before it, overlaid with its own. */
    private fun releases(id: String): List<Release> {
        val dirs = File(root, id).listFiles { f -> f.isDirectory }?.sortedBy { it.name } ?: throw HttpError(404, "No repository $id")
        val files = sortedMapOf<String, File>()
        return dirs.map { dir ->
            dir.listFiles { f -> f.isFile }!!.forEach { files[it.name] = it }
            val digest = MessageDigest.getInstance("SHA-1")
            files.forEach { (name, file) -> digest.update(name.toByteArray()); digest.update(file.readBytes()) }
            Release(dir.name, files.toMap(), digest.digest().joinToString("") { "%02x".format(it) }, files.values.maxOf { it.lastModified() })
        }
    }

    /** The name attribute of the newest release's game system file. */
    private fun displayName(id: String): String = releases(id).last().files.values.first { it.extension == "gst" }.readText()
        .let { Regex("""<gameSystem\b[^>]*\bname="([^"]*)"""").find(it)?.groupValues?.get(1) } ?: id

    fun routes(router: Router) {
        router.get("/repositories/manifest.json") {
            val ids = root.listFiles { f -> f.isDirectory }.orEmpty().map { it.name }.sorted()
            ok(ids.map { GameSystemRepository(id = it, displayName = displayName(it), githubUrl = "https://git.example/$it") })
        }
        router.get("/repositories/{}/releases") { call ->
            ok(releases(call.params[0]).reversed().map { ReleaseInfo(it.tag, it.tag, it.sha, it.publishedAt) })
        }
        router.get("/repositories/{}/commits") { call ->
            ok(releases(call.params[0]).reversed().map { CommitInfo(it.sha, "Release ${it.tag}", "stand-in", it.publishedAt) })
        }
        router.get("/repositories/{}/archive/{}") { call ->
            val (id, file) = call.params
            val ref = file.removeSuffix(".zip")
            val release = releases(id).lastOrNull { it.tag == ref || (ref.length >= 7 && it.sha.startsWith(ref)) } ?: throw HttpError(404, "No version $ref of $id")
            val zip = ByteArrayOutputStream().also { out ->
                ZipOutputStream(out).use { z ->
                    release.files.forEach { (name, f) ->
                        z.putNextEntry(ZipEntry("$id-${release.tag}/$name"))
                        z.write(f.readBytes())
                    }
                }
            }
            Reply(200, zip.toByteArray(), "application/zip")
        }
    }
}
