/*
 * Compose screens for the timed splash and the email and password login form. Login progress and
 * errors arrive in AuthUiState, and signing in itself is left to the onLogin callback.
 */
package com.example.distroflow.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.distroflow.AuthUiState
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onSplashFinished: () -> Unit) {
    // Keyed on Unit, the effect runs once per entry into composition, so recomposition does not
    // restart the 800 ms timer. If the splash leaves composition first, the effect is cancelled
    // and onSplashFinished is never called.
    LaunchedEffect(Unit) {
        delay(800)
        onSplashFinished()
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("DistroFlow", style = MaterialTheme.typography.headlineLarge)
    }
}

@Composable
fun LoginScreen(authState: AuthUiState, onLogin: (String, String) -> Unit) {
    // rememberSaveable keeps the typed text across rotation and process recreation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
    ) {
        Text("Sign in", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        // The error shows whenever the state carries one, even while loading.
        authState.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Only the email is trimmed, so the password is sent exactly as typed. The button is
        // disabled while loading, which blocks a second submit.
        Button(
            onClick = { onLogin(email.trim(), password) },
            enabled = !authState.isLoading,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Log in") }
        // The spinner appears below the button only while a login is in progress.
        if (authState.isLoading) CircularProgressIndicator()
    }
}
