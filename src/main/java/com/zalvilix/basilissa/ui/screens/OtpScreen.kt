/*
 * Collects a one-time code of up to six digits and hands it to the caller on Verify; the screen
 * neither checks nor sends anything itself. Loading and error state come from the caller. While
 * loading, both buttons are disabled and the Verify label becomes a spinner.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zalvilix.basilissa.R

/**
 * Entry of the 6-digit code sent to [phoneNumber]; verifying, resending and going back are left to
 * the caller.
 */
@Composable
fun OtpScreen(
    phoneNumber: String,
    isLoading: Boolean,
    errorMessage: String?,
    onOtpVerified: (String) -> Unit,
    onResendOtp: () -> Unit,
    onBackClick: () -> Unit
) {
    // rememberSaveable keeps the typed code across configuration changes such as rotation.
    var code by rememberSaveable { mutableStateOf("") }

    Column(modifier = Modifier.fillMaxSize().background(Color.White).padding(24.dp)) {
        IconButton(onClick = onBackClick) {
            Icon(painterResource(R.drawable.ic_back), contentDescription = "Back", modifier = Modifier.size(24.dp))
        }
        Text(
            "Verify your number",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 24.dp)
        )
        Text("Enter the code sent to $phoneNumber", color = Color.Gray)
        // An edit is dropped whole if it goes past six characters or adds any non-digit, so
        // pasting "12a4" leaves the field as it was. Deleting down to "" is allowed, since all()
        // is true on an empty string.
        OutlinedTextField(
            value = code,
            onValueChange = { if (it.length <= 6 && it.all(Char::isDigit)) code = it },
            label = { Text("OTP Code") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth().padding(top = 24.dp)
        )
        // A non-null message is shown as given, even an empty one.
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
        // The code is passed at whatever length it has, from 0 to 6 digits; no length check
        // happens here.
        Button(
            onClick = { onOtpVerified(code) },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(50.dp)
        ) {
            if (isLoading) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
            else Text("Verify")
        }
        // Disabled under the same isLoading flag as Verify.
        TextButton(onClick = onResendOtp, enabled = !isLoading) { Text("Resend OTP") }
    }
}
