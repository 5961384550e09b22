package app.jalmetra.utils

import com.caltania.core.envvars.EnvVars
import com.caltania.xenvironment.components.BionicProgramLauncherComponent

/** Runs the generated compile batch file under Wine. Internal to FexCodeCaches. */
internal suspend fun fexCodeCachesCompileRun(launcher: BionicProgramLauncherComponent, env: EnvVars, unset: Array<String>) = launcher.execShellCommand("wine cmd /c C:\\users\\xuser\\AppData\\Local\\fex-emu\\jalmetra\\compile.bat", true, env, unset)
