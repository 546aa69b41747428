/*
 * Two Compose screens, one for first-launch setup and one for unlock, that gather digit-only codes
 * and pass them to callbacks without judging them. The caller checks the codes and reports back
 * through the errorCode or error parameter, and sets busy while a call is in progress. Both
 * screens draw their inputs through the private PinField, which masks the text and asks for a
 * numeric keyboard. Each entered value lives in remember state inside its screen, so it persists
 * only while that composable stays in composition.
 */
package com.mivolia.groundtruth.ui.unlock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.mivolia.groundtruth.R
import com.mivolia.groundtruth.ui.theme.Danger
import com.mivolia.groundtruth.ui.theme.Muted
import com.mivolia.groundtruth.ui.theme.Sage

/**
 * First-launch setup. Creates the PIN and a distinct emergency PIN,
 * each entered twice. Input is limited to at most 8 digits.
 */
@Composable
fun SetupScreen(
    errorCode: String?,
    busy: Boolean,
    onSave: (String, String, String, String) -> Unit,
) {
    // These are sent to onSave in this order (pin, pin2, emg, emg2), unchanged apart from the
    // filtering done as the user types.
    var pin by remember { mutableStateOf("") }
    var pin2 by remember { mutableStateOf("") }
    var emg by remember { mutableStateOf("") }
    var emg2 by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.setup_title), style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.setup_body), color = Muted)
        Spacer(Modifier.height(16.dp))

        // Non-digits are dropped before the length cut, so pasting "12-34 5678 9" becomes
        // "123456789" and then "12345678". If the cut came first, the kept digits would be lost
        // along with the separators.
        PinField(stringResource(R.string.setup_pin), pin) { pin = it.filter(Char::isDigit).take(8) }
        PinField(stringResource(R.string.setup_pin_confirm), pin2) { pin2 = it.filter(Char::isDigit).take(8) }
        Spacer(Modifier.height(8.dp))
        PinField(stringResource(R.string.setup_emergency), emg) { emg = it.filter(Char::isDigit).take(8) }
        PinField(stringResource(R.string.setup_emergency_confirm), emg2) { emg2 = it.filter(Char::isDigit).take(8) }
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.setup_emergency_hint), color = Muted)

        // Only these four codes have text. A null or unknown code shows nothing, and no length or
        // match check is made on this screen.
        val err = when (errorCode) {
            "mismatch" -> stringResource(R.string.setup_mismatch)
            "same" -> stringResource(R.string.setup_same)
            "emergency_mismatch" -> stringResource(R.string.setup_emergency_mismatch)
            "short" -> stringResource(R.string.setup_short)
            else -> null
        }
        if (err != null) {
            Spacer(Modifier.height(8.dp))
            Text(err, color = Danger)
        }

        Spacer(Modifier.height(20.dp))
        // busy is checked both in enabled and inside the lambda, so onSave is not called while the
        // caller is still handling a save.
        Button(
            onClick = { if (!busy) onSave(pin, pin2, emg, emg2) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            colors = ButtonDefaults.buttonColors(containerColor = Sage),
        ) { Text(stringResource(R.string.setup_save)) }
    }
}

/**
 * Shows whatever value it is given, because filtering is left to each caller's onChange. An
 * onChange that did not filter would let any text through, since the NumberPassword keyboard type
 * is only a hint to the input method.
 */
@Composable
private fun PinField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
    )
}

/**
 * Shown on every start after setup. This screen does not check the PIN; error only says whether
 * the last try was refused. Input is limited to at most 8 digits, as in setup.
 */
@Composable
fun UnlockScreen(
    error: Boolean,
    busy: Boolean,
    onUnlock: (String) -> Unit,
) {
    // Not cleared after a submit or a refusal. The entry stays until the user edits it or the
    // screen leaves composition.
    var pin by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.unlock_title), style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.unlock_subtitle), color = Muted)
        Spacer(Modifier.height(16.dp))

        // Uses the same digit filter and 8-digit cut as setup, so the same rules apply to a PIN
        // here as when it was created.
        PinField(stringResource(R.string.pin_enter), pin) { pin = it.filter(Char::isDigit).take(8) }
        // A single flag, so there is one refusal message and no reason for the refusal.
        if (error) {
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.unlock_wrong), color = Danger)
        }

        Spacer(Modifier.height(20.dp))
        // As in setup, busy blocks both the button and the callback, so only one onUnlock call
        // runs at a time from this button.
        Button(
            onClick = { if (!busy) onUnlock(pin) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            colors = ButtonDefaults.buttonColors(containerColor = Sage),
        ) { Text(stringResource(R.string.pin_submit)) }
    }
}
