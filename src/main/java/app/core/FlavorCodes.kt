/*
 * Supplies twelve integer codes whose values depend on the build's flavor group and build
 * environment. Each code is picked by a two-level when, first on DefaultConfig.flavorGroup and
 * then on AppConfig.buildEnvironment. The first five override members of Codes; the last seven are
 * declared only here, so they are reachable only through FlavorCodes. All twelve are plain vals
 * computed once when the object is initialized. A flavor group other than "gp" or "edu" therefore
 * throws from error() during that first initialization, not when a single code is read.
 */
package app.core

import config.Codes
import app.core.AppConfig as AppEnvironment
import app.core.BuildType as BuildEnvironment

/**
 *  Flavor-specific constants required for the app functionality
 */
object FlavorCodes : Codes() {

    /**
     * Example: with flavorGroup "gp" and a Release build this evaluates to 87371; with "edu" and
     * Debug, to 81082.
     */
    override val codeOne = when (DefaultConfig.flavorGroup) {
        "gp" -> when (AppEnvironment.buildEnvironment) {
            // The inner when is an expression with no else branch, so it compiles only while it
            // covers every BuildType. A new environment needs a branch in each of the twelve
            // codes.
            BuildEnvironment.Release -> 87371
            BuildEnvironment.Staging -> 107420
            BuildEnvironment.Debug -> 23253
        }
        "edu" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 82731
            BuildEnvironment.Staging -> 66515
            BuildEnvironment.Debug -> 81082
        }
        else -> error("")
    }

    /**
     * Same two-level lookup; for example, "edu" with Staging gives 39357.
     */
    override val codeTwo = when (DefaultConfig.flavorGroup) {
        "gp" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 75556
            BuildEnvironment.Staging -> 56408
            BuildEnvironment.Debug -> 98483
        }
        "edu" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 60492
            BuildEnvironment.Staging -> 39357
            BuildEnvironment.Debug -> 25812
        }
        else -> error("")
    }

    /**
     * The group is matched by exact, case-sensitive string equality, so a value such as "GP"
     * reaches the else branch and fails.
     */
    override val codeThree = when (DefaultConfig.flavorGroup) {
        "gp" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 73491
            BuildEnvironment.Staging -> 98290
            BuildEnvironment.Debug -> 11512
        }
        "edu" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 58458
            BuildEnvironment.Staging -> 59863
            BuildEnvironment.Debug -> 96699
        }
        else -> error("")
    }

    /**
     * Each Release/Staging/Debug triple is independent and no code is derived from another, so
     * changing one number affects only that code for that one combination.
     */
    override val codeFour = when (DefaultConfig.flavorGroup) {
        "gp" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 42358
            BuildEnvironment.Staging -> 52065
            BuildEnvironment.Debug -> 31387
        }
        "edu" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 37915
            BuildEnvironment.Staging -> 103080
            BuildEnvironment.Debug -> 62724
        }
        else -> error("")
    }

    /**
     * This is the last of the five overrides, so it is also visible to code holding a plain Codes
     * reference.
     */
    override val codeFive = when (DefaultConfig.flavorGroup) {
        "gp" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 106995
            BuildEnvironment.Staging -> 38801
            BuildEnvironment.Debug -> 102614
        }
        "edu" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 55843
            BuildEnvironment.Staging -> 43745
            BuildEnvironment.Debug -> 38042
        }
        else -> error("")
    }


    /**
     * From here on the vals have no override modifier. Callers typed as Codes cannot see them and
     * must reference FlavorCodes directly.
     */
    val codeSix = when (DefaultConfig.flavorGroup) {
        "gp" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 9835
            BuildEnvironment.Staging -> 48639
            BuildEnvironment.Debug -> 36525
        }
        "edu" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 64246
            BuildEnvironment.Staging -> 91668
            BuildEnvironment.Debug -> 5539
        }
        else -> error("")
    }


    val codeSeven = when (DefaultConfig.flavorGroup) {
        "gp" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 25903
            BuildEnvironment.Staging -> 21982
            BuildEnvironment.Debug -> 99939
        }
        "edu" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 38067
            BuildEnvironment.Staging -> 11395
            BuildEnvironment.Debug -> 68112
        }
        else -> error("")
    }

    /**
     * Example: a "gp" Debug build yields 1014, while "edu" Debug yields 64941.
     */
    val codeEight = when (DefaultConfig.flavorGroup) {
        "gp" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 8648
            BuildEnvironment.Staging -> 21070
            BuildEnvironment.Debug -> 1014
        }
        "edu" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 20794
            BuildEnvironment.Staging -> 24208
            BuildEnvironment.Debug -> 64941
        }
        else -> error("")
    }

    val codeNine = when (DefaultConfig.flavorGroup) {
        "gp" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 2188
            BuildEnvironment.Staging -> 21305
            BuildEnvironment.Debug -> 106234
        }
        "edu" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 24949
            BuildEnvironment.Staging -> 99830
            BuildEnvironment.Debug -> 76247
        }
        else -> error("")
    }

    /**
     * For "gp" Debug this is 69033; for "edu" Release, 5505.
     */
    val codeTen = when (DefaultConfig.flavorGroup) {
        "gp" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 1818
            BuildEnvironment.Staging -> 38956
            BuildEnvironment.Debug -> 69033
        }
        "edu" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 5505
            BuildEnvironment.Staging -> 81439
            BuildEnvironment.Debug -> 9340
        }
        else -> error("")
    }

    val codeEleven = when (DefaultConfig.flavorGroup) {
        "gp" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 30482
            BuildEnvironment.Staging -> 68641
            BuildEnvironment.Debug -> 76952
        }
        "edu" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 24029
            BuildEnvironment.Staging -> 47020
            BuildEnvironment.Debug -> 87870
        }
        else -> error("")
    }

    /**
     * This is the last code, and like the rest it stays fixed for the life of the process once it
     * has been computed.
     */
    val codeTwelve = when (DefaultConfig.flavorGroup) {
        "gp" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 93994
            BuildEnvironment.Staging -> 42398
            BuildEnvironment.Debug -> 94084
        }
        "edu" -> when (AppEnvironment.buildEnvironment) {
            BuildEnvironment.Release -> 49659
            BuildEnvironment.Staging -> 94223
            BuildEnvironment.Debug -> 42295
        }
        else -> error("")
    }
}
