package com.normeno.finance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Sign-in with a server account. The server address starts as the stored one ([baseUrl]); the
 * fields are locked while [loggingIn], and [error] shows the server's or the session's notice.
 */
@Composable
fun LoginScreen(
    baseUrl: String,
    loggingIn: Boolean,
    error: String?,
    onLogin: (username: String, password: String, baseUrl: String) -> Unit,
) {
    var url by rememberSaveable(baseUrl) { mutableStateOf(baseUrl) }
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Surface(Modifier.fillMaxSize().testTag("login"), color = MaterialTheme.colorScheme.background) {
        Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.TopCenter) {
            Column(
                Modifier.widthIn(max = 480.dp).fillMaxWidth().verticalScroll(rememberScrollState()).imePadding().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    BrandLogo(Modifier.size(48.dp))
                    Text("Normeno Finance", style = MaterialTheme.typography.titleLarge)
                }
                Text("Masuk", style = MaterialTheme.typography.headlineLarge)
                Text(
                    "Masuk dengan akun dari server buku peternakan.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
                AppTextField(
                    url, { url = it }, Modifier.fillMaxWidth().testTag("login_url"),
                    label = { Text("URL server") }, enabled = !loggingIn,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                AppTextField(
                    username, { username = it }, Modifier.fillMaxWidth().testTag("login_username"),
                    label = { Text("Nama pengguna") }, enabled = !loggingIn,
                )
                AppTextField(
                    password, { password = it }, Modifier.fillMaxWidth().testTag("login_password"),
                    label = { Text("Kata sandi") }, enabled = !loggingIn,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                error?.let {
                    Text(it, Modifier.testTag("login_error"), color = MaterialTheme.colorScheme.error)
                }
                AppButton(
                    { onLogin(username, password, url) },
                    Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("login_submit"),
                    enabled = !loggingIn && url.isNotBlank() && username.isNotBlank() && password.isNotEmpty(),
                ) {
                    if (loggingIn) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    else Text("Masuk")
                }
            }
        }
    }
}
