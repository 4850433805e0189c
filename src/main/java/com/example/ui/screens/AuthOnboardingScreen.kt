/*
 * The sign-in and onboarding screen a new person sees after the permission gate: sign in with the
 * registered email and password, or create an account with name, phone, email and password. Both
 * go through SessionAuthManager, which stores the session; [onDone] runs once signed in. Each
 * sign-in is written down by SignInAttemptRecorder; a refused one also asks the camera for a
 * picture of that moment (SignInPhotoCaptureController), for "Who Checking My Phone".
 * "Continue with Google" (when a Google web client id is set) signs in with the Google account
 * picked (loginWithGoogle); "Sign In using your SIM instead" signs in with this phone's number
 * (signInWithVerifiedDevice), and "Forgot Password?" asks for recovery instructions for the e-mail
 * entered (recoverPassword).
 */
package com.example.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.security.SignInAttemptCamera
import com.example.security.SignInAttemptRecorder
import com.example.ui.components.SignInPhotoCaptureController
import com.example.util.SessionAuthManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

@Composable
fun AuthOnboardingScreen(
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val loading by SessionAuthManager.authLoading.collectAsState()
    var creating by rememberSaveable { mutableStateOf(false) }
    var withNumber by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    val onResult: (Boolean, String) -> Unit = { ok, text ->
        message = text
        if (ok) onDone()
    }
    val cameraAnswer = remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { cameraAnswer.value?.complete(it) }
    val capturer = remember {
        SignInPhotoCaptureController(askForCamera = {
            CompletableDeferred<Boolean>().also { cameraAnswer.value = it; askCamera.launch(Manifest.permission.CAMERA) }.await()
        })
    }
    // The photo's file follows from the pending request's stamp.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val file = capturer.inProgress?.let { SignInAttemptCamera.newPhotoFile(context, it.stamp) }
        if (file != null && taken && SignInAttemptCamera.holdsRealPhoto(file)) capturer.finished(file)
        else { SignInAttemptCamera.discard(file); capturer.giveUp() }
    }
    capturer.inProgress?.let { request ->
        LaunchedEffect(request) {
            try {
                takePicture.launch(SignInAttemptCamera.uriFor(context, SignInAttemptCamera.newPhotoFile(context, request.stamp)))
            } catch (e: Exception) {
                capturer.giveUp()
            }
        }
    }
    val googleSignIn = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val account = try {
            com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(result.data).result
        } catch (e: Exception) {
            null
        }
        if (account == null) message = "Google sign-in did not finish."
        else SessionAuthManager.loginWithGoogle(account, context, onResult)
    }
    val onSignInResult: (Boolean, String) -> Unit = { ok, text ->
        scope.launch {
            if (ok) {
                SignInAttemptRecorder.recordSuccess(context, email, "EMAIL")
                onResult(ok, text)
            } else {
                onResult(ok, text)
                SignInAttemptRecorder.recordFailure(context, email, "EMAIL", text, capturer)
            }
        }
    }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("WhoCaller", style = MaterialTheme.typography.headlineMedium)
        Text(if (creating) "Create your account" else "Sign in to continue", style = MaterialTheme.typography.titleMedium)
        if (withNumber) {
            OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = numberOnThisPhoneLabel, singleLine = true)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = fullNameLabel, placeholder = fullNamePlaceholder, singleLine = true)
            Button(
                onClick = {
                    SessionAuthManager.signInWithVerifiedDevice(phone.trim(), "MANUAL", name.trim(), context) { ok, text ->
                        onResult(ok, text ?: if (ok) "Signed in" else "We could not confirm this phone just now.")
                    }
                },
                enabled = !loading && phone.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Continue with this number") }
            TextButton(onClick = { withNumber = false }) { Text("Use my e-mail instead") }
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            return@Column
        }
        if (creating) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Full name") }, singleLine = true)
            OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = numberOnThisPhoneLabel, singleLine = true)
        }
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = registeredEmailLabel, placeholder = registeredEmailPlaceholder, leadingIcon = registeredEmailLeadingIcon, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        Button(
            onClick = {
                scope.launch {
                    if (creating) SessionAuthManager.signUp(name, phone, email, password, context, onResult)
                    else SessionAuthManager.login(email, password, context, onSignInResult)
                }
            },
            enabled = !loading && email.isNotBlank() && password.isNotBlank() && (!creating || name.isNotBlank()),
            modifier = Modifier.fillMaxWidth(),
            content = emailSignInButtonContent
        )
        TextButton(onClick = { creating = !creating }) {
            Text(if (creating) "I already have an account" else "Create an account")
        }
        if (!creating) {
            TextButton(
                onClick = { SessionAuthManager.recoverPassword(email.trim()) { _, text -> message = text } },
                enabled = !loading && email.isNotBlank(),
                content = forgotPasswordButtonContent,
            )
        }
        TextButton(onClick = { withNumber = true }, content = simSignInButtonContent)
        if (com.example.util.AppConfig.googleWebClientId.isNotBlank()) {
            TextButton(onClick = {
                val options = com.google.android.gms.auth.api.signin.GoogleSignInOptions
                    .Builder(com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail().requestIdToken(com.example.util.AppConfig.googleWebClientId).build()
                googleSignIn.launch(com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(context, options).signInIntent)
            }) { Text("Continue with Google") }
        }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
