package com.zalvilix.basilissa.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$SplashScreenKt` {
    /**
     * Casts the shared lambda instance to the two-argument composable function type.
     */
    @Suppress("UNCHECKED_CAST")
    internal var lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1912669059, false, `ComposableSingletons$SplashScreenKt$1`) as Function2<Composer, Int, Unit>
}
