package app.jalmetra.html5.fingerprint

import java.io.File

/** Tells which engine exported a web game: the most confident of the signatures that match. */
object EngineDetector {
    private val SIGNATURES: List<EngineSignature> =
        listOf(GameMakerHtml5Signature, GodotSignature, ConstructThreeSignature, ConstructTwoSignature)

    /** The matching signature with the highest confidence; null for a plain web folder. */
    fun detect(root: DirectoryRef): EngineSignature? =
        SIGNATURES.filter { it.matches(root) }.maxByOrNull { it.confidence }
}

/** A [DirectoryRef] over a folder on disk. */
class FileDirectoryRef(private val root: File) : DirectoryRef {
    override fun exists(relPath: String): Boolean = File(root, relPath).exists()

    override fun listFiles(relPath: String): List<String> = File(root, relPath).list()?.toList().orEmpty()

    override fun readText(relPath: String): String? = runCatching { File(root, relPath).readText() }.getOrNull()
}
