package app.jalmetra.mods

import app.jalmetra.data.ModPlacementRecipe
import java.io.File
import java.io.StringReader
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** A file or folder that a FOMOD installer copies, relative to the installer's root, and where to. */
data class FomodFileRecipe(
    val source: String,
    val destination: String,
    val folder: Boolean,
    val priority: Int = 0,
)

/** The conditions of a visible step or a conditional install: flags set by options and plugin file states. */
data class FomodDependency(
    val operator: FomodDependencyOperator = FomodDependencyOperator.AND,
    val flags: Map<String, String> = emptyMap(),
    val files: Map<String, FomodRequiredFileState> = emptyMap(),
    val children: List<FomodDependency> = emptyList(),
)

/** One choice of a group: its files, the flags it sets and how the installer rates it. */
data class FomodPluginOption(
    val key: String,
    val name: String,
    val description: String,
    val image: String?,
    val files: List<FomodFileRecipe>,
    val flags: Map<String, String>,
    val type: FomodPluginType,
)

data class FomodGroup(val key: String, val name: String, val type: FomodGroupType, val plugins: List<FomodPluginOption>)

data class FomodStep(val name: String, val visible: FomodDependency?, val groups: List<FomodGroup>)

data class FomodConditionalInstall(val dependency: FomodDependency, val files: List<FomodFileRecipe>)

/** The option picked in one group, by name, for the user to see what was chosen. */
data class FomodSelectedOption(val stepName: String, val groupName: String, val pluginName: String)

/** A FOMOD installer (fomod/ModuleConfig.xml) read from an extracted mod; [root] holds its sources. */
data class FomodInstaller(
    val moduleName: String,
    val root: File,
    val requiredFiles: List<FomodFileRecipe>,
    val steps: List<FomodStep>,
    val conditionalFileInstalls: List<FomodConditionalInstall>,
) {
    val groups: List<FomodGroup> get() = steps.flatMap { it.groups }

    /** The selection an installer starts with: required and recommended options, and the first of a must-pick group. */
    fun defaultSelection(): Map<String, Set<String>> = groups.associate { group ->
        val picked = group.plugins.filter { it.type == FomodPluginType.REQUIRED || it.type == FomodPluginType.RECOMMENDED }.map { it.key }
        val usable = group.plugins.filter { it.type != FomodPluginType.NOT_USABLE }
        group.key to when {
            group.type == FomodGroupType.SELECT_EXACTLY_ONE || group.type == FomodGroupType.SELECT_AT_MOST_ONE -> picked.take(1)
            else -> picked
        }.ifEmpty {
            if (group.type == FomodGroupType.SELECT_EXACTLY_ONE || group.type == FomodGroupType.SELECT_AT_LEAST_ONE) usable.take(1).map { it.key } else emptyList()
        }.toSet()
    }

    /** The groups whose selection breaks their rule (exactly one, at most one, at least one). */
    fun invalidGroups(selectedByGroup: Map<String, Set<String>>): List<String> = groups.filter { group ->
        val count = selectedByGroup[group.key].orEmpty().size
        when (group.type) {
            FomodGroupType.SELECT_EXACTLY_ONE -> count != 1
            FomodGroupType.SELECT_AT_MOST_ONE -> count > 1
            FomodGroupType.SELECT_AT_LEAST_ONE -> count < 1
            FomodGroupType.SELECT_ANY -> false
        }
    }.map { it.key }

    /** The flags that the [selectedKeys] options set. */
    fun flags(selectedKeys: Set<String>): Map<String, String> =
        groups.flatMap { it.plugins }.filter { it.key in selectedKeys }.fold(emptyMap()) { acc, option -> acc + option.flags }
}

/** What the game has, for FOMOD conditions on plugin files. */
data class FomodEnvironmentSnapshot(
    val activePlugins: Set<String> = emptySet(),
    val presentPlugins: Set<String> = emptySet(),
) {
    fun stateOf(file: String): FomodRequiredFileState {
        val lower = file.lowercase(Locale.ROOT)
        return when (lower) {
            in activePlugins -> FomodRequiredFileState.ACTIVE
            in presentPlugins -> FomodRequiredFileState.INACTIVE
            else -> FomodRequiredFileState.MISSING
        }
    }
}

object FomodEnvironmentSnapshotBuilder {
    fun build(installer: FomodInstaller, gameName: String, gameRootDir: File, runtimePluginTxtPath: File?): FomodEnvironmentSnapshot {
        val game = BethesdaPluginManager.detectGame(gameName) ?: return FomodEnvironmentSnapshot()
        val entries = runtimePluginTxtPath?.let { BethesdaPluginManager.readPluginEntries(it, game) }.orEmpty()
        val present = BethesdaPluginManager.pluginFilesInGameData(game, gameRootDir).map { it.name.lowercase(Locale.ROOT) }.toSet()
        val active = entries.filter { it.enabled }.map { it.fileName.lowercase(Locale.ROOT) }.toSet() +
            game.baseMasters.map { it.lowercase(Locale.ROOT) }.filter { it in present }
        return FomodEnvironmentSnapshot(active, present + entries.map { it.fileName.lowercase(Locale.ROOT) })
    }
}

object FomodInstallerDetector {
    /** The mod's fomod/ModuleConfig.xml, at its top or one folder down, in any case. */
    fun moduleConfigFile(root: File): File? {
        val candidates = listOf(root) + root.listFiles { f -> f.isDirectory }.orEmpty()
        return candidates.firstNotNullOfOrNull { dir ->
            dir.listFiles { f -> f.isDirectory && f.name.equals("fomod", true) }?.firstOrNull()
                ?.listFiles { f -> f.isFile && f.name.equals("ModuleConfig.xml", true) }?.firstOrNull()
        }
    }
}

object FomodParser {
    /** Reads [file]; sources are relative to the folder above its fomod folder (normally [root]). */
    fun parse(file: File, root: File): FomodInstaller {
        val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder().apply {
            setEntityResolver { _, _ -> InputSource(StringReader("")) }
        }
        val document = builder.parse(file)
        val config = document.documentElement
        val steps = config.child("installSteps")?.children("installStep").orEmpty().mapIndexed { stepIndex, step ->
            val groups = step.child("optionalFileGroups")?.children("group").orEmpty().mapIndexed { groupIndex, group ->
                val groupKey = "$stepIndex.$groupIndex"
                val plugins = group.child("plugins")?.children("plugin").orEmpty().mapIndexed { pluginIndex, plugin ->
                    FomodPluginOption(
                        key = "$groupKey.$pluginIndex",
                        name = plugin.getAttribute("name"),
                        description = plugin.child("description")?.textContent?.trim().orEmpty(),
                        image = plugin.child("image")?.getAttribute("path")?.takeIf { it.isNotBlank() },
                        files = files(plugin.child("files")),
                        flags = plugin.child("conditionFlags")?.children("flag").orEmpty().associate { it.getAttribute("name") to it.textContent.trim() },
                        type = pluginType(plugin),
                    )
                }
                FomodGroup(groupKey, group.getAttribute("name"), groupType(group.getAttribute("type")), plugins)
            }
            FomodStep(step.getAttribute("name"), step.child("visible")?.let(::dependency), groups)
        }
        val conditional = config.child("conditionalFileInstalls")?.child("patterns")?.children("pattern").orEmpty().map { pattern ->
            FomodConditionalInstall(pattern.child("dependencies")?.let(::dependency) ?: FomodDependency(), files(pattern.child("files")))
        }
        return FomodInstaller(
            moduleName = config.child("moduleName")?.textContent?.trim().orEmpty(),
            root = file.parentFile?.parentFile ?: root,
            requiredFiles = files(config.child("requiredInstallFiles")),
            steps = steps,
            conditionalFileInstalls = conditional,
        )
    }

    private fun files(element: Element?): List<FomodFileRecipe> = element?.let { parent ->
        parent.childElements().filter { it.tagName == "file" || it.tagName == "folder" }.map {
            FomodFileRecipe(
                source = it.getAttribute("source").replace('\\', '/').trim('/'),
                destination = it.getAttribute("destination").replace('\\', '/').trim('/'),
                folder = it.tagName == "folder",
                priority = it.getAttribute("priority").toIntOrNull() ?: 0,
            )
        }
    }.orEmpty()

    private fun dependency(element: Element): FomodDependency = FomodDependency(
        operator = if (element.getAttribute("operator").equals("Or", true)) FomodDependencyOperator.OR else FomodDependencyOperator.AND,
        flags = element.children("flagDependency").associate { it.getAttribute("flag") to it.getAttribute("value") },
        files = element.children("fileDependency").associate {
            it.getAttribute("file") to when (it.getAttribute("state").lowercase(Locale.ROOT)) {
                "active" -> FomodRequiredFileState.ACTIVE
                "inactive" -> FomodRequiredFileState.INACTIVE
                else -> FomodRequiredFileState.MISSING
            }
        },
        children = element.children("dependencies").map(::dependency),
    )

    private fun pluginType(plugin: Element): FomodPluginType {
        val descriptor = plugin.child("typeDescriptor")
        val name = descriptor?.child("type")?.getAttribute("name") ?: descriptor?.child("dependencyType")?.child("defaultType")?.getAttribute("name")
        return when (name?.lowercase(Locale.ROOT)) {
            "required" -> FomodPluginType.REQUIRED
            "recommended" -> FomodPluginType.RECOMMENDED
            "notusable" -> FomodPluginType.NOT_USABLE
            "couldbeusable" -> FomodPluginType.COULD_BE_USABLE
            else -> FomodPluginType.OPTIONAL
        }
    }

    private fun groupType(type: String): FomodGroupType = when (type) {
        "SelectExactlyOne" -> FomodGroupType.SELECT_EXACTLY_ONE
        "SelectAtMostOne" -> FomodGroupType.SELECT_AT_MOST_ONE
        "SelectAtLeastOne" -> FomodGroupType.SELECT_AT_LEAST_ONE
        else -> FomodGroupType.SELECT_ANY
    }

    private fun Element.childElements(): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

    private fun Element.children(tag: String): List<Element> = childElements().filter { it.tagName == tag }

    private fun Element.child(tag: String): Element? = childElements().firstOrNull { it.tagName == tag }
}

/** The recipes and reviewed plan of a FOMOD selection. */
data class FomodGenerationResult(
    val recipes: List<ModPlacementRecipe>,
    val plan: ModInstallPlan?,
    val blockingIssues: List<ModInstallPlanIssue>,
)

object FomodRecipeGenerator {
    /**
     * Placement recipes for the installer's required files, the selected options' files and the
     * conditional installs whose conditions hold, lowest priority first, all placed under
     * [targetRoot]/[targetRelativePath] with the [compatibilityMode] install method.
     */
    fun generateForPluginKeys(
        installId: String,
        installer: FomodInstaller,
        selectedPluginKeys: Set<String>,
        targetRoot: String,
        targetRelativePath: String,
        compatibilityMode: String,
        rootDir: File,
        environment: FomodEnvironmentSnapshot,
    ): FomodGenerationResult {
        val flags = installer.flags(selectedPluginKeys)
        val selected = installer.groups.flatMap { it.plugins }.filter { it.key in selectedPluginKeys }.flatMap { it.files }
        val conditional = installer.conditionalFileInstalls.filter { holds(it.dependency, flags, environment) }.flatMap { it.files }
        val prefix = installer.root.relativeToOrNull(rootDir)?.invariantSeparatorsPath.orEmpty()
        val recipes = (installer.requiredFiles + selected + conditional).sortedBy { it.priority }.map { file ->
            val source = listOf(prefix, file.source).filter { it.isNotEmpty() }.joinToString("/")
            val destination = ModTargetResolver.normalizeRelativePath(file.destination)
            if (file.folder) {
                ModPlacementRecipe(installId = installId, sourceSubpath = source, targetRoot = targetRoot,
                    targetRelativePath = join(targetRelativePath, destination), mode = compatibilityMode)
            } else {
                val name = destination.substringAfterLast('/').ifEmpty { file.source.substringAfterLast('/') }
                ModPlacementRecipe(installId = installId, sourceSubpath = source, targetRoot = targetRoot,
                    targetRelativePath = join(targetRelativePath, destination.substringBeforeLast('/', "")), targetFileName = name, mode = compatibilityMode)
            }
        }
        if (recipes.isEmpty()) return FomodGenerationResult(emptyList(), null, listOf(ModInstallPlanIssue("", "The chosen options install no files")))
        val files = rootDir.walkTopDown().filter { it.isFile }.map { it.relativeTo(rootDir).invariantSeparatorsPath }.toList()
        val plan = ModInstallPlanner.plan(installId, recipes, files)
        return FomodGenerationResult(recipes, plan, plan.blockingIssues)
    }

    private fun join(base: String, path: String) = listOf(base.trim('/'), path.trim('/')).filter { it.isNotEmpty() }.joinToString("/")

    private fun holds(dependency: FomodDependency, flags: Map<String, String>, environment: FomodEnvironmentSnapshot): Boolean {
        val results = dependency.flags.map { (flag, value) -> flags[flag].orEmpty() == value } +
            dependency.files.map { (file, state) -> environment.stateOf(file) == state } +
            dependency.children.map { holds(it, flags, environment) }
        return if (dependency.operator == FomodDependencyOperator.OR) results.any { it } else results.all { it }
    }
}

/** The options a user picked in each group of an installer, kept with a placement draft. */
data class FomodUserSelection(val selectedByGroup: Map<String, Set<String>>)
