/*
 * Shows a full-screen splash image on white with a decorative pattern strip at the bottom, both
 * kept above the navigation bar. After a fixed 2500 ms delay it calls the finish callback once.
 * The preview renders it inside the app theme.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.zalvilix.basilissa.R
import com.zalvilix.basilissa.ui.theme.BasilissaDispatchTheme

import kotlinx.coroutines.delay

@Composable
fun SplashScreen(
    onSplashFinished: () -> Unit = { }
) {
    // The navigation bar's bottom height is turned into padding, and both images reuse it so
    // neither is drawn under the system bar.
    val insets = WindowInsets.navigationBars.asPaddingValues()
    // Keyed on Unit, the timer starts once on entering composition and is not restarted by
    // recomposition; if the screen leaves composition before 2500 ms, the coroutine is cancelled
    // and the callback never runs.
    LaunchedEffect(Unit) {
        delay(2500)
        onSplashFinished()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // Crop scales the image to cover the whole area while keeping its aspect ratio, trimming
        // whatever overflows.
        Image(
            painter = painterResource(id = R.drawable.splash_img),
            contentDescription = "Splash Image",
            modifier = Modifier.fillMaxSize().padding(
                bottom = insets.calculateBottomPadding()
            ),
            contentScale = ContentScale.Crop
        )

        // Bottom decorative pattern
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .padding(
                    bottom = insets.calculateBottomPadding()
                )
        ) {
            // At a fixed 60 dp height, Crop with centre alignment trims any excess evenly from
            // both sides.
            Image(
                painter = painterResource(id = R.drawable.patterns),
                contentDescription = "Pattern",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp),
                alignment = Alignment.Center,
                contentScale = ContentScale.Crop
            )
        }
    }
}

@Preview(showBackground = true, name = "SplashScreen")
@Composable
fun SplashScreenPreview() {
    BasilissaDispatchTheme {
        // Uses the default no-op callback, so the delay ends without navigating.
        SplashScreen()
    }
}
