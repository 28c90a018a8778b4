/*
 * Signs a rider in by phone in three steps. The number is first checked locally by
 * AuthRepository.validatePhoneNumber. Next, a coroutine confirms the number belongs to a delivery
 * partner. Only then is a code requested through AuthRepository.sendOtp. Any failure along the way
 * is shown under the field, and success passes the cleaned number to the caller.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zalvilix.basilissa.data.repository.AuthRepository
import com.zalvilix.basilissa.data.repository.OtpSendResult
import kotlinx.coroutines.launch

/**
 * Phone entry: the number is validated, looked up among the delivery partners, and a code is sent
 * to it before [onPhoneSubmitted] is called with the 9-digit number.
 */
@Composable
fun AuthScreen(onPhoneSubmitted: (String) -> Unit) {
    // rememberSaveable keeps typed digits across rotation. error and loading use plain remember
    // and reset then.
    var phone by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().background(Color.White).padding(24.dp),
        verticalArrangement = Arrangement.Center
    ) {
        Text("Sign in", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("Enter your phone number to receive a code", color = Color.Gray)
        Row(modifier = Modifier.padding(top = 24.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("+233", modifier = Modifier.padding(end = 8.dp), style = MaterialTheme.typography.titleMedium)
            // Any edit clears the shown error, so a message never lingers beside changed input.
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it; error = null },
                label = { Text("Phone Number") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.weight(1f)
            )
        }
        // Composed only while an error message exists.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
        Button(
            onClick = {
                val (valid, message) = AuthRepository.validatePhoneNumber(phone)
                if (!valid) {
                    // Invalid input stops here with the validator's message, and no network call
                    // is made.
                    error = message
                    return@Button
                }
                val number = phone.replace(" ", "").replace("-", "")
                scope.launch {
                    // The button's enabled flag is !loading, so the button stays disabled until
                    // the checks finish.
                    loading = true
                    error = null
                    val check = AuthRepository.checkDeliveryBoyExists(number)
                    // The checks run in order. A lookup error wins first, then an unregistered
                    // number. sendOtp runs only for a registered number, and any result other than
                    // OtpSendResult.Error counts as success, giving failure null.
                    val failure = when {
                        check.error != null -> check.error
                        !check.exists -> "This number is not registered as a delivery partner"
                        else -> (AuthRepository.sendOtp(number) as? OtpSendResult.Error)?.message
                    }
                    // Reset before the callback so the screen is not left spinning if the caller
                    // stays on it.
                    loading = false
                    if (failure == null) onPhoneSubmitted(number) else error = failure
                }
            },
            enabled = !loading,
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(50.dp)
        ) {
            // The spinner replaces the label while the checks run.
            if (loading) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
            else Text("Continue")
        }
    }
}
