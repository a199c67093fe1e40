/*
 * Keeps only its two text fields as state. It collects a username and a phone and passes both to
 * onLogin, while the caller decides what loading and error show. During a request every input is
 * disabled and a spinner appears under the button, so a second tap cannot start another request.
 */
package com.pribenex.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pribenex.ui.components.PribeNexTextField
import com.pribenex.ui.theme.AppColors
import com.pribenex.ui.theme.Dimens

/**
 * One step for sign-in and sign-up: the caller tries to sign in and registers the phone when it is
 * new. The fields live here; loading and error come from the caller.
 */
@Composable
fun LoginScreen(
    onLogin: (username: String, phone: String) -> Unit,
    loading: Boolean,
    error: String?,
) {
    // Plain remember keeps the typed text across recompositions but not across activity
    // recreation.
    val username = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = Dimens.screenHorizontalPadding),
        verticalArrangement = Arrangement.spacedBy(Dimens.itemSpacing, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "PribeNex",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.SemiBold,
            color = AppColors.textPrimary,
        )
        Text(
            "输入用户名和手机号，新号码自动注册",
            style = MaterialTheme.typography.bodySmall,
            color = AppColors.textSecondary,
        )
        // Disabled while loading, so the values cannot change under a running request.
        PribeNexTextField(
            value = username.value,
            onValueChange = { username.value = it },
            label = "用户名",
            enabled = !loading,
        )
        PribeNexTextField(
            value = phone.value,
            onValueChange = { phone.value = it },
            label = "手机号",
            keyboardType = KeyboardType.Phone,
            enabled = !loading,
        )
        Button(
            onClick = { onLogin(username.value.trim(), phone.value.trim()) },
            enabled = username.value.isNotBlank() && phone.value.isNotBlank() && !loading,
            modifier = Modifier
                .fillMaxWidth()
                .height(Dimens.buttonHeight),
        ) {
            Text("进入")
        }
        // The spinner and the error text are independent, so both show if the caller sets loading
        // while an old error is still set.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        }
        if (error != null) {
            Text(
                error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
