// Stand-in for the maker's account-screen library, which no registry serves: a plain screen with
// the title above the content.
package com.anguomob.total.activity.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AGMyAccountScreen(modifier: Modifier = Modifier, title: String, content: @Composable () -> Unit) =
    Column(modifier) {
        Text(title, Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
        content()
    }
