/*
 * Builds the settings page as one composable that takes its data as parameters and hands every
 * user action back through the callback lambdas, so it performs no permission request, export or
 * wipe itself. The only state it owns is the text typed into the wipe confirmation field. That
 * text gates the wipe button. The export result arrives as a plain string that picks which
 * feedback line, if any, is shown. A fixed top bar sits above a scrolling column of sections: paid
 * tier, location, export, wipe and about.
 */
package com.mivolia.groundtruth.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mivolia.groundtruth.R
import com.mivolia.groundtruth.ui.theme.Danger
import com.mivolia.groundtruth.ui.theme.Ink
import com.mivolia.groundtruth.ui.theme.Muted
import com.mivolia.groundtruth.ui.theme.Paper
import com.mivolia.groundtruth.ui.theme.Sage

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    versionName: String,
    locationGranted: Boolean,
    exportMessage: String?,
    onRequestLocation: () -> Unit,
    onExport: () -> Unit,
    onWipe: () -> Unit,
) {
    // Held with remember, so the typed word survives recomposition but is reset when the screen
    // leaves composition or the activity is recreated, leaving the wipe button disabled again.
    var wipeWord by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(stringResource(R.string.settings_title)) },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Paper,
                titleContentColor = Ink,
            ),
        )
        // Only this inner column scrolls, so the top bar stays in place. Padding comes after
        // verticalScroll, so it pads the scrolled content rather than the viewport.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // ── Paid tier ─────────────────────────────────────────────────────
            Text(stringResource(R.string.settings_paid_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.settings_paid_body), color = Muted)

            Spacer(Modifier.height(20.dp))

            // ── Location permission ───────────────────────────────────────────
            Text(stringResource(R.string.settings_location_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.settings_location_body), color = Muted)
            Spacer(Modifier.height(8.dp))
            // The status line uses the Sage colour whether permission is on or off; only the
            // string changes.
            Text(
                if (locationGranted)
                    stringResource(R.string.settings_location_status_on)
                else
                    stringResource(R.string.settings_location_status_off),
                color = Sage,
            )
            // The request button disappears once the caller reports the permission as granted.
            // Re-showing it depends on the caller passing false again.
            if (!locationGranted) {
                OutlinedButton(onClick = onRequestLocation, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.settings_location_request))
                }
            }

            Spacer(Modifier.height(20.dp))

            // ── Export ────────────────────────────────────────────────────────
            Text(stringResource(R.string.settings_export_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.settings_export_body), color = Muted)
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = onExport,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Sage),
            ) {
                Text(stringResource(R.string.settings_export))
            }
            when {
                // The when has no else branch, so null or any value other than exactly "ok" or
                // "fail" shows no feedback line. The comparison is case-sensitive, so "OK" would
                // also show nothing.
                exportMessage == "ok" -> Text(stringResource(R.string.settings_export_ok), color = Sage)
                exportMessage == "fail" -> Text(stringResource(R.string.settings_export_fail), color = Danger)
            }

            Spacer(Modifier.height(20.dp))

            // ── Wipe ──────────────────────────────────────────────────────────
            Text(stringResource(R.string.settings_wipe_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.settings_wipe_body), color = Muted)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = wipeWord,
                onValueChange = { wipeWord = it },
                label = { Text(stringResource(R.string.settings_wipe_confirm)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            // Compares the typed text with the localized confirmation word by exact,
            // case-sensitive equality with no trimming. If the word were "WIPE", typing "wipe" or
            // "WIPE " leaves armed false. The check reruns on every keystroke because each change
            // to wipeWord recomposes this scope.
            val armed = wipeWord == stringResource(R.string.settings_wipe_word)
            // While armed is false the button is disabled, so onWipe can fire only after the exact
            // word is typed. Nothing here clears wipeWord after the click, so the button stays
            // armed.
            Button(
                onClick = onWipe,
                enabled = armed,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Danger),
            ) { Text(stringResource(R.string.settings_wipe_go)) }

            Spacer(Modifier.height(24.dp))

            Text(stringResource(R.string.settings_about_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.settings_about_body), color = Muted)
            Spacer(Modifier.height(8.dp))
            // versionName is passed as the format argument of the settings_version string
            // resource.
            Text(
                stringResource(R.string.settings_version, versionName),
                color = Muted,
            )
            // Company name and support address are read from string resources rather than built
            // here.
            Text(stringResource(R.string.company), color = Muted)
            Text(stringResource(R.string.support_email), color = Muted)
        }
    }
}
